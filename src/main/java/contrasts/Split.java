/*
 * Scores each class against a split of dataset names into two groups. For every ordered pair of
 * distinct datasets, it looks up a class list or per-class confidence intervals. It then gathers
 * counts or summed p-values for pairs across the groups (between) and for pairs inside each group
 * (within). Between totals are divided by the count of cross-group pairs, and within totals by the
 * count of unordered pairs in each group. Each class is then scored by a difference of the two
 * averages. The two-argument apply runs the count scoring and then the p-value scoring.
 */
package contrasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Split {
	private String[] set1;
	private String[] set2;
	private Map<String,Double> splitScores;
	private Map<String,Double> pValueSplitScores;
	
	/**
	 * Keeps the given arrays by reference, so later changes to them alter any scores computed
	 * afterwards.
	 */
	protected Split(String[] set1,String[] set2){
		this.set1=set1;
		this.set2=set2;
	}
	
	/**
	 * Null until an apply has run; keys are class names.
	 */
	public Map<String,Double> getSplitScores(){
		return this.splitScores;
	}
	
	/**
	 * Null unless the two-argument apply has run.
	 */
	public Map<String,Double> getPValueSplitScores(){
		return this.pValueSplitScores;
	}
	
	protected void apply(Map<String,Map<String,ArrayList<String>>> classesExcludeZero){
		this.computeSplitScores(classesExcludeZero);
	}
	
	/**
	 * Runs count scoring, then p-value scoring; each result is stored in its own field and neither
	 * reads the other.
	 */
	public void apply(Map<String,Map<String,ArrayList<String>>> contrastsExcludeZero,Map<String,Map<String,Map<String,ConfidenceInterval>>> contrastsOfClasses){
		this.apply(contrastsExcludeZero);
		this.computePValueScores(contrastsOfClasses);
	}
	
	private void computePValueScores(Map<String,Map<String,Map<String,ConfidenceInterval>>> contrastsOfClasses){
		pValueSplitScores = new HashMap<String,Double>();
		Map<String,Double> pValueSplitScoresWithin =  new HashMap<String,Double>();//key: level, value: split score
		Map<String,Double> pValueSplitScoresBetween= new HashMap<String,Double>();//key: level, value: split score
		double score1,score2;
		// Same normalisers as the count version; see the example there.
		double norm_between=this.set1.length*this.set2.length;
		double norm_within=this.binom(this.set1.length)+this.binom(this.set2.length);
		
		// The between call sums straight into the passed map. Each within call halves its own sums
		// before adding them to the shared within map, so both groups end up in one total.
		pValueSplitScoresBetween = computePValueSplitScoresHelper(this.set1,this.set2,pValueSplitScoresBetween,contrastsOfClasses);
		pValueSplitScoresWithin = computePValueSplitScoresHelper(this.set1,this.set1,pValueSplitScoresWithin,contrastsOfClasses);
		pValueSplitScoresWithin = computePValueSplitScoresHelper(this.set2,this.set2,pValueSplitScoresWithin,contrastsOfClasses);
	
		Iterator<Entry<String,Double>> entries = pValueSplitScoresBetween.entrySet().iterator();
		while (entries.hasNext()) {
		    Entry<String,Double> class_entry = entries.next();
		    String class_name=class_entry.getKey();
		    score1=class_entry.getValue()/norm_between;
		    if(pValueSplitScoresWithin.containsKey(class_name)){
		    score2=pValueSplitScoresWithin.get(class_name)/norm_within;
		    // The arguments are swapped relative to computeSplitScores, giving within minus
		    // between; a class missing from one map counts 0 there.
		    pValueSplitScores.put(class_name,splitScoreLinear(score2,score1));
		    }
		    else{
		    	// A class seen only across groups scores the negated between average.
		    	pValueSplitScores.put(class_name, 0-score1);
		    }
		}
		entries=pValueSplitScoresWithin.entrySet().iterator();
		while (entries.hasNext()) {
		    Entry<String,Double> class_entry = entries.next();
		    String class_name=class_entry.getKey();
		    // A class seen only inside groups scores its positive within average.
		    if(!(pValueSplitScoresBetween.containsKey(class_name))){
		    	score1=class_entry.getValue()/norm_within;
			    pValueSplitScores.put(class_name, score1);
		    }
		}
	}
	
	/**
	 * Helper function of computePValueScores: sums the p-values of the contrasts between the datasets of set1 and set2
	 * @param set1
	 * @param set2
	 * @param score
	 * @return
	 */
	private static Map<String,Double> computePValueSplitScoresHelper(String[] set1, String[] set2,Map<String,Double> score,Map<String,Map<String,Map<String,ConfidenceInterval>>> contrastsOfClasses){
		//"within" sums are collected separately so that only this call's entries get averaged
		Map<String,Double> new_score = (set1==set2) ? new HashMap<String,Double>() : score;
		// Pairs are ordered, so a set compared with itself visits each pair once in each
		// direction; datasets with equal names are skipped.
		for(String dataset1:set1){
			for(String dataset2:set2){
				if(!(dataset1.equals(dataset2))){
					// A pair missing from the outer or the inner map adds nothing.
					if(contrastsOfClasses.containsKey(dataset1) && contrastsOfClasses.get(dataset1).containsKey(dataset2)){
						for(Entry<String,ConfidenceInterval> class_entry:contrastsOfClasses.get(dataset1).get(dataset2).entrySet()){
							String class_name=class_entry.getKey();
							ConfidenceInterval ci=class_entry.getValue();
							if(!(new_score.containsKey(class_name))){
								// Each pair adds ci.pValue(0) for every class it lists.
								new_score.put(class_name, ci.pValue(0));
							}
							else{
								double actualValue=new_score.get(class_name).doubleValue();
								new_score.put(class_name, actualValue+ci.pValue(0));
							}
						}
					}
				}
			}
		}
		//in case we are computing the scores "within", we need to average each entry
		if(set1==set2){
		// The test is reference equality, so only the same array object passed twice takes this
		// path.
		for(Entry<String,Double> scores_entry:new_score.entrySet()){
			double averaged=scores_entry.getValue()/2;
			if(!(score.containsKey(scores_entry.getKey()))){
				score.put(scores_entry.getKey(), averaged);
			}
			else{
				score.put(scores_entry.getKey(), score.get(scores_entry.getKey())+averaged);
			}
		}
		return score;
		}
		else{
			// For between calls new_score is score itself, so the sums are already in it.
			return score;
		}
	}
	
	private void computeSplitScores(Map<String,Map<String,ArrayList<String>>> classesExcludeZero){
		Map<String,Double> splitValuesBetween = new HashMap<String,Double>();//key: level, value: split score
		Map<String,Double> splitValuesWithin =  new HashMap<String,Double>();//key: level, value: split score
		this.splitScores = new HashMap<String,Double>();
		double score1,score2;
		// Example: groups of 2 and 3 give norm_between 6 and norm_within 1+3=4. A zero normaliser
		// only occurs when no distinct pairs exist, and then the matching map is empty, so the
		// division is never reached.
		double norm_between=this.set1.length*this.set2.length;
		double norm_within=this.binom(this.set1.length)+this.binom(this.set2.length);
		
		splitValuesBetween = computeSplitScoresHelper(this.set1,this.set2,splitValuesBetween,classesExcludeZero);
		splitValuesWithin = computeSplitScoresHelper(this.set1,this.set1,splitValuesWithin,classesExcludeZero);
		splitValuesWithin = computeSplitScoresHelper(this.set2,this.set2,splitValuesWithin,classesExcludeZero);
	
		Iterator<Entry<String,Double>> entries = splitValuesBetween.entrySet().iterator();
		while (entries.hasNext()) {
		    Entry<String,Double> class_entry = entries.next();
		    String class_name=class_entry.getKey();
		    // Example: a class listed for 3 of 6 between pairs scores 0.5. If its halved within
		    // total is 2 over norm 4, that is also 0.5, so its split score is 0.
		    score1=class_entry.getValue()/norm_between;
		    if(splitValuesWithin.containsKey(class_name)){
		    score2=splitValuesWithin.get(class_name)/norm_within;
		    this.splitScores.put(class_name,splitScoreLinear(score1,score2));
		    }
		    else{
		    	// A class seen only across groups keeps its positive between average.
		    	this.splitScores.put(class_name, score1);
		    }
		}
		entries=splitValuesWithin.entrySet().iterator();
		while (entries.hasNext()) {		    
			Entry<String,Double> class_entry = entries.next();
		    String class_name=class_entry.getKey();
		    if(!(splitValuesBetween.containsKey(class_name))){
		    	// A class seen only inside groups gets the negated within average.
		    	score1=0-class_entry.getValue()/norm_within;
			    this.splitScores.put(class_name, score1);
		    }
		}
	}
	
	/**
	 * Plain difference of its arguments; callers choose the order to set the sign.
	 */
	private static double splitScoreLinear(double x,double y){
		return x-y;
	}
	
	/**
	 * Helper function of computeSplitScores
	 * @param set1
	 * @param set2
	 * @param score
	 * @return
	 */
	private static Map<String,Double> computeSplitScoresHelper(String[] set1, String[] set2,Map<String,Double> score,Map<String,Map<String,ArrayList<String>>> classesExcludeZero){
		// Unlike the p-value helper, this always starts a fresh map, so a between call returns
		// only its own counts and the caller's map is replaced.
		Map<String,Double> new_score = new HashMap<String,Double>();
		for(String dataset1:set1){
			for(String dataset2:set2){
				if(!(dataset1.equals(dataset2))){
					if(classesExcludeZero.containsKey(dataset1) && classesExcludeZero.get(dataset1).containsKey(dataset2)){
						for(String class_name:classesExcludeZero.get(dataset1).get(dataset2)){
							if(!(new_score.containsKey(class_name))){
								// Each pair listing a class adds one.
								new_score.put(class_name, 1.0);
							}
							else{
								double actualValue=new_score.get(class_name).doubleValue();
								new_score.put(class_name, actualValue+1.0);
							}
						}
					}
				}
			}
		}
		//in case we are computing the scores "within", we need to average each entry
		if(set1==set2){
		for(Entry<String,Double> scores_entry:new_score.entrySet()){
			// Replacing the value of an existing key leaves the map's structure unchanged, so
			// iteration can continue. Example: a class listed for both (a,b) and (b,a) counts 2,
			// halved to 1.
			new_score.put(scores_entry.getKey(), scores_entry.getValue()/2);
			if(!(score.containsKey(scores_entry.getKey()))){
				score.put(scores_entry.getKey(), new_score.get(scores_entry.getKey()));
			}
			else{
				double actualValue=score.get(scores_entry.getKey()).doubleValue();
				score.put(scores_entry.getKey(), actualValue+new_score.get(scores_entry.getKey()));
			}
		}
		return score;
		}
		else{
			// Between counts, not yet normalised.
			return new_score;
		}
	}

	/**
	 * Number of unordered pairs among x items: 0 for x of 0 or 1, and 3 for x of 3.
	 */
	private static double binom(double x){
		return x*(x-1)/2;
	}

}
