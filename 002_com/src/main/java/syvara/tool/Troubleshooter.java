package syvara.tool;

import syvara.core.entities.AnnotatedFeatureCoordinate;

/**
 * Chooses which parsed features the readers keep; callers hand one in, or null to keep all.
 */
public interface Troubleshooter {

	/**
	 * True keeps the feature; a dropped feature takes no index in the result.
	 */
	boolean select(AnnotatedFeatureCoordinate feature);
}
