/*
 * Converts between m/z, neutral mass and singly protonated mass (MH+) using one fixed proton mass.
 */
package com.mitaren.general;

public class MzUtils {
	public static final double PROTON_MASS = 1.007276466812;

	/**
	 * Return m/z for given singly protonated mass (MH+) and charge(s).
	 */
	public static double[] getMzValues(double mhpMass, int[] charges) {
		double[] mzVals = new double[charges.length];

		for (int i = 0; i < charges.length; i++) {
			int charge = charges[i];
			// Adds charge-1 protons to MH+ and divides by the charge. For example, MH+ 1001.0 at
			// charge 2 gives (1001.0 + 1.0073) / 2 ≈ 501.0036.
			mzVals[i] = (mhpMass + (charge * PROTON_MASS) - PROTON_MASS)
					/ charge;
		}

		return mzVals;
	}
	
	public static double convertMzToNewChargeState(double mz, int chargeSingle, int chargeTarget) {
		// Goes through MH+, so the mass stays the same while only the charge changes.
		return MzUtils.getMzValues(MzUtils.getMhp(mz, chargeSingle), new int[] { chargeTarget })[0];
	}

	public static double getMhp(double mz, int charge) {
		return getMass(mz, charge) + PROTON_MASS;
	}
	
	public static double getMass(double mz, int charge) {
		return (mz * charge) - (charge * PROTON_MASS);
	}
}
