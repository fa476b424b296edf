/*
 * Tests Contrasts on one fixed table of counts for three populations and four classes. They check
 * pairwise class intervals, the critical value chosen by method and alpha, the small-variance
 * filter, counts of contrasts that exclude zero, and p-value and split scores. Each test builds a
 * fresh instance through the helpers and sets the method or filter before apply. Expected deltas
 * are turned back into critical values by dividing by the A-B standard deviation of x.
 */
package contrasts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class ContrastsTest {
	// A and B differ clearly in x and y; B and C are close in every class; z and w barely vary.
	// Every population has 500 items.
	private static Map<String, Map<String, Double>> counts() {
		// The table is built anew on each call, so no two tests share a map.
		Map<String, Map<String, Double>> values = new HashMap<String, Map<String, Double>>();
		values.put("A", new HashMap<String, Double>(Map.of("x", 300.0, "y", 100.0, "z", 50.0, "w", 50.0)));
		values.put("B", new HashMap<String, Double>(Map.of("x", 100.0, "y", 300.0, "z", 50.0, "w", 50.0)));
		values.put("C", new HashMap<String, Double>(Map.of("x", 110.0, "y", 290.0, "z", 52.0, "w", 48.0)));
		return values;
	}

	/**
	 * The method is set before apply, the order every test here uses; names are passed in mixed
	 * case, which the critical-value test shows are matched.
	 */
	private static Contrasts applied(String method) {
		Contrasts contrasts = new Contrasts();
		contrasts.setMethod(method);
		contrasts.apply(counts());
		return contrasts;
	}

	/**
	 * Uses the default method and alpha, with only the small-variance filter switched on.
	 */
	private static Contrasts filtered() {
		Contrasts contrasts = new Contrasts();
		contrasts.setSmallVarianceFilter(true);
		contrasts.apply(counts());
		return contrasts;
	}

	// Standard deviation of the A-B difference in x: sqrt(0.6*0.4/500 + 0.2*0.8/500).
	private static final double SD_AB_X = Math.sqrt(0.0008);

	@Test
	public void intervalsFromCounts() {
		Contrasts contrasts = applied("goodman");
		ConfidenceInterval ab = contrasts.getClassInterval("A", "B", "x");
		// x is 300/500 - 100/500 = 0.4 for A-B, and swapping the populations flips the sign.
		assertEquals(0.4, ab.getMean(), 1e-12);
		assertEquals(-0.4, contrasts.getClassInterval("B", "A", "x").getMean(), 1e-12);
		// GOODMAN: sqrt of the 95% chi-square quantile with (3-1)*(4-1) = 6 degrees of freedom.
		assertEquals(SD_AB_X * Math.sqrt(12.5916), ab.getDelta(), 1e-5);
		// The same interval object is reached through the class first and then through the two
		// populations.
		assertSame(ab, contrasts.getAllClassIntervals("x").get("A").get("B"));
		assertEquals(3, contrasts.getConfidenceIntervals().size());
		// x and y exclude zero for A-B, while B-C, which differs by at most 0.02 in any class,
		// excludes none.
		assertEquals(Arrays.asList("x", "y"), sorted(contrasts.getClassesExcludeZero().get("A").get("B")));
		assertTrue(contrasts.getClassesExcludeZero().get("B").get("C").isEmpty());
		assertEquals(Arrays.asList("w", "x", "y", "z"), sorted(contrasts.getClassesIncludeZero().get("C").get("B")));
		assertTrue(contrasts.toString().contains(ab.toString()));
	}

	@Test
	public void givenPopulationSizesSetTheProportions() {
		// A is given 1000 items instead of its count total of 500, so its x proportion is 300/1000
		// = 0.3, against 100/500 = 0.2 for B.
		Map<String, Double> sizes = new HashMap<String, Double>(Map.of("A", 1000.0, "B", 500.0, "C", 500.0));
		Contrasts contrasts = new Contrasts();
		contrasts.apply(counts(), sizes);
		assertEquals(0.3 - 0.2, contrasts.getClassInterval("A", "B", "x").getMean(), 1e-12);
	}

	@Test
	public void methodAndAlphaChooseTheCriticalValue() {
		assertArrayEquals(new String[] {"GOODMAN", "BONFERRONI", "GOODMAN+BONFERRONI", "HOLM-BONFERRONI"}, new Contrasts().getMethods());
		// Bonferroni over 2*3*4 = 24 contrasts: the 1 - 0.05/48 normal quantile, below GOODMAN's 3.5485.
		assertEquals(3.0781, criticalValue(applied("Bonferroni")), 1e-4);
		// Equals the Bonferroni value, the smaller of the two here.
		assertEquals(3.0781, criticalValue(applied("GOODMAN+BONFERRONI")), 1e-4);
		assertEquals(1.6449, criticalValue(applied("holm-bonferroni")), 1e-4);
		// An unknown method name falls back to the GOODMAN value.
		assertEquals(Math.sqrt(12.5916), criticalValue(applied("no-such-method")), 1e-4);
		Contrasts strict = new Contrasts();
		strict.setAlpha(0.01);
		strict.apply(counts());
		// With alpha 0.01, GOODMAN uses the 99% chi-square quantile with 6 degrees of freedom.
		assertEquals(Math.sqrt(16.8119), criticalValue(strict), 1e-4);
	}

	/**
	 * Delta is the critical value times the standard deviation, so dividing by SD_AB_X, about
	 * 0.02828, recovers the critical value.
	 */
	private static double criticalValue(Contrasts contrasts) {
		return contrasts.getClassInterval("A", "B", "x").getDelta() / SD_AB_X;
	}

	@Test
	public void smallVarianceFilterDropsLowVarianceClasses() {
		Contrasts contrasts = filtered();
		// The filter leaves only x and y in each pair's intervals.
		assertEquals(Set.of("x", "y"), contrasts.getConfidenceIntervals().get("A").get("B").keySet());
		// A keeps 400 items, so x is 300/400 - 100/400.
		assertEquals(0.5, contrasts.getClassInterval("A", "B", "x").getMean(), 1e-12);
	}

	@Test
	public void contrastCountsAndScores() {
		Contrasts contrasts = applied("goodman");
		// x and y each exclude zero in two of the three population pairs, A-B and A-C, and the
		// score divides that count by three.
		assertEquals(Map.of("x", 2.0, "y", 2.0), contrasts.countExcludeZero());
		assertEquals(2.0 / 3, contrasts.getContrastScore().get("x"), 1e-12);
		ArrayList<String> classes = new ArrayList<String>(Arrays.asList("x", "z"));
		// With a class list, a listed class that has no zero-excluding pair still appears, with
		// count 0.
		assertEquals(Map.of("x", 2, "z", 0), contrasts.countExcludeZero(classes));
		// Each pair keeps only the listed classes.
		assertEquals(Set.of("x", "z"), contrasts.getContrastsOfClasses(classes).get("B").get("C").keySet());
		// z is dropped by the filter, so it has no interval to count.
		assertEquals(Map.of("x", 2), filtered().countExcludeZero(classes));
	}

	@Test
	public void pValueScoresAreMeanPValuesAtZero() {
		Map<String, Double> scores = applied("goodman").getPValueScores();
		// x: four contrasts near 0, and B-C, C-B at 1 - P(chi2(6) <= (0.02/0.025753)^2) each.
		assertEquals(0.33212, scores.get("x"), 1e-4);
		// z differs by at most 0.004 between populations, so its mean p-value at zero lies within
		// 1e-5 of 1.
		assertEquals(1.0, scores.get("z"), 1e-5);
	}

	@Test
	public void splitScoresRateTheSeparation() {
		Contrasts contrasts = applied("bonferroni");
		String[] a = {"A"}, bc = {"B", "C"};
		// A's intervals for x and y exclude zero against both B and C, while B-C includes zero,
		// which gives 1.0; z and w do not appear.
		assertEquals(Map.of("x", 1.0, "y", 1.0), contrasts.getSplitScores(a, bc));
		// Scoring only y and z leaves y alone in the result.
		assertEquals(Map.of("y", 1.0), contrasts.getSplitScores(a, bc, new ArrayList<String>(Arrays.asList("y", "z"))));
		Map<String, Double> pValueScores = contrasts.getPValueSplitScores(a, bc);
		double pValueBC = contrasts.getClassInterval("B", "C", "x").pValue(0);
		// Within B-C p-value minus the mean between p-value, which is near 0.
		assertEquals(pValueBC, pValueScores.get("x"), 1e-6);
		// With no within pairs, or no between pairs, the missing side counts as 0.
		assertEquals(-pValueBC, contrasts.getPValueSplitScores(new String[] {"B"}, new String[] {"C"}).get("x"), 1e-12);
		assertEquals(pValueBC, contrasts.getPValueSplitScores(bc, new String[0]).get("x"), 1e-12);
	}

	@Test
	public void builtIntervalsAnswerChecks() {
		Contrasts contrasts = applied("goodman");
		ConfidenceInterval ab = contrasts.getClassInterval("A", "B", "x");
		assertFalse(ab.includeZero());
		assertTrue(contrasts.getClassInterval("B", "C", "x").includeZero());
		// The upper bound itself counts as inside, so the bounds are inclusive.
		assertTrue(ab.includeValue(ab.getUpperBound()));
		// The x intervals of A-B and A-C, with means 0.4 and 0.38, overlap, while B-A, with mean
		// -0.4, lies apart.
		assertTrue(ab.overlapsInterval(contrasts.getClassInterval("A", "C", "x")));
		assertFalse(ab.overlapsInterval(contrasts.getClassInterval("B", "A", "x")));
		// The interval's own mean has p-value 1, and zero, far outside the interval, has p-value
		// 0.
		assertEquals(1.0, ab.pValue(0.4), 1e-12);
		assertEquals(0.0, ab.pValue(0), 1e-12);
		// The mean prints as 0.39999999999999997 because 0.6 - 0.2 is not exact in double
		// arithmetic.
		assertEquals("\"" + ab.getLowerBound() + "\",\"0.39999999999999997\",\"" + ab.getUpperBound() + "\"", ab.toString());
	}

	@Test
	public void goodmanBonferroniPValuesMatchBonferroniInBothOrders() {
		Contrasts bonferroni = applied("bonferroni");
		Contrasts both = applied("goodman+bonferroni");
		// Both orders of B and C are compared for the x p-value at zero.
		for (String[] pair : new String[][] {{"B", "C"}, {"C", "B"}}) {
			assertEquals(bonferroni.getClassInterval(pair[0], pair[1], "x").pValue(0), both.getClassInterval(pair[0], pair[1], "x").pValue(0), 1e-12);
		}
		// The score maps must be equal exactly, with no tolerance.
		assertEquals(bonferroni.getPValueScores(), both.getPValueScores());
	}

	/**
	 * Returns a sorted copy, so the order of the class lists does not matter and the given list is
	 * left unchanged.
	 */
	private static ArrayList<String> sorted(ArrayList<String> list) {
		ArrayList<String> copy = new ArrayList<String>(list);
		copy.sort(null);
		return copy;
	}
}
