package syvara.core.entities;

/**
 * One peak of an MS/MS spectrum.
 */
public class SpectrumPeak {
	public double mz;
	public double intensity;

	/**
	 * Stores both values as given, with no check of range or sign.
	 */
	public SpectrumPeak(double mz, double intensity) {
		this.mz = mz;
		this.intensity = intensity;
	}
}
