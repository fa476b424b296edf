/*
 * Builds class counts for three populations, passes them once to Contrasts.apply, and then prints
 * what the getters return: one pairwise interval of x, the lists of classes whose contrasts
 * exclude or include zero, the contrast and p-value scores, and the split scores of A against the
 * group of B and C.
 */
import contrasts.Contrasts;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts of four classes in three populations: intervals, exclude-zero lists and scores.
 */
public class ContrastsExample {
	public static void main(String[] args) {
		Map<String, Map<String, Double>> values = new HashMap<String, Map<String, Double>>();
		// Each population's four counts sum to 500; each is wrapped in a HashMap copy because
		// Map.of gives an immutable map.
		values.put("A", new HashMap<String, Double>(Map.of("x", 300.0, "y", 100.0, "z", 50.0, "w", 50.0)));
		values.put("B", new HashMap<String, Double>(Map.of("x", 100.0, "y", 300.0, "z", 50.0, "w", 50.0)));
		values.put("C", new HashMap<String, Double>(Map.of("x", 110.0, "y", 290.0, "z", 52.0, "w", 48.0)));

		Contrasts contrasts = new Contrasts();
		contrasts.apply(values);

		String[] set1 = {"A"};
		String[] set2 = {"B", "C"};
		// The interval prints in the form the tests check: lower bound, mean and upper bound, each
		// quoted and separated by commas.
		System.out.println("A-B interval of x (lower, mean, upper): " + contrasts.getClassInterval("A", "B", "x"));
		System.out.println("Classes excluding zero: " + contrasts.getClassesExcludeZero());
		System.out.println("Classes including zero: " + contrasts.getClassesIncludeZero());
		System.out.println("Contrast scores: " + contrasts.getContrastScore());
		System.out.println("P-value scores: " + contrasts.getPValueScores());
		System.out.println("Split scores, A against B and C: " + contrasts.getSplitScores(set1, set2));
		System.out.println("P-value split scores, A against B and C: " + contrasts.getPValueSplitScores(set1, set2));
	}
}
