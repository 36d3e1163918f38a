package syvara.core.entities.views;

import java.util.ArrayList;
import java.util.List;

/**
 * The aligned features registered for one peptide sequence.
 */
public class PeptideRelationsMapEntry {

	/**
	 * Starts empty; with no other feature registered, the best sibling is NaN and null.
	 */
	public List<AlignedFeatureInterface> alignmentObjects = new ArrayList<AlignedFeatureInterface>();
}
