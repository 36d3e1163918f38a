/*
 * Builds a small ERContainer by hand and checks its look-ups across peptides, aligned features,
 * annotations and clusters. setUp registers three aligned features over samples S1 to S3. It
 * annotates peptideA with first argument 1 on all three features and peptideB with 2 on feature1
 * only, then switches that peptideB annotation off. Both tests start from this state.
 */
package com.mitaren.quantifere.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitaren.general.CustomDescriptiveStatistics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;

public class ERContainerTest {

	/**
	 * The peptide views are lambdas that return only the sequence, which Java allows only because
	 * PeptideView has a single abstract method.
	 */
	private PeptideView peptideA = () -> "PEPTIDEA";
	private PeptideView peptideB = () -> "PEPTIDEB";
	private ProteinView protein = new ProteinView() {
	};
	private ERContainer container;
	private AlignedFeature feature1;
	private AlignedFeature feature2;
	private AlignedFeature feature3;

	@Before
	public void setUp() {
		// The view overrides three methods. The coverage statistics hold 0.25 and 0.75, so the
		// maximum coverage read later is 0.75.
		IdentificationsView view = new IdentificationsView() {
			public Map<String, ProteinView> getProteinViewMap() {
				return Map.of("P1", protein);
			}

			public Map<String, PeptideView> getPeptideViewMap() {
				return Map.of("PEPTIDEA", peptideA, "PEPTIDEB", peptideB);
			}

			public CustomDescriptiveStatistics getProteinCoverageStatistics() {
				CustomDescriptiveStatistics statistics = new CustomDescriptiveStatistics();
				statistics.addValue(0.25);
				statistics.addValue(0.75);
				return statistics;
			}
		};
		container = new ERContainer(view, Arrays.asList("S1", "S2", "S3"));
		// Intensities across S1, S2 and S3 are 1, 2, 3 for feature1, 2, 4, 6.5 for feature2 and 3,
		// 2, 1 for feature3.
		feature1 = feature(1, 1, 2, 3);
		feature2 = feature(2, 2, 4, 6.5);
		feature3 = feature(3, 3, 2, 1);
		container.addAnnotation(1, peptideA, feature1);
		container.addAnnotation(1, peptideA, feature2);
		container.addAnnotation(1, peptideA, feature3);
		container.addAnnotation(2, peptideB, feature1);
		// Switches off feature1's second annotation, the one for peptideB.
		container.getFeatureAnnotations().get(feature1).get(1).setActive(false);
	}

	private AlignedFeature feature(int id, double... values) {
		Map<String, double[]> expression = new HashMap<String, double[]>();
		expression.put("intensity", values);
		AlignedFeature feature = new AlignedFeature(container, id, 2, expression, "intensity");
		container.addAlignedFeature(feature);
		return feature;
	}

	@Test
	public void rank1LookUpsClustersAndSiblingCorrelation() {
		// All three features carry peptideA, returned in the order they were annotated.
		assertEquals(Arrays.asList(feature1, feature2, feature3), container.getAlignedFeatureItemsWherePeptideIsRank1(peptideA));
		assertTrue(container.hasQuantification(peptideA));
		assertFalse(container.hasQuantification(peptideB));
		assertEquals(0.75, container.getMaxProteinCoverage(), 0);

		Cluster cluster = new Cluster(protein);
		cluster.addItem(feature1);
		cluster.addItem(feature2);
		container.registerClustersForAlignedFeatures(Arrays.asList(cluster));
		// Only feature1 and feature2 are clustered, so the same cluster comes back once for each
		// of them, and feature3 adds nothing.
		assertEquals(Arrays.asList(cluster, cluster), container.getClustersForPeptide(peptideA));
		assertEquals(Arrays.asList(peptideA, peptideA), cluster.getPeptides(true));

		// feature2 rises with feature1, feature3 falls
		Annotation annotation = container.getFeatureAnnotations().get(feature1).get(0);
		// Pearson correlation of feature1 with feature2: the deviations from the means 2 and
		// 4.1667 give a cross sum of 4.5 and squared sums of 2 and 10.1667. feature3 correlates
		// with feature1 at -1, so feature2 is the best sibling and is stored as feature1's couple.
		assertEquals(4.5 / Math.sqrt(2 * 10.1666667), container.getBestSiblingCorrelation(annotation), 1e-6);
		assertSame(feature2, container.getCorrelationCouples().get(feature1));
	}

	@Test
	public void invalidStateAndNotInAnyCluster() {
		// No clusters have been registered in this test, so looking up peptideA's clusters fails.
		try {
			container.getClustersForPeptide(peptideA);
			fail("a peptide whose features are in no cluster is an error");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("not in any cluster"));
		}
		// Switching off one of peptideA's annotations makes the rank-1 look-up reject the state.
		container.getFeatureAnnotations().get(feature2).get(0).setActive(false);
		try {
			container.getAlignedFeatureItemsWherePeptideIsRank1(peptideA);
			fail("an inactive rank 1 annotation is an invalid state");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Invalid state of peptide annotation"));
		}
		// a peptide with a single feature has no sibling
		Annotation lonely = container.getFeatureAnnotations().get(feature1).get(1);
		lonely.setActive(true);
		assertEquals(-1, container.getBestSiblingCorrelation(lonely), 0);
	}
}
