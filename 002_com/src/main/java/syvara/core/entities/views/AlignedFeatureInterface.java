package syvara.core.entities.views;

/**
 * A quantified aligned feature: its expression data per quantification method.
 */
public interface AlignedFeatureInterface {

	double[] getExpressionData(String quantificationMethod);

	/**
	 * The feature's default data; PeptideRelationsMap uses it when no method is named.
	 */
	double[] getExpressionData();

	int getAlignmentId();

	int getChargeState();
}
