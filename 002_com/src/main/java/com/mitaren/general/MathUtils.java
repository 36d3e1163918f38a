package com.mitaren.general;

import java.util.List;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.apache.commons.math3.util.ArithmeticUtils;

public class MathUtils {

	public static final int STDEV_POPULATION = 2;
	public static final int STDEV_SAMPLE = 3;

	/**
	 * Return geometric mean for set of input values.
	 * Handle positive (or >=0) values for given input set of values
	 * 
	 * @param vals
	 */
	public static double getGeometricMean(double[] vals) {

		// found minimal value? if yes add to value set to get rid of zero
		double extraVal = 0.0;
		// Shifts all values so the smallest becomes 1, because the geometric mean needs positive
		// inputs. Example: {0,3} shifts to {1,4}, whose mean is 2, so the result is 1.
		double min = MathUtils.getMin(vals);
		if (min <= 0.0) {
			extraVal = (min * -1) + 1.0;
		}

		// loop over data/add
		SummaryStatistics dss = new SummaryStatistics();
		for (int i = 0; i < vals.length; i++) {
			dss.addValue(vals[i] + extraVal);
		}

		// get geometric mean
		double gMean = dss.getGeometricMean();

		// The shift is taken away afterwards, so the result only approximates the geometric mean
		// of the original values.
		return gMean - extraVal;
	}

	public static double getMin(double[] vals) {
		// On an empty input getMin returns Double.MAX_VALUE and getMax returns -Double.MAX_VALUE.
		double min = Double.MAX_VALUE;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] < min)
				min = vals[i];
		}
		return min;
	}

	public static double getMax(double[] vals) {
		double max = -Double.MAX_VALUE;
		for (int i = 0; i < vals.length; i++) {
			if (vals[i] > max)
				max = vals[i];
		}
		return max;
	}

	public static double getMin(List<Double> vals) {
		double min = Double.MAX_VALUE;
		for (double d : vals) {
			if (d < min)
				min = d;
		}
		return min;
	}

	public static double getMax(List<Double> vals) {
		double max = -Double.MAX_VALUE;
		for (double d : vals) {
			if (d > max)
				max = d;
		}
		return max;
	}

	public static double getAvg(double[] vals) {
		// On an empty input this returns NaN (0/0).
		return sum(vals) / vals.length;
	}

	public static double getAvg(List<Double> vals) {
		return sum(vals) / vals.size();
	}

	public static double[] sum(double[] input1, double[] input2) {
		// The output takes the length of input1; a shorter input2 throws an index exception.
		double[] output = new double[input1.length];
		for(int i=0;i<input1.length;i++) {
			output[i] = input1[i] + input2[i];
		}
		return output;
	}
	
	public static double sum(double[] input) {
		double out = 0;
		
		for(int i=0;i<input.length;i++)
			out+= input[i];
		
		return out;
	}
	
	
	
	public static double sum(List<Double> vals) {
		double out = 0;
		
		for (double d : vals) {
			out += d;
		}
		
		return out;
	}

	public static long getCombination(int n, int k) {
		return ArithmeticUtils.binomialCoefficient(n, k);
	}

	/**
	 * Return scaled and transformed data based for chemometrics.
	 * 
	 * @param inputData
	 * @param hasMeanCentered if false just scaled without shifting to zero mean.
	 */
	public static double[] autoscale(double[] inputData, boolean hasMeanCentered, int stdevType) {
		// compute mean
		SummaryStatistics dss = new SummaryStatistics();
		for (int i = 0; i < inputData.length; i++) {
			dss.addValue(inputData[i]);
		}

		// A zero standard deviation, as with constant input, makes the scaled values NaN or
		// infinite.
		double stdDev = getStandardDeviation(inputData, stdevType);
		double mean = dss.getMean();

		double[] scaledData = new double[inputData.length];
		for (int i = 0; i < inputData.length; i++) {
			if (hasMeanCentered) {
				// (Ai – Mean) / Std Dev
				scaledData[i] = (inputData[i] - mean) / stdDev;
			} else {
				scaledData[i] = (inputData[i]) / stdDev;
			}
		}

		return scaledData;
	}

	public static double getStandardDeviation(double[] inputData, int type) {
		SummaryStatistics dss = new SummaryStatistics();
		for (int i = 0; i < inputData.length; i++) {
			dss.addValue(inputData[i]);
		}
		
		// Any type other than STDEV_POPULATION gives the sample standard deviation.
		if(type == STDEV_POPULATION) {
			return Math.sqrt(dss.getPopulationVariance());
		}else {
			return dss.getStandardDeviation();
		}
	}

	
	/**
	 * Return correlation.
	 * 
	 * @param data1
	 * @param data2
	 * @param allowNegative if false negative correlation is returned as 0
	 * @return correlation coefficient
	 */
	public static double getCorrelation(double[] data1, double[] data2, boolean allowNegative) {

		// check data
		if (data1.length != data2.length) {
			throw new RuntimeException(
					"Inconsistent data. Both sets should be of same size.");
		}

		// get mean of each vector
		double totalCoeff = 0;
		double mean1 = getAvg(data1);
		double mean2 = getAvg(data2);
		
		double std1 = getStandardDeviation(data1, STDEV_SAMPLE);
		double std2 = getStandardDeviation(data2, STDEV_SAMPLE);

		// calc coeff
		for (int i = 0; i < data1.length; i++) {
			// Pearson correlation: the sum of the products of z-scores, divided by n-1. It is NaN
			// when either series is constant.
			totalCoeff += ((data1[i]-mean1)/std1) * ((data2[i]-mean2)/std2);
		}

		// get avg coeff
		double corr = totalCoeff / (data1.length - 1);
		
		// limit negative correlation?
		if(corr < 0 && !allowNegative) {
			corr = 0d;
		}
		
		return corr;
	}

	public static double getStandardScore(double val, CustomDescriptiveStatistics stats) {
		return (val - stats.getMean()) / stats.getStandardDeviation(); 
	}

	/**
	 * Parse double in that if trimmed input is null or empty it returns 0.
	 */
	public static double parseOptionalDouble(String val) {
		if (val == null || val.trim().length() == 0) {
			return 0d;
		} else {
			return Double.parseDouble(val.trim());
		}
	}
	
}
