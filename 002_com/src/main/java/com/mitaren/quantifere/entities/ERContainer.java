package com.mitaren.quantifere.entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import syvara.core.entities.views.IdentificationsView;
import syvara.core.entities.views.PeptideRelationsMap;
import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;

/**
 * Contains all the objects associated for a proteomics dataset: peptides, proteins, aligned features, annotations, etc.
 * along with the mappings required to fetch relations efficiently between the types.
 * 
 *
 */
public class ERContainer {
	
	private IdentificationsView identificationsView;

	private List<AlignedFeature> alignedFeatures = new ArrayList<AlignedFeature>();
	
	private List<Annotation> annotations = new ArrayList<Annotation>();
	
	/**
	 * These two maps index the same Annotation objects as the annotations list. addAnnotation
	 * keeps all three in step.
	 */
	private Map<AlignedFeature, List<Annotation>> featureAnnotations = new HashMap<AlignedFeature, List<Annotation>>();
	private Map<PeptideView, List<Annotation>> peptideAnnotations = new HashMap<PeptideView, List<Annotation>>();

	private PeptideRelationsMap peptideRelationsMap;
	
	private Map<ProteinView, List<Cluster>> clustersForProtein = new HashMap<ProteinView, List<Cluster>>();
	
	private List<ProteinView> proteins = null;
	
	private List<PeptideView> peptides = null;

	private List<String> sampleNames;

	private Map<AlignedFeature, AlignedFeature> correlationCouples = new HashMap<AlignedFeature, AlignedFeature>();

	public ERContainer(IdentificationsView identificationsView, List<String> sampleNames) {
		super();
		this.identificationsView = identificationsView;
		this.peptideRelationsMap = new PeptideRelationsMap(this.identificationsView, null);
		this.sampleNames = sampleNames; 
	}
	
	public void addAnnotation(int rank, PeptideView peptide, AlignedFeature feature) {
		Annotation newAnnot = new Annotation(this, rank, peptide, feature);
		
		List<Annotation> annots = featureAnnotations.get(feature);
		if (annots == null) {
			annots = new ArrayList<Annotation>();
			featureAnnotations.put(feature, annots);
		}
		annots.add(newAnnot);
		
		List<Annotation> panots = peptideAnnotations.get(peptide);
		if (panots == null) {
			panots = new ArrayList<Annotation>();
			peptideAnnotations.put(peptide, panots);
		}
		panots.add(newAnnot);
		
		annotations.add(newAnnot);

		// Register the feature for the peptide in the PeptideRelationsMap object, used for the sibling correlations
		peptideRelationsMap.get(peptide.getPeptideSequence()).alignmentObjects.add(feature);
	}
	
	public void addAlignedFeature(AlignedFeature feature) {
		alignedFeatures.add(feature);
	}

	/**
	 * @return the identificationsView
	 */
	public IdentificationsView getIdentificationsView() {
		return identificationsView;
	}

	/**
	 * @return the proteins
	 */
	public Collection<ProteinView> getProteins() {
		return getIdentificationsView().getProteinViewMap().values();
	}
	
	public List<ProteinView> getProteinsAsList(boolean refresh) {
		// Cached copy. Changes to the view show only after a call with refresh set to true.
		if (proteins == null || refresh) {
			proteins = new ArrayList<ProteinView>(getProteins());
		}
		return proteins;
	}

	/**
	 * @return the peptides
	 */
	public Collection<PeptideView> getPeptides() {
		return getIdentificationsView().getPeptideViewMap().values();
	}
	
	public List<PeptideView> getPeptidesAsList(boolean refresh) {
		if (peptides == null || refresh) {
			peptides = new ArrayList<PeptideView>(getPeptides());
		}
		return peptides;
	}

	/**
	 * @return the alignedFeatures
	 */
	public List<AlignedFeature> getAlignedFeatures() {
		return alignedFeatures;
	}

	/**
	 * @return the annotations
	 */
	public List<Annotation> getAnnotations() {
		return annotations;
	}

	public Map<AlignedFeature, List<Annotation>> getFeatureAnnotations() {
		return featureAnnotations;
	}

	public Map<PeptideView, List<Annotation>> getPeptideAnnotations() {
		return peptideAnnotations;
	}

	public PeptideRelationsMap getPeptideRelationsMap() {
		return peptideRelationsMap;
	}
	
	public void resetCorrelationCouples() {
		// The map is replaced rather than cleared, so maps returned earlier keep their old
		// couples.
		correlationCouples = new HashMap<AlignedFeature, AlignedFeature>();
	}
	
	public Map<AlignedFeature, AlignedFeature> getCorrelationCouples() {
		return correlationCouples;
	}
	

	/**
	 * Calculate the best correlation between this feature and a sibling feature associated with the same peptide,
	 * and remember the sibling in the correlation couples.
	 * @param annotation
	 * @return the correlation value, or -1 if it is undefined.
	 */
	public double getBestSiblingCorrelation(Annotation annotation) {
		AlignedFeature feature = annotation.getAlignedFeature();
		PeptideView pep = annotation.getPeptide();
		// couple[0] holds the score and couple[1] the sibling. The sibling is recorded even when
		// the score is NaN.
		Object[] couple = peptideRelationsMap.getBestCorrelationWithSibling(feature, pep.getPeptideSequence());
		correlationCouples.put(feature, (AlignedFeature) couple[1]);
		double score = (Double) couple[0];
		if (Double.isNaN(score)) {
			return -1;
		} else {
			return score;
		}
	}

	/**
	 * A repeated peptide adds its features again.
	 */
	public List<AlignedFeature> getActiveRank1AlignedFeatureItems(List<PeptideView> peptides) {
		List<AlignedFeature> features = new ArrayList<AlignedFeature>();
		for (PeptideView pep: peptides) {
			features.addAll(getAlignedFeatureItemsWherePeptideIsRank1(pep));
		}
		return features;
	}
	
	/**
	 * Get the aligned feature items where the peptide is the most probable match.
	 * @param peptideView
	 * @return the aligned features of the rank 1 annotations of the peptide
	 */
	public List<AlignedFeature> getAlignedFeatureItemsWherePeptideIsRank1(PeptideView peptideView) {
		List<AlignedFeature> result = new ArrayList<AlignedFeature>();
		// A peptide with no annotations gives an empty list.
		if (peptideAnnotations.get(peptideView) == null) return result;
		for (Annotation a: peptideAnnotations.get(peptideView)) {
			if (a.getRank() == 1) {
				result.add(a.getAlignedFeature());
			}
			// Invariant: an annotation is active exactly when its rank is 1. A violating rank 1
			// annotation has already been added before the throw.
			if (a.isActive() && a.getRank() != 1 || !a.isActive() && a.getRank() == 1) {
				throw new RuntimeException("Invalid state of peptide annotation: active=" + a.isActive() + ", rank=" + a.getRank() + ", peptide=" + peptideView.getPeptideSequence());
			}
		}
		return result;
	}

	public void setClustersForProtein(ProteinView proteinView, List<Cluster> clusters) {
		clustersForProtein.put(proteinView, clusters);
	}
	
	public List<Cluster> getClustersForProtein(ProteinView proteinView) {
		return clustersForProtein.get(proteinView);
	}

	public void registerClustersForAlignedFeatures(List<Cluster> clusters) {
		for (Cluster cluster: clusters) {
			for (AlignedFeature feature: cluster.getItems()) {
				// Calling this twice with the same clusters adds each cluster twice to its
				// features.
				feature.getClusters().add(cluster);
			}
		}
	}
	
	public List<Cluster> getClustersForPeptide(PeptideView peptideView) {
		List<Cluster> clusters = new ArrayList<Cluster>();
		for (AlignedFeature feature: getAlignedFeatureItemsWherePeptideIsRank1(peptideView)) {
			clusters.addAll(feature.getClusters());
		}
		
		// Peptides without rank 1 features fail here instead of returning an empty list.
		if (clusters.size() == 0) {
			throw new RuntimeException("Unexpected error: peptide " + peptideView.getPeptideSequence() + " not in any cluster. Check if this peptide has quantitative data linked to it in any annotation.");
		}
		return clusters;
	}

	public List<String> getSampleNames() {
		return sampleNames;
	}

	/**
	 * Tells whether the peptide is the rank 1 annotation of any aligned feature.
	 * @param peptideView
	 * @return true if quantitative data is linked to the peptide
	 */
	public boolean hasQuantification(PeptideView peptideView) {
		// Can also throw the invalid-state exception from the rank 1 lookup.
		return getAlignedFeatureItemsWherePeptideIsRank1(peptideView).size() > 0;
	}

	public double getMaxProteinCoverage() {
		return identificationsView.getProteinCoverageStatistics().getMax();
	}

}
