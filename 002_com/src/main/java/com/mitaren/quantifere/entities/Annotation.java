/*
 * Links one peptide to one aligned feature at a rank; ERContainer creates and indexes these, and
 * AlignedFeature.getActiveAnnotations drops those no longer active.
 */
package com.mitaren.quantifere.entities;

import syvara.core.entities.views.PeptideView;

public class Annotation extends EREntity {
	private boolean active;
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * AlignedFeature.updateRanks sets this to the 1-based position among the feature's active
	 * annotations; rank keeps its own value.
	 */
	private int newRank;

	public int getNewRank() {
		return newRank;
	}

	public void setNewRank(int newRank) {
		this.newRank = newRank;
	}

	private int rank;

	private PeptideView peptide;

	private AlignedFeature alignedFeature;

	public Annotation(ERContainer erContainerRef, int rank, PeptideView peptide, AlignedFeature alignedFeature) {
		super(erContainerRef);
		this.rank = rank;
		// ERContainer.getAlignedFeatureItemsWherePeptideIsRank1 throws unless active holds exactly
		// when rank is 1.
		this.active = true;
		this.peptide = peptide;
		this.alignedFeature = alignedFeature;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public PeptideView getPeptide() {
		return peptide;
	}

	public void setPeptide(PeptideView peptide) {
		this.peptide = peptide;
	}

	public AlignedFeature getAlignedFeature() {
		return alignedFeature;
	}

	public void setAlignedFeature(AlignedFeature alignedFeature) {
		this.alignedFeature = alignedFeature;
	}
}
