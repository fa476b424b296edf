/*
 * Chooses the critical value and the p-value formula for the selected method, using JSci
 * chi-square and normal distributions. setConstants must get the population and class counts
 * before any quantile is computed, because the chi-square degrees of freedom and the Bonferroni
 * divisor come from them. holmBonferroniCorrection then sets the p-value border that callers read
 * back.
 */
package contrasts;

import JSci.maths.statistics.ChiSqrDistribution;
import JSci.maths.statistics.NormalDistribution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class Method {
    /**
     * The accepted names; setMethod compares against them exactly, so callers must pass upper
     * case.
     */
    protected ArrayList<String> methods = new ArrayList<String>(Arrays.asList("GOODMAN", "BONFERRONI", "GOODMAN+BONFERRONI", "HOLM-BONFERRONI"));
    private String method = "GOODMAN";
    private double alpha = 0.05;
    private int degreeOfFreedom = 0;
    private int numberOfContrasts = 0;
    private double pValueBorder;
    private int comparisons = 0;
    
    public Method() {
        this.alpha = 0.05;
        this.method = "GOODMAN";
        this.degreeOfFreedom = 0;
        this.numberOfContrasts = 0;
    }
    
    protected void setMethod (String method) {
        this.method = method;
        if (!this.methods.contains(method)) {
            System.err.println("CONTRASTS: Unknown metod \"" + this.method + "\" - Using \"GOODMAN\" instead!");
            this.method = "GOODMAN";
        }
    }
    
    /**
     * With 3 populations and 4 classes this gives 6 degrees of freedom, 3 unordered comparisons
     * and 24 contrasts, one per ordered pair and class.
     */
    protected void setConstants (int populations, int classes) {
        this.degreeOfFreedom = (populations-1) * (classes-1);
        this.comparisons = populations*(populations-1)/2;
        this.numberOfContrasts = 2*this.comparisons * classes;
    }
    
    protected void setAlpha (double alpha) {
        this.alpha = alpha;
    }
    
    protected double getPercentile(int populations, int classes) {
        // Constants still at zero are filled in here. With a single class the degrees of freedom
        // stay 0, so this check fills them in again on every call.
        if (this.degreeOfFreedom == 0 || this.numberOfContrasts == 0 || comparisons == 0) {
            this.setConstants(populations, classes);
        }
        double percentile;
        
        // GOODMAN uses the square root of the chi-square 1 - alpha quantile. The combined method
        // keeps the smaller of that and the Bonferroni value, which gives the narrower interval.
        if (this.method.equals("GOODMAN") || this.method.equals("GOODMAN+BONFERRONI")) {
            percentile = Math.sqrt(qchisq());
            
            if(this.method.equals("GOODMAN+BONFERRONI")) {
                double z = computeBonferroniQNorm(populations, classes);
                
                if (z <= percentile) {
                    percentile = z;
                }
            }
        }
        else if (this.method.equals("BONFERRONI")) {
            percentile = computeBonferroniQNorm(populations, classes);
        }
        else if (this.method.equals("HOLM-BONFERRONI")) {
            // One-sided normal quantile at 1 - alpha, about 1.645 for alpha 0.05; significance is
            // then decided by the Holm border on p-values.
            percentile = this.qnorm(this.alpha);
        }
        else {
            System.err.println("Unknown method! Using \"GOODMAN\"");
            percentile = Math.sqrt(qchisq());
        }
        
        return percentile;
    }
    
    private double computeBonferroniQNorm(int populations, int classes) {
        // Splits alpha over both tails of every contrast; with alpha 0.05 and 24 contrasts the
        // upper tail is 0.05/48.
        return this.qnorm(this.alpha/(2*this.numberOfContrasts));
    }
    
    private double qchisq() {
        // calculate 1-alpha percentile of chi-square distribution with given degree of freedom
        ChiSqrDistribution chi = new ChiSqrDistribution(this.degreeOfFreedom);
        return chi.inverse(1-this.alpha);
    }
    
    private double qnorm(double alpha) {
        NormalDistribution normal = new NormalDistribution(0.0, 1.0);
        return normal.inverse(1.0-alpha);
    }
    
    protected double pValue(double mean, double standardDeviation, double value) {
        double pValue;
        
        if (this.method.equals("GOODMAN") || this.method.equals("GOODMAN+BONFERRONI")) {
            // Mirrors getPercentile. When the Bonferroni quantile was the one chosen, the p-value
            // comes from the normal tail instead of the chi-square, with the mean shifted to
            // -|mean| as in the BONFERRONI branch.
            if(this.method.equals("GOODMAN+BONFERRONI")) {
                double percentile = Math.sqrt(qchisq());
                double z = this.qnorm(this.alpha/(2*this.numberOfContrasts));
                if (z <= percentile) {
                    return this.pnorm(-Math.abs(mean), standardDeviation, value);
                }
            }
            pValue = this.pchisq(mean, standardDeviation, value);
        }
        else if (this.method.equals("BONFERRONI") || this.method.equals("HOLM-BONFERRONI")) {
            // Moving the mean to -|mean| makes the p-value the upper tail beyond value. For value
            // 0 it is the one-sided tail at |mean|/standardDeviation, the same for a contrast and
            // its mirror.
            if (mean >= 0.0) {
                pValue = this.pnorm(-mean, standardDeviation, value);
            }
            else {
                pValue = this.pnorm(mean, standardDeviation, value);
            }
        }
        else {
            System.err.println("Unknown method! Using \"GOODMAN\"");
            pValue = this.pchisq(mean, standardDeviation, value);
        }
        
        // A NaN, for example from 0/0 when value equals mean with zero deviation, is reported as
        // 1.
        if (Double.isNaN(pValue)) {
            pValue = 1;
        }
        
        return pValue;
    }
    
    private static double pnorm(double mean, double standardDeviation, double value) {
        if (standardDeviation > 0.0) {
            NormalDistribution normal = new NormalDistribution(mean, Math.pow(standardDeviation, 2));
            return 1.0-normal.cumulative(value);
        }
        else {
            return 0.0;
        }
    }
    
    private double pchisq(double mean, double standardDeviation, double value) {
        ChiSqrDistribution chisquare = new ChiSqrDistribution(this.degreeOfFreedom);
        // Upper chi-square tail of the squared standardized distance; squaring removes the sign,
        // so both directions count.
        return 1.0 - chisquare.cumulative(Math.pow((value - mean)/standardDeviation, 2));
    }
    
    protected String getMethod() {
        return this.method;
    }
    
    protected void holmBonferroniCorrection (Map<String, Map<String, Map<String, ConfidenceInterval>>> confidenceIntervals) {
        ArrayList<Double> pvalues = new ArrayList<Double>();
        for(Map<String, Map<String, ConfidenceInterval>> population2 : confidenceIntervals.values()) {
            for(Map<String, ConfidenceInterval> classes : population2.values()) {
                for(ConfidenceInterval ci : classes.values()) {
                    pvalues.add(ci.pValue(0));
                }
            }
        }
        Collections.sort(pvalues);
        double numberOfHypothesis = this.numberOfContrasts;
        
        // Before this runs pValueBorder is 0.0, so getPValueBorder is only meaningful afterwards.
        this.pValueBorder = this.alpha/numberOfHypothesis;
        
        // Removes the smallest p-values while they are below the border. With 24 contrasts and
        // alpha 0.05 the border starts at 0.05/24 and stays there after one removal, because 23.5
        // rounds to 24. It becomes 0.05/23 after the second removal, so each mirrored pair lowers
        // the count by one.
        while (!pvalues.isEmpty() && pvalues.get(0) < this.pValueBorder) {
            pvalues.remove(0);
            numberOfHypothesis-=0.5; //make borders equal, because contrasts are mirrored
            this.pValueBorder = this.alpha/Math.round(numberOfHypothesis);
        }
    }
    
    protected double getPValueBorder() {
        return this.pValueBorder;
    }
    
    protected int getComparisons() {
        return this.comparisons;
    }
}
