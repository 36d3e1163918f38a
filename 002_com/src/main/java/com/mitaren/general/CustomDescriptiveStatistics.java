package com.mitaren.general;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Descriptive statistics (mean, standard deviation, max...) over a set of values.
 */
public class CustomDescriptiveStatistics extends DescriptiveStatistics {

	/**
	 * DescriptiveStatistics is Serializable, so the subclass fixes its own version id.
	 */
	private static final long serialVersionUID = 1L;
}
