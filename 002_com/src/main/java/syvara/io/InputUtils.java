package syvara.io;

import java.util.ArrayList;
import java.util.List;

import syvara.core.entities.AnnotatedFeatureCoordinate;

public class InputUtils {

	/**
	 * @return the distinct source names of the features, in first-seen order
	 */
	public static List<String> getSources(List<AnnotatedFeatureCoordinate> features) {
		List<String> sources = new ArrayList<String>();
		for (AnnotatedFeatureCoordinate feature : features) {
			// List lookup keeps first-seen order; features without a source add a single null
			// entry.
			if (!sources.contains(feature.sourceName)) {
				sources.add(feature.sourceName);
			}
		}
		return sources;
	}

	/**
	 * Adds the feature to the result.
	 * 
	 * @param inclusiveIndices null to add every feature; else {first, last}, the inclusive range of
	 *            result indices a feature may take: the feature is added only while the result holds
	 *            from first to last features, so {0, 9} keeps the first ten
	 */
	public static void addFeatureToResult(List<AnnotatedFeatureCoordinate> result,
			AnnotatedFeatureCoordinate feature, int[] inclusiveIndices) {
		// The size is taken before adding, so {0, 9} admits sizes 0 to 9: ten features.
		if (inclusiveIndices == null
				|| (result.size() >= inclusiveIndices[0] && result.size() <= inclusiveIndices[1])) {
			result.add(feature);
		}
	}
}
