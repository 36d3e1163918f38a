package com.mitaren.quantifere.entities;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.views.PeptideView;
import syvara.core.entities.views.ProteinView;

/**
 * A cluster of aligned features associated with a protein. 
 */
public class Cluster {
	
	private ProteinView protein;
	private List<AlignedFeature> items = new ArrayList<AlignedFeature>();

	public Cluster(ProteinView protein) {
		this.protein = protein;
	}
	
	public void addItem(AlignedFeature item) {
		// No duplicate check is made.
		items.add(item);
	}

	/**
	 * @return the protein
	 */
	public ProteinView getProtein() {
		return protein;
	}

	/**
	 * @return the items
	 */
	public List<AlignedFeature> getItems() {
		return items;
	}
	
	/**
	 * Gets the peptides involved with this cluster.
	 * @param strict if true, an exception is thrown if there are ever more than 1 active (rank1) annotation for
	 * any aligned feature item found. If false, the first annotation is taken.
	 * @return the peptide of the first active annotation of each item
	 */
	public List<PeptideView> getPeptides(boolean strict) {
		List<PeptideView> peptides = new ArrayList<PeptideView>();
		for (AlignedFeature item: getItems()) {
			if (strict && item.getActiveAnnotations().size() > 1) {
				throw new RuntimeException("More than one active annotation still found for feature: " + item.getAlignmentId());
			}
			// Throws IndexOutOfBoundsException for an item with no active annotation, in either
			// mode. Peptides follow item order and are not deduplicated.
			peptides.add(item.getActiveAnnotations().get(0).getPeptide());
		}
		return peptides;
	}


}
