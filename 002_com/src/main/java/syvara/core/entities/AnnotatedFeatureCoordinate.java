package syvara.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * An MS feature (or MS/MS scan) with its coordinates, intensities and peptide annotations. rt is in
 * seconds.
 */
public class AnnotatedFeatureCoordinate {
	public double mz;
	public double rt;
	public String sourceName;
	public double apexIntensity;
	public double normalizedIntensity;
	public double intensity;
	public SpectrumPeak[] spectrum;
	private int chargeState;
	/**
	 * getAnnotations hands out this list itself, so what callers add or remove through it changes
	 * this feature.
	 */
	private List<Ppid> annotations = new ArrayList<Ppid>();

	public int getChargeState() {
		return chargeState;
	}

	public void setChargeState(int chargeState) {
		this.chargeState = chargeState;
	}

	public List<Ppid> getAnnotations() {
		return annotations;
	}

	/**
	 * Adds the annotations to this feature; each gets this feature as its source, and annotationSource
	 * as the MS/MS scan it was read from (its rt and precursor m/z).
	 * 
	 * @param assignRanks whether the annotations are ranked 1 to n in list order; when false their
	 *            ranks stay as they are
	 */
	public void addParsedAnnotations(List<Ppid> ppids, AnnotatedFeatureCoordinate annotationSource,
			boolean assignRanks) {
		for (Ppid ppid : ppids) {
			// Each annotation is repointed at this feature; one added to two features keeps only
			// the last as its source.
			ppid.source = this;
			ppid.annotationSourceScanRt = annotationSource.rt;
			ppid.annotationSourcePrecursorMz = annotationSource.mz;
			if (assignRanks) {
				// Ranks continue after those already held: with two annotations present, the first
				// new one gets rank 3.
				ppid.rank = annotations.size() + 1;
			}
			annotations.add(ppid);
		}
	}

	/**
	 * A peptide identification (peptide sequence, proteins, modifications and search scores).
	 */
	public static class Ppid {
		public String peptideSequence;
		public double theoreticalMz;
		public List<Protein> proteins;
		public List<Modification> modifications;
		public List<Ms2SearchScore> ms2SearchScores;
		public List<Ms2SearchScore> ms2SearchStatisticalMeasures;
		private AnnotatedFeatureCoordinate source;
		private double annotationSourceScanRt;
		private int annotationSourceCharge;
		private double annotationSourcePrecursorMz;
		private String annotationSourceType;
		private String annotationSource;
		private double annotationCorrectedDeltaRt;
		/**
		 * -1 marks an annotation as not ranked; it stays so unless setRank or addParsedAnnotations
		 * assigns a rank.
		 */
		private int rank = -1;
		private double rankScore;

		public Ppid(String peptideSequence, double theoreticalMz, int charge, List<Protein> proteins,
				List<Modification> modifications, List<Ms2SearchScore> ms2SearchScores,
				List<Ms2SearchScore> ms2SearchStatisticalMeasures) {
			this.peptideSequence = peptideSequence;
			this.theoreticalMz = theoreticalMz;
			// The charge is kept as the charge of the annotation's source, apart from the
			// feature's own charge state.
			this.annotationSourceCharge = charge;
			this.proteins = proteins;
			this.modifications = modifications;
			this.ms2SearchScores = ms2SearchScores;
			this.ms2SearchStatisticalMeasures = ms2SearchStatisticalMeasures;
		}

		public AnnotatedFeatureCoordinate getSource() {
			return source;
		}

		public double getAnnotationSourceScanRt() {
			return annotationSourceScanRt;
		}

		public int getAnnotationSourceCharge() {
			return annotationSourceCharge;
		}

		public double getAnnotationSourcePrecursorMz() {
			return annotationSourcePrecursorMz;
		}

		public String getAnnotationSourceType() {
			return annotationSourceType;
		}

		public void setAnnotationSourceType(String annotationSourceType) {
			this.annotationSourceType = annotationSourceType;
		}

		public String getAnnotationSource() {
			return annotationSource;
		}

		public void setAnnotationSource(String annotationSource) {
			this.annotationSource = annotationSource;
		}

		public double getAnnotationCorrectedDeltaRt() {
			return annotationCorrectedDeltaRt;
		}

		public int getRank() {
			return rank;
		}

		public void setRank(int rank) {
			this.rank = rank;
		}

		public double getRankScore() {
			return rankScore;
		}

		public void setRankScore(double rankScore) {
			this.rankScore = rankScore;
		}

		public static class Modification {
			public Integer position;
			public Double value;
			public String description;
			public String ms2SearchType;
		}
	}

	/**
	 * A search score (or statistical measure) of an identification: its name (a CV accession), its
	 * value and its type (the CV name).
	 */
	public static class Ms2SearchScore {
		public String name;
		/**
		 * Kept as text, as read; nothing here parses it as a number.
		 */
		public String value;
		private String type;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
