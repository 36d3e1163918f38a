/*
 * Picks a parser by format name, ignoring case, and reads either plain MS peak files (APML or MPL)
 * or annotated MS/MS files (APML or MZID) into lists of AnnotatedFeatureCoordinate. MatchTable
 * then works out which source names in a peak list and in an annotated list have a counterpart in
 * the other list, and filters both lists down to those sources.
 */
package syvara.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.tool.Troubleshooter;

public class SyvaRaInput {

	private Troubleshooter troubleshooter;
	/**
	 * Holds the parsed document object from the most recent parsePeaksFile call. Each call
	 * replaces it, and parseAnnotatedPeaksFile never sets it.
	 */
	public Object unmarshalledMsPeaks;

	// parsing ms/ms data
	private boolean readAsFileSets = false;

	public SyvaRaInput(Troubleshooter troubleshooter) {
		this.troubleshooter = troubleshooter;
	}

	/**
	 * This flag is read only by the MZID branch of parseAnnotatedPeaksFile.
	 */
	public void setReadAsFileSets(boolean readAsFileSets) {
		this.readAsFileSets = readAsFileSets;
	}

	/**
	 * Any format other than APML or MPL throws a RuntimeException before anything is read.
	 */
	public List<AnnotatedFeatureCoordinate> parsePeaksFile(String filePath, String inputFormatMs) throws JAXBException,
		IOException {
		if ("APML".equalsIgnoreCase(inputFormatMs)) {
			ApmlInput apmlInput = new ApmlInput(troubleshooter, null);
			List<AnnotatedFeatureCoordinate> peaksFile = apmlInput.parseAsSimplePeaks(filePath);

			// save our file contents in our tree so we can see it later...
			this.unmarshalledMsPeaks = apmlInput.getUnmarshalledMsPeaks();
			return peaksFile;
		}
		else if ("MPL".equalsIgnoreCase(inputFormatMs)) {
			MPLInput mplInput = new MPLInput(troubleshooter);
			List<AnnotatedFeatureCoordinate> features = mplInput.parseAsSimplePeaks(filePath);
			this.unmarshalledMsPeaks = mplInput.getUnmarshalledMsPeaks();
			return features;
		}
		else {
			throw new RuntimeException("Input file format [" + inputFormatMs + "] not yet supported");
		}
	}

	/**
	 * dataPath is passed to both parsers. namingConventionCodes and readAsFileSets are used only
	 * for MZID.
	 */
	public List<AnnotatedFeatureCoordinate> parseAnnotatedPeaksFile(String fileLocation, String inputFormatMsMs,
		String namingConventionCodes, int[] dataPath) throws Exception {

		if ("APML".equalsIgnoreCase(inputFormatMsMs)) {
			ApmlInput apmlInput = new ApmlInput(troubleshooter, null);
			return apmlInput.parseAsAnnotatedPeaks(fileLocation, dataPath);
		}
		else if ("MZID".equalsIgnoreCase(inputFormatMsMs)) {
			MzMLInput mzMLInput = new MzMLInput(troubleshooter, null);
			return mzMLInput.parseAsAnnotatedPeaks(namingConventionCodes, fileLocation, readAsFileSets, dataPath, true,
				false);
		}
		else {
			throw new RuntimeException("Input file format [" + inputFormatMsMs + "] not supported");
		}
	}

	/**
	 * Runs in one of three modes. In the unrestricted mode (no codes and matchOnSameSourceOnly
	 * false) every source is kept. In the same-source mode, names are paired by substring
	 * containment. In the naming-convention mode, names are paired by containment or by sharing
	 * the same code. The matchable sources are computed once, in the constructor.
	 */
	public static class MatchTable {

		private List<AnnotatedFeatureCoordinate> msPeakLists;
		private List<AnnotatedFeatureCoordinate> annotatedPeakList;
		private String[] namingConventionCodesForMatching = null;
		private boolean matchOnSameSourceOnly;

		private Map<String, Boolean> matchableCache = new HashMap<>();
		private List<String> listOfMatchableMsSources;
		private List<String> listOfMatchableMsMsSources;

		public MatchTable(List<AnnotatedFeatureCoordinate> msPeakLists,
			List<AnnotatedFeatureCoordinate> annotatedPeakList, String namingConventionCodes,
			boolean matchOnSameSourceOnly) {

			// store references to our parsed files
			this.msPeakLists = msPeakLists;
			this.annotatedPeakList = annotatedPeakList;

			// handle naming conventions for better matches
			if ((namingConventionCodes != null) && (namingConventionCodes.length() > 0)) {
				// "A,B" yields two codes. A null or empty string leaves the field null, which
				// turns naming-convention matching off.
				namingConventionCodesForMatching = namingConventionCodes.split(",");
			}

			// handle use of same source options
			this.matchOnSameSourceOnly = matchOnSameSourceOnly;
			// The same-source and naming-convention modes exclude each other, so asking for both
			// throws a RuntimeException.
			if (this.matchOnSameSourceOnly && (namingConventionCodesForMatching != null)) {
				throw new RuntimeException(
					"Invalid options: either match on same source only OR match according to naming convention");
			}

			// get the list of possible sources in both lists that can be matched
			List<String> msSources = InputUtils.getSources(this.msPeakLists);
			List<String> ms2Sources = InputUtils.getSources(this.annotatedPeakList);
			// Matching is computed in both directions, because either list may contain sources
			// that have no counterpart in the other.
			listOfMatchableMsSources = getListOfMatchableSources(msSources, ms2Sources);
			listOfMatchableMsMsSources = getListOfMatchableSources(ms2Sources, msSources);
		}

		private List<String> getListOfMatchableSources(List<String> sources, List<String> otherSources) {
			List<String> result = new ArrayList<String>();
			if (!this.matchOnSameSourceOnly && (this.namingConventionCodesForMatching == null)) {
				// In the unrestricted mode the input list itself is returned, not a copy.
				result = sources;
			}
			else {
				for (String extractionFileInList: sources) {
					if (hasCouple(otherSources, extractionFileInList)) {
						result.add(extractionFileInList);
					}
				}
			}
			return result;
		}

		/**
		 * Returns true as soon as any name in the list is the same source as extractionFile, or,
		 * when codes are set, shares its naming-convention code. Containment is checked first, so
		 * it counts in the naming-convention mode too.
		 */
		public boolean hasCouple(List<String> fileNamesList, String extractionFile) {
			boolean success = false;

			for (int i = 0; i < fileNamesList.size(); i++) {
				String extractionFile2 = fileNamesList.get(i);
				if (isSameSource(extractionFile, extractionFile2)) {
					success = true;
					break;
				}
				// if we have coded names - the naming code decides whether the sources match
				else if ((getNamingConventionCodesForMatching() != null)
					&& isMatchableAccordingToNamingConvention(extractionFile2, extractionFile)) {
					success = true;
					break;
				}
			}
			return success;
		}

		public String[] getNamingConventionCodesForMatching() {
			return namingConventionCodesForMatching;
		}

		public boolean getMatchOnSameSourceOnly() {
			return matchOnSameSourceOnly;
		}

		public List<AnnotatedFeatureCoordinate> getFilteredMsPeakLists() {
			// Filtering relies on the source lists computed in the constructor. Peaks whose source
			// has no counterpart are dropped.
			if (!this.matchOnSameSourceOnly && (this.namingConventionCodesForMatching == null)) {
				return msPeakLists;
			}
			else {
				List<AnnotatedFeatureCoordinate> filteredPeaks = new ArrayList<>();
				for (AnnotatedFeatureCoordinate peak: msPeakLists) {
					if (listOfMatchableMsSources.contains(peak.sourceName)) {
						filteredPeaks.add(peak);
					}
				}
				return filteredPeaks;
			}
		}

		public List<AnnotatedFeatureCoordinate> getFilteredAnnotatedPeakList() {
			if (!this.matchOnSameSourceOnly && (this.namingConventionCodesForMatching == null)) {
				return annotatedPeakList;
			}
			else {
				List<AnnotatedFeatureCoordinate> filteredPeaks = new ArrayList<>();
				for (AnnotatedFeatureCoordinate peak: annotatedPeakList) {
					if (listOfMatchableMsMsSources.contains(peak.sourceName)) {
						filteredPeaks.add(peak);
					}
				}
				return filteredPeaks;
			}
		}

		public boolean isSameSource(String filePath1, String filePath2) {
			// Two names count as the same source when either contains the other as a substring.
			// For example, "run1" and "/data/run1" match in both argument orders.
			if (!filePath1.contains(filePath2) && !filePath2.contains(filePath1)) {
				return false;
			}
			return true;
		}

		/**
		 * Each name is mapped to the index of the code it contains, and the two names match when
		 * their indexes are equal. With codes "A,B", "x_A" and "y_A" both map to 0 and match,
		 * while "x_A" and "y_B" do not. A name containing no code throws. Results are cached per
		 * ordered pair of names.
		 */
		public boolean isMatchableAccordingToNamingConvention(String filePath1, String filePath2) {
			String key = filePath1 + "," + filePath2;

			Boolean cachedResult = this.matchableCache.get(key);
			if (cachedResult == null) {
				int position1 = -1;
				int position2 = -1;
				// Later codes overwrite earlier ones, so a name containing several codes takes the
				// highest matching index.
				for (int i = 0; i < namingConventionCodesForMatching.length; i++) {
					String code = namingConventionCodesForMatching[i];
					if (filePath1.contains(code)) {
						position1 = i;
					}
					if (filePath2.contains(code)) {
						position2 = i;
					}
				}
				if ((position1 == -1) || (position2 == -1)) {
					throw new RuntimeException("Naming convention codes not found in names " + filePath1 + " OR "
						+ filePath2);
				}
				boolean isMatchable = false;
				if (position1 == position2) {
					isMatchable = true;
				}
				cachedResult = Boolean.valueOf(isMatchable);
				this.matchableCache.put(key, cachedResult);
			}
			return cachedResult.booleanValue();
		}
	}
}
