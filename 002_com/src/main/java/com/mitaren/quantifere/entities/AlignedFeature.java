package com.mitaren.quantifere.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import syvara.core.entities.views.AlignedFeatureInterface;

/**
 * An aligned feature from the loaded alignment file
 * 
 */
public class AlignedFeature extends EREntity implements AlignedFeatureInterface {
	private int alignmentId;
	private int charge;
	/**
	 * Maps each quantification method name to its per-sample values. The map is kept by reference.
	 */
	private Map<String, double[]> expressionArrays;
	private List<Cluster> clusters = new ArrayList<Cluster>();
	// The key of the expression data used when no quantification method is given.
	private String defaultQuantificationMethod;
	private List<Annotation> activeAnnotations = null;

	public AlignedFeature(ERContainer erContainerRef, int alignmentId, int charge,
			Map<String, double[]> expressionData, String defaultQuantificationMethod) {
		super(erContainerRef);
		this.alignmentId = alignmentId;
		this.charge = charge;
		this.expressionArrays = expressionData;
		this.defaultQuantificationMethod = defaultQuantificationMethod;
	}

	@Override
	public double[] getExpressionData(String quantificationMethod) {
		// Returns null when no array is stored under the method.
		return expressionArrays.get(quantificationMethod);
	}
	
	@Override
	public double[] getExpressionData() {
		return getExpressionData(defaultQuantificationMethod);
	}

	@Override
	public int getAlignmentId() {
		return alignmentId;
	}
	
	@Override
	public int getChargeState() {
		return charge;
	}
	
	public List<Annotation> getAnnotations() {
		// Null when no annotation was ever added for this feature.
		return erContainerRef.getFeatureAnnotations().get(this);
	}
	
	/**
	 * Gets the active annotations and handles all discarded annotations. activeAnnotations.size() should be 0 if the
	 * feature has no annotations.
	 * @return the active annotations
	 */
	public List<Annotation> getActiveAnnotations() {
		// The list is filled once from the container. Annotations added later are not picked up,
		// and annotations pruned below stay out even if reactivated.
		if (activeAnnotations == null) {
			// Active annotations field was not calculated. Do it now.
			activeAnnotations = new ArrayList<Annotation>();
			List<Annotation> annotations = getAnnotations();
			if (annotations != null) {
				activeAnnotations.addAll(annotations);
			}
		}
		// find and remove dead values
		List<Annotation> deadAnnots = new ArrayList<Annotation>();
		for (Annotation a: activeAnnotations) {
			if (!a.isActive()) {
				deadAnnots.add(a);
			}
		}
		activeAnnotations.removeAll(deadAnnots);
		
		return activeAnnotations;
	}
	
	/**
	 * Fixes the case where the annotations are deregistered/registered midway and we need to calculate
	 * the ranks properly.
	 */
	public void updateRanks() {
		// Ranks are assigned 1 to n in the order the active annotations were added.
		for (int i = 0; i < getActiveAnnotations().size(); i++) {
			getActiveAnnotations().get(i).setNewRank(i + 1);
		}
	}

	/**
	 * Gets a list of the clusters where this feature is a member. 
	 * @return the clusters
	 */
	public List<Cluster> getClusters() {
		return clusters;
	}

}
