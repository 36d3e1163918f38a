/*
 * Holds one protein hit of a peptide annotation: its accession, an optional sequence length, and
 * the places where the peptide sits in the protein sequence. Each place has a start, an end, a
 * type, and free-text substitution and detail fields, and ApmlInput fills them from the APML
 * protein entries.
 */
package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A protein hit of a peptide annotation, with the locations of the peptide in its sequence.
 */
public class Protein {
	private String accessionNum;
	public Integer sequenceLength;
	/**
	 * Starts empty so that readers can add locations directly; ApmlInput adds one per APML
	 * sequence location.
	 */
	public List<PeptideSequenceLocation> peptideSequenceLocations = new ArrayList<PeptideSequenceLocation>();

	public String getAccessionNum() {
		return accessionNum;
	}

	public void setAccessionNum(String accessionNum) {
		this.accessionNum = accessionNum;
	}

	public static class PeptideSequenceLocation {
		public Integer start;
		public Integer end;
		public String type;
		private String substitutions;
		private String otherDetails;

		public String getSubstitutions() {
			return substitutions;
		}

		public void setSubstitutions(String substitutions) {
			this.substitutions = substitutions;
		}

		public String getOtherDetails() {
			return otherDetails;
		}

		public void setOtherDetails(String otherDetails) {
			this.otherDetails = otherDetails;
		}
	}
}
