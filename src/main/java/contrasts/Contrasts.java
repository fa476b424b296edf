/*
 * Builds confidence intervals for the difference in class proportions between every ordered pair
 * of populations, and derives per-class scores from them. apply takes per-population class counts
 * and can first drop low-variance classes. It then turns the counts into proportions in place and
 * fills the interval map and the per-pair lists of classes whose interval contains or excludes
 * zero. The getters and scoring methods read those structures, so apply must run before them. One
 * Method instance is shared with every interval it creates, so its alpha, method name and
 * constants decide both interval widths and p-values.
 */
package contrasts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Contrasts {
    private Method method = new Method();
    /**
     * Maps population name to class name to count. After apply the same map holds proportions,
     * because computeFrequencies overwrites the values.
     */
    private Map<String, Map<String, Double>> values;
    /**
     * Keyed by population1, then population2, then class. Each pair is stored in both directions,
     * and a pair's inner map holds only the classes present in population1.
     */
    private Map<String, Map<String, Map<String, ConfidenceInterval>>> confidenceIntervals;
    /**
     * For each ordered pair, the class names whose interval contains zero or excludes it. At
     * construction each class of population1 goes into exactly one of the two lists, and the
     * Holm-Bonferroni step can later move names from the exclude list to the include list.
     */
    private Map<String, Map<String, ArrayList<String>>> contrastsIncludeZero, contrastsExcludeZero;
    /**
     * Flat lists with one entry per ordered pair and class, so a class name repeats once for each
     * pair in which it fell on that side.
     */
    private ArrayList<String> classesIncludeZero, classesExcludeZero;
    /**
     * Total count per population, used as n in every variance term.
     */
    private Map<String, Double> populationSizes;
    private boolean smallVarianceFilter;
    private int numberOfPopulations, numberOfClasses;
    
    public void setAlpha(double alpha) {
        method.setAlpha(alpha);
    }
    
    public void setMethod(String method) {
        // Names are matched in upper case, so "bonferroni" selects BONFERRONI; Method replaces an
        // unknown name with GOODMAN.
        this.method.setMethod(method.toUpperCase());
    }
    
    public String[] getMethods() {
        return method.methods.toArray(new String[0]);
    }
    
    public void setSmallVarianceFilter(boolean smallVarianceFilter) {
        this.smallVarianceFilter = smallVarianceFilter;
    }
    
    public Map<String, Map<String, Map<String, ConfidenceInterval>>> getConfidenceIntervals() {
        return confidenceIntervals;
    }
    
    /**
     * Returns the per-pair lists, not the flat list of class names.
     */
    public Map<String, Map<String, ArrayList<String>>> getClassesIncludeZero() {
        return contrastsIncludeZero;
    }
    
    public Map<String, Map<String, ArrayList<String>>> getClassesExcludeZero() {
        return contrastsExcludeZero;
    }
    
    /**
     * The steps must run in this order. Constants come first. The optional filter changes the
     * class set, so sizes, counts and constants are computed again after it. Only then are
     * frequencies formed, because they divide by the final sizes. The caller's map is changed in
     * place, so calling apply twice on the same map divides values that were already divided.
     */
    public void apply(Map<String, Map<String, Double>> values, Map<String, Double> populationSizes) {
        this.populationSizes = populationSizes;
        this.values = values;
        setNumberOfPopulations();
        setNumberOfClasses();
        method.setConstants(numberOfPopulations, numberOfClasses);
        
        System.err.println("Contrasts - Compute frequencies");

        if (smallVarianceFilter) {
            System.err.println("Contrasts - Apply small variance filter");
            applySmallVarianceFilter();
            System.err.println("Contrasts - Recalculating population sizes & frequencies");
            computePopulationSizes();
            setNumberOfPopulations();
            setNumberOfClasses();
            method.setConstants(numberOfPopulations, numberOfClasses);
        }
        
        computeFrequencies();

        System.err.println("Contrasts - Compute Confidence Intervals");
        computeConfidenceIntervals();
        System.err.println("Contrasts - Computation of intervals ready");
    }
    
    private void setNumberOfClasses() {
        // Takes the class count from whichever population the iterator yields first, so when
        // populations hold different class sets the count depends on map order. An empty map makes
        // next() throw NoSuchElementException.
        numberOfClasses = values.entrySet().iterator().next().getValue().size();
    }
    
    private void setNumberOfPopulations() {
        numberOfPopulations = values.size();
    }
    
    private void applySmallVarianceFilter() {
        // Number of ordered population pairs; with 3 populations it is 6. It is the divisor that
        // turns each class's summed variance into a mean.
        int combinations = populationSizes.size() * (populationSizes.size()-1);
        Map<String, Double> variances = new HashMap<String, Double>();

        // compute variances for all contrasts
        for(Map.Entry<String, Map<String,Double>> population_1_entry : values.entrySet()) {
            String populationName1 = population_1_entry.getKey();

            for(Map.Entry<String, Map<String, Double>> population_2_entry : values.entrySet()) {
                String populationName2 = population_2_entry.getKey();
                if (populationName1.equals(populationName2)) {
                    continue;
                }

                for(Map.Entry<String, Double> class_entry : population_1_entry.getValue().entrySet()) {
                    String class_name = class_entry.getKey();
                    // Proportions are formed here from raw counts, because this runs before
                    // computeFrequencies.
                    double p1 = class_entry.getValue() / populationSizes.get(populationName1);
                    double p2 = 0.0;

                    if (population_2_entry.getValue().containsKey(class_name)) {
                        p2 = population_2_entry.getValue().get(class_name) / populationSizes.get(populationName2);
                    }
                    // Binomial variance of p1 - p2. For p1 = p2 = 0.5 with 100 counts in each
                    // population it is 0.25/100 + 0.25/100 = 0.005.
                    double variance = (p1 - (p1 * p1)) / populationSizes.get(populationName1)
                                   +  (p2 - (p2 * p2)) / populationSizes.get(populationName2);

                    if (variances.containsKey(class_name)) {
                        double new_variance = variances.get(class_name)+variance;
                        variances.put(class_name, new_variance);
                    }
                    else {
                        variances.put(class_name, variance);
                    }
                }
            }
        }
        // calculate mean variance
        double mean = 0.0;
        for (String class_name : variances.keySet()) {
            // Mean over all ordered pairs. Pairs in which the class is missing from population1
            // add nothing but still count in the divisor.
            double mean_variance = variances.get(class_name)/combinations;
            mean += mean_variance;
            variances.put(class_name, mean_variance);
        }

        // The threshold is the average of the per-class means, and each class strictly below it is
        // removed from every population.
        mean = mean / variances.size();

        int count = 0;
        int removed = 0;
        for (Map.Entry<String, Double> variance_entry : variances.entrySet()) {
            if (variance_entry.getValue() < mean) {
                this.removeClass(variance_entry.getKey());
                removed++;
            } else {
                count++;
            }
        }
        // This summary goes to standard output, while the progress messages use standard error.
        System.out.println("Removing " + removed + " classes of total " + (count+removed));
    }
    
    private void removeClass(String className) {
        // Removes the class from every population's count map, which is the caller's map.
        for (String dataset : values.keySet()) {
            if (values.get(dataset).containsKey(className)) {
                values.get(dataset).remove(className);
            }
        }
    }
    
    /**
     * Population sizes become the summed class counts, and the two-argument apply uses them
     * unchanged unless the filter is on.
     */
    public void apply(Map<String, Map<String, Double>> values) {
        this.values = values;
        System.err.println("Contrasts - Compute population sizes");
        computePopulationSizes();
        apply(values, populationSizes);
    }
    
    public ConfidenceInterval getClassInterval(String dataset1_name, String dataset2_name, String class_name) {
        // An unknown population name leads to a NullPointerException, and a class absent from
        // population1 yields null.
        return confidenceIntervals.get(dataset1_name).get(dataset2_name).get(class_name);
    }
    
    public Map<String, Map<String, ConfidenceInterval>> getAllClassIntervals(String class_name) {
        Map<String, Map<String, ConfidenceInterval>> output = new HashMap<String, Map<String, ConfidenceInterval>>();
        for(Map.Entry<String, Map<String, Map<String, ConfidenceInterval>>> dataset1_entry : confidenceIntervals.entrySet()) {
            String dataset1 = dataset1_entry.getKey();
            output.put(dataset1, new HashMap<String, ConfidenceInterval>());
            for(Map.Entry<String, Map<String, ConfidenceInterval>> dataset2_entry : dataset1_entry.getValue().entrySet()) {
                String dataset2 = dataset2_entry.getKey();
                // A class missing from a pair is stored as a null value rather than left out, so
                // every pair appears in the result.
                output.get(dataset1).put(dataset2, dataset2_entry.getValue().get(class_name));
            }
        }
        return output;
    }
    
    /**
     * Same nesting as getConfidenceIntervals, restricted to the listed classes. A class missing
     * for a pair is left out of that pair's map, and repeated names only overwrite the same key.
     */
    public Map<String, Map<String, Map<String, ConfidenceInterval>>> getContrastsOfClasses(ArrayList<String> classes) {
        Map<String, Map<String, Map<String, ConfidenceInterval>>> output = new HashMap<String, Map<String, Map<String, ConfidenceInterval>>>();
        for(Map.Entry<String, Map<String, Map<String, ConfidenceInterval>>> dataset1_entry : confidenceIntervals.entrySet()) {
            String dataset1 = dataset1_entry.getKey();
            output.put(dataset1, new HashMap<String, Map<String, ConfidenceInterval>>());
            for(Map.Entry<String, Map<String, ConfidenceInterval>> dataset2_entry : dataset1_entry.getValue().entrySet()) {
                String dataset2 = dataset2_entry.getKey();
                output.get(dataset1).put(dataset2, new HashMap<String, ConfidenceInterval>());
                for(String class_name : classes) {
                    if (dataset2_entry.getValue().containsKey(class_name)) {
                        output.get(dataset1).get(dataset2).put(class_name, dataset2_entry.getValue().get(class_name));
                    }
                }
            }
        }
        return output;
    }
    
    /**
     * Counts, per class, half a point for each ordered pair whose interval excludes zero. A class
     * present only in population1 of a pair is seen in one direction only and adds just 0.5 for
     * that pair.
     */
    public Map<String, Double> countExcludeZero() {
        Map<String, Double> output = new HashMap<String, Double>();
        for(Map<String, ArrayList<String>> dataset1 : contrastsExcludeZero.values()) {
            for(ArrayList<String> classes : dataset1.values()) {
                for(String class_name : classes) {
                    if (!output.containsKey(class_name)) {
                        output.put(class_name, 0.0);
                    }
                    
                    output.put(class_name, output.get(class_name)+0.5); //because contrasts will appear twice: x_1-x_2 and x_2-x_1
                }
            }
        }
        return output;
    }
    
    public Map<String, Double> getContrastScore() {
        // Divides each count by the number of unordered pairs. With 4 populations there are 6, so
        // a class separated in 3 of them scores 0.5.
        Map<String, Double> output = this.countExcludeZero();
        // Constants are filled in from the stored counts if nothing has set them yet.
        if (method.getComparisons() == 0) {
            method.setConstants(numberOfPopulations, numberOfClasses);
        }

        int maxNumberOfContrasts = method.getComparisons();

        for(Map.Entry<String, Double> entry : output.entrySet()) {
            entry.setValue(entry.getValue()/maxNumberOfContrasts);
        }

        return output;
    }
    
    /**
     * Each listed class present in some pair starts at 0, so classes that never exclude zero still
     * appear with count 0.
     */
    public Map<String, Integer> countExcludeZero(ArrayList<String> classes) {
        Map<String, Map<String, Map<String, ConfidenceInterval>>> intervals = getContrastsOfClasses(classes);
        
        Map<String, Integer> output = new HashMap<String, Integer>();
        for(Map<String, Map<String, ConfidenceInterval>> dataset1 : intervals.values()) {
            for(Map<String, ConfidenceInterval> dataset2 : dataset1.values()) {
                for(Map.Entry<String, ConfidenceInterval> class_entry : dataset2.entrySet()) {
                    String class_name = class_entry.getKey();
                    
                    if (!output.containsKey(class_name)) {
                        output.put(class_name, 0);
                    }
                    
                    if (class_entry.getValue().includeZero()== false) {
                        output.put(class_name, output.get(class_name)+1);
                    }
                }
            }
        }
        
        // The ordered-pair count is halved with integer division, so an odd count such as 3
        // becomes 1.
        for(Map.Entry<String, Integer> output_entry : output.entrySet()) {
            String class_name = output_entry.getKey();
            Integer value = output_entry.getValue();
            output.put(class_name, value/2);
        }
        
        return output;
    }
    
    public Map<String, Double> getPValueScores() {
        Map<String, Double> scores = new HashMap<String, Double>();
        // Counts ordered pairs, not intervals; with 3 populations it reaches 6.
        int sumOfContrasts = 0;
        for(Map<String, Map<String, ConfidenceInterval>> dataset1_value : confidenceIntervals.values()) {
            for(Map<String, ConfidenceInterval> dataset2_value : dataset1_value.values()) {
                sumOfContrasts++;
                for(Map.Entry<String, ConfidenceInterval> class_entry : dataset2_value.entrySet()) {
                    String class_name = class_entry.getKey();
                    ConfidenceInterval ci = class_entry.getValue();
                    
                    if(scores.containsKey(class_name) == false) {
                        // A pair without the class adds nothing but still counts in the divisor,
                        // so for the mean it acts like a p-value of 0.
                        scores.put(class_name, ci.pValue(0.0));
                    }
                    else {
                        double oldValue = scores.get(class_name);
                        scores.put(class_name, oldValue+ci.pValue(0.0));
                    }
                }
            }
        }
        
        for(Map.Entry<String, Double> score_entry : scores.entrySet()) {
            // For example, p-values summing to 1.2 over 6 ordered pairs give 0.2.
            Double new_value = score_entry.getValue()/sumOfContrasts;
            scores.put(score_entry.getKey(), new_value);
        }
        
        return scores;
    }
    
    public Map<String, Double> getSplitScores(String [] set1, String [] set2, ArrayList<String> classes) {
        // Filtered copy of contrastsExcludeZero that keeps only the listed classes. Pairs with
        // none of them are left out entirely, and the stored lists are not touched.
        Map<String, Map<String, ArrayList<String>>> classesExcludeZero = new HashMap<String, Map<String, ArrayList<String>>>();
        for(Map.Entry<String, Map<String, ArrayList<String>>> population1_entry : this.contrastsExcludeZero.entrySet()) {
            for(Map.Entry<String, ArrayList<String>> population2_entry : population1_entry.getValue().entrySet()) {
                for(String class_name : population2_entry.getValue()) {
                    if(classes.contains(class_name)) {
                        if (classesExcludeZero.containsKey(population1_entry.getKey()) == false) {
                            classesExcludeZero.put(population1_entry.getKey(), new HashMap<String, ArrayList<String>>());
                        }
                        
                        if (classesExcludeZero.get(population1_entry.getKey()).containsKey(population2_entry.getKey()) == false) {
                            classesExcludeZero.get(population1_entry.getKey()).put(population2_entry.getKey(), new ArrayList<String>());
                        }
                        classesExcludeZero.get(population1_entry.getKey()).get(population2_entry.getKey()).add(class_name);
                    }
                }
            }
        }
        // Split is built from the two name arrays and given the filtered pair map; its scores are
        // returned directly.
        Split split = new Split(set1, set2);
        split.apply(classesExcludeZero);
        return split.getSplitScores();
    }
    
    public Map<String, Double> getSplitScores(String [] set1, String [] set2) {
        Split split = new Split(set1, set2);
        split.apply(this.contrastsExcludeZero);
        return split.getSplitScores();
    }
    
    public Map<String, Double> getPValueSplitScores(String [] set1, String [] set2) {
        Split split = new Split(set1, set2);
        // Passes the exclude-zero pair lists together with the intervals of the classes that
        // excluded zero in at least one ordered pair.
        split.apply(this.contrastsExcludeZero, this.getContrastsOfClasses(this.classesExcludeZero));
        return split.getPValueSplitScores();
    }
    
    private void computePopulationSizes() {
        // A new map is built on each call, so after the filter these sums cover only the classes
        // that remain.
        populationSizes = new HashMap<String, Double>();
        for(Map.Entry<String, Map<String, Double>> population_entry : values.entrySet()) {
            String population = population_entry.getKey();
            double n = 0.0;
            for(Map.Entry<String, Double> class_entry : population_entry.getValue().entrySet()) {
                n+=class_entry.getValue();
            }
            populationSizes.put(population, n);
        }
    }
    
    private void computeFrequencies() {
        for(Map.Entry<String, Map<String, Double>> population_entry : values.entrySet()) {
            String population = population_entry.getKey();
            double populationSize = populationSizes.get(population);
            for(Map.Entry<String, Double> class_entry : population_entry.getValue().entrySet()) {
                // Replaces each count with its share of the population total, so 30 of 100 becomes
                // 0.3. A zero total gives NaN or infinity under Java floating-point division.
                class_entry.setValue(class_entry.getValue()/populationSize);
            }
        }
    }
    
    private void computeConfidenceIntervals() {
        confidenceIntervals = new HashMap<String, Map<String, Map<String, ConfidenceInterval>>>();
        contrastsIncludeZero = new HashMap<String, Map<String, ArrayList<String>>>();
        contrastsExcludeZero = new HashMap<String, Map<String, ArrayList<String>>>();
        classesIncludeZero = new ArrayList<String>();
        classesExcludeZero = new ArrayList<String>();
        
        
        
        // One critical value serves every interval, so every interval's half-width is the same
        // multiple of its standard deviation.
        double percentile = method.getPercentile(numberOfPopulations, numberOfClasses);
        
        for(Map.Entry<String, Map<String, Double>> population_1_entry : values.entrySet()) {
            String populationName1 = population_1_entry.getKey();
            confidenceIntervals.put(populationName1, new HashMap<String, Map<String, ConfidenceInterval>>());
            contrastsIncludeZero.put(populationName1, new HashMap<String, ArrayList<String>>());
            contrastsExcludeZero.put(populationName1, new HashMap<String, ArrayList<String>>());
            
            for(Map.Entry<String, Map<String, Double>> population_2_entry : values.entrySet()) {
                String populationName2 = population_2_entry.getKey();
                if (populationName1.equals(populationName2)) {
                    continue;
                }
                
                confidenceIntervals.get(populationName1).put(populationName2, new HashMap<String, ConfidenceInterval>());
                contrastsIncludeZero.get(populationName1).put(populationName2, new ArrayList<String>());
                contrastsExcludeZero.get(populationName1).put(populationName2, new ArrayList<String>());
                
                for(Map.Entry<String, Double> class_entry : population_1_entry.getValue().entrySet()) {
                    String class_name = class_entry.getKey();
                    double p1 = class_entry.getValue();
                    double p2 = 0.0;
                    
                    // A class missing from population2 counts as proportion 0 there; a class
                    // missing from population1 is handled only in the reverse pair.
                    if (population_2_entry.getValue().containsKey(class_name)) {
                        p2 = population_2_entry.getValue().get(class_name);
                    }
                    // Example: p1 = 0.3 with n1 = 100 and p2 = 0.1 with n2 = 200 give 0.0021 +
                    // 0.00045 = 0.00255 and a standard deviation near 0.0505. With a multiplier of
                    // 1.96 the interval is [0.101, 0.299], which excludes zero.
                    double variance = (p1 - (p1 * p1)) / populationSizes.get(populationName1)
                                   +  (p2 - (p2 * p2)) / populationSizes.get(populationName2);
                    
                    double standardDeviation = Math.sqrt(variance);
                    // Each interval gets the shared Method, so its later pValue calls use the same
                    // method name and constants.
                    ConfidenceInterval ci = new ConfidenceInterval(p1-p2, standardDeviation*percentile, standardDeviation, method);
                    
                    if (ci.includeZero()) {
                        contrastsIncludeZero.get(populationName1).get(populationName2).add(class_name);
                        classesIncludeZero.add(class_name);
                    }
                    else {
                        contrastsExcludeZero.get(populationName1).get(populationName2).add(class_name);
                        classesExcludeZero.add(class_name);
                    }
                    confidenceIntervals.get(populationName1).get(populationName2).put(class_name, ci);
                }
            }
        }
        // Under Holm-Bonferroni the zero test above is a first pass only. The correction sets a
        // p-value border, and exclude-zero classes whose p-value fails it are moved to the include
        // lists.
        if (method.getMethod().equals("HOLM-BONFERRONI")) {
            method.holmBonferroniCorrection(confidenceIntervals);
            for(Map.Entry<String, Map<String, ArrayList<String>>> dataset1_entry : contrastsExcludeZero.entrySet()) {
                String dataset1 = dataset1_entry.getKey();
                for(Map.Entry<String, ArrayList<String>> dataset2_entry : dataset1_entry.getValue().entrySet()) {
                    String dataset2 = dataset2_entry.getKey();
                    // Names are collected first and removed afterwards, because removing from a
                    // list while iterating it throws ConcurrentModificationException.
                    ArrayList<String> remove_classes = new ArrayList<String>();
                    for(String class_name : dataset2_entry.getValue()) {
                        // A p-value at or above the border left by holmBonferroniCorrection counts
                        // as not significant for this pair.
                        if (this.getClassInterval(dataset1, dataset2, class_name).pValue(0.0) >= method.getPValueBorder()) {
                            remove_classes.add(class_name);
                        }
                    }
                    
                    for(String class_name : remove_classes) {
                        dataset2_entry.getValue().remove(class_name);
                        // The contains check stops a name from being added twice; the interval's
                        // own bounds are left as they are.
                        if (contrastsIncludeZero.get(dataset1).get(dataset2).contains(class_name) == false) {
                            contrastsIncludeZero.get(dataset1).get(dataset2).add(class_name);
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public String toString() {
        return confidenceIntervals.toString();
    }
}
