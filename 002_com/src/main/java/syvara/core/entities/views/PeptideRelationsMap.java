package syvara.core.entities.views;

import com.mitaren.general.MathUtils;

import java.util.HashMap;

/**
 * One entry per peptide sequence of an identifications view, holding the aligned features of that
 * peptide, so that a feature can be compared with its siblings.
 */
public class PeptideRelationsMap extends HashMap<String, PeptideRelationsMapEntry> {

	private static final long serialVersionUID = 1L;

	private String quantificationMethod;

	/**
	 * @param quantificationMethod the quantification method whose expression data are correlated;
	 *            null for each feature's default
	 */
	public PeptideRelationsMap(IdentificationsView identificationsView, String quantificationMethod) {
		this.quantificationMethod = quantificationMethod;
		for (String sequence : identificationsView.getPeptideViewMap().keySet()) {
			// Every sequence gets an empty entry up front, so callers add features to
			// get(sequence).alignmentObjects.
			put(sequence, new PeptideRelationsMapEntry());
		}
	}

	private double[] getExpressionData(AlignedFeatureInterface feature) {
		return quantificationMethod == null ? feature.getExpressionData()
				: feature.getExpressionData(quantificationMethod);
	}

	/**
	 * @return {the best correlation with another feature of the same peptide (NaN where there is
	 *         none), that sibling (null where there is none)}
	 */
	public Object[] getBestCorrelationWithSibling(AlignedFeatureInterface feature, String peptideSequence) {
		Double best = Double.NaN;
		AlignedFeatureInterface bestSibling = null;
		// peptideSequence must be a key the map holds; any other gives null here and a
		// NullPointerException.
		for (AlignedFeatureInterface sibling : get(peptideSequence).alignmentObjects) {
			// Skips the feature itself by identity; an equal but distinct object is still
			// compared.
			if (sibling == feature) {
				continue;
			}
			double correlation = MathUtils.getCorrelation(getExpressionData(feature), getExpressionData(sibling), true);
			// The first sibling is always taken, and a NaN best yields to the next. A NaN
			// correlation never beats a number: NaN, 0.2, 0.5 end at 0.5.
			if (bestSibling == null || Double.isNaN(best) || correlation > best) {
				best = correlation;
				bestSibling = sibling;
			}
		}
		return new Object[] { best, bestSibling };
	}
}
