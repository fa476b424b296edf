/*
 * Holds one difference of proportions as the interval mean plus and minus delta, with its standard
 * deviation and the Method that turns it into a p-value. The bounds are fixed at construction, and
 * the inclusion and overlap tests compare against them inclusively.
 */
package contrasts;

public class ConfidenceInterval {
    private double mean, delta, upperBound, lowerBound, standardDeviation;
    private Method method;
    
    
    /**
     * Without a Method argument the interval gets a fresh Method with its constructor defaults,
     * GOODMAN and alpha 0.05, not the caller's settings.
     */
    public ConfidenceInterval(double mean, double delta, double standardDeviation) {
        this.mean = mean;
        this.delta = delta;
        this.lowerBound = mean-delta;
        this.upperBound = mean+delta;
        this.standardDeviation = standardDeviation;
        this.method = new Method();
    }
    
    public ConfidenceInterval(double mean, double delta, double standardDeviation, Method method) {
        this.mean = mean;
        this.delta = delta;
        this.lowerBound = mean-delta;
        this.upperBound = mean+delta;
        this.standardDeviation = standardDeviation;
        this.method = method;
    }
    
    public double getMean() {
        return mean;
    }
    
    public double getDelta() {
        return delta;
    }
    
    public double getUpperBound() {
        return upperBound;
    }
    
    public double getLowerBound() {
        return lowerBound;
    }
    
    public double getStandardDeviation() {
        return standardDeviation;
    }
    
    public boolean includeZero() {
        return this.includeValue(0.0);
    }
    
    public boolean includeValue(double value) {
        if (upperBound >= value && lowerBound <= value) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns false only when both bounds of the other interval lie outside this one and the other
     * interval does not contain this mean. For example, [0,1] against [2,3] gives false, while
     * [0,1] against [-1,2] gives true through the mean test.
     */
    public boolean overlapsInterval(ConfidenceInterval ci) {
        if (!this.includeValue(ci.getUpperBound()) && !this.includeValue(ci.getLowerBound())) {
            if(!ci.includeValue(mean)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * A zero half-width, such as one that comes from a zero standard deviation, gives p-value 1
     * without asking the Method.
     */
    public double pValue(double value) {
        if (delta == 0.0) {
            return 1.0;
        }
        return method.pValue(mean, standardDeviation, value);
    }
    
    @Override
    public String toString() {
        return "\"" + lowerBound + "\",\"" + mean + "\",\"" + upperBound + "\"";
    }
}
