/*
 * Exercises the input side of syvara.io. It covers APML peak lists written by OutputUtils and read
 * back by SyvaRaInput, and mzML spectra joined with mzIdentML identifications. It also covers
 * zlib-compressed binary arrays built on the fly, the MPL text format, range filtering in
 * InputUtils, and the matching rules of SyvaRaInput.MatchTable between MS and MS/MS peak lists.
 * Files come from test/data/syvara, and changed copies go to temporary folders.
 */
package syvara.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.Deflater;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.core.entities.AnnotatedFeatureCoordinate.Ppid;

public class SyvaRaInputTest {

	/**
	 * Builds a feature with charge 2 and the given source, m/z, retention time and intensity.
	 * Every other field keeps its initial value.
	 */
	private static AnnotatedFeatureCoordinate feature(String source, double mz, double rt, double intensity) {
		AnnotatedFeatureCoordinate feature = new AnnotatedFeatureCoordinate();
		feature.sourceName = source;
		feature.mz = mz;
		feature.rt = rt;
		feature.intensity = intensity;
		feature.setChargeState(2);
		return feature;
	}

	@Test
	public void apmlPeakListsRoundTrip() throws Exception {
		String apml = File.createTempFile("peaks", ".apml").getPath();
		List<AnnotatedFeatureCoordinate> features = Arrays.asList(feature("run1", 445.12, 1230.5, 12000),
				feature("run2", 512.3, 1500, 1500), feature("run1", 600.25, 1800, 300));
		// Writes three features from two sources. The two run1 features, 12000 and 300, sum to the
		// 12300 checked after reading back.
		OutputUtils.writeOutApmlAsPeakLists(apml, features, "peak picking", "test");

		SyvaRaInput input = new SyvaRaInput(null);
		// The format is given as apml here and as APML below, so the format name is matched
		// without regard to case.
		List<AnnotatedFeatureCoordinate> read = input.parsePeaksFile(apml, "apml");
		assertEquals(3, read.size());
		assertTrue(input.unmarshalledMsPeaks != null);
		double intensityRun1 = 0;
		for (AnnotatedFeatureCoordinate feature : read) {
			assertEquals(2, feature.getChargeState());
			if (feature.sourceName.equals("run1")) {
				intensityRun1 += feature.intensity;
			}
		}
		assertEquals(12300, intensityRun1, 0.01);
		// a troubleshooter chooses the features kept
		assertEquals(1, new SyvaRaInput(f -> f.mz > 550).parsePeaksFile(apml, "APML").size());
	}

	@Test
	public void mzMLAndMzIdentMLAnnotatedPeaks() throws Exception {
		List<AnnotatedFeatureCoordinate> read = new SyvaRaInput(null).parseAnnotatedPeaksFile(
				"test/data/syvara/ids.mzid", "MZID", "test/data/syvara/spectra.mzML", null);
		assertEquals(2, read.size());
		// The order of the result is not relied on: the earlier retention time picks the first
		// feature.
		AnnotatedFeatureCoordinate first = read.get(0).rt < read.get(1).rt ? read.get(0) : read.get(1);
		AnnotatedFeatureCoordinate second = first == read.get(0) ? read.get(1) : read.get(0);
		assertEquals(600.0, first.rt, 0.001);
		assertEquals(720.0, second.rt, 0.001); // 12 minutes
		assertEquals(582.31896, first.mz, 0.00001);
		assertEquals(2, second.getChargeState()); // "2.0"

		Ppid substituted = first.getAnnotations().get(0);
		assertEquals("LVDELTEFAK", substituted.peptideSequence);
		assertEquals("P02769", substituted.proteins.get(0).getAccessionNum());
		assertEquals(Integer.valueOf(66), substituted.proteins.get(0).peptideSequenceLocations.get(0).start);
		// The identified sequence LVDELTEFAK has D at position 3 where the protein has N, and the
		// substitution string records that change.
		assertEquals("N}D(3);", substituted.proteins.get(0).peptideSequenceLocations.get(0).getSubstitutions());
		// The score's name field holds the CV accession rather than its label.
		assertEquals("MS:1001330", substituted.ms2SearchScores.get(0).name);
		// Each annotation points back to the feature that holds it.
		assertEquals(first, substituted.getSource());

		Ppid modified = second.getAnnotations().get(0);
		assertEquals(Integer.valueOf(3), modified.modifications.get(0).position);
		assertEquals(15.994915, modified.modifications.get(0).value, 1e-6);
		assertEquals("Oxidation;", modified.modifications.get(0).description);
		assertEquals("TestSearch", modified.modifications.get(0).ms2SearchType);

		// the annotations are written back to APML and read again
		String apml = File.createTempFile("annotated", ".apml").getPath();
		// Writes the annotated features to APML and reads them back without a spectrum file.
		// containsAll is used because the order after this round trip is not relied on.
		OutputUtils.writeOutApmlAsPeakLists(apml, read, "identification", "test");
		List<AnnotatedFeatureCoordinate> again = new SyvaRaInput(null).parseAnnotatedPeaksFile(apml, "APML", null, null);
		List<String> sequences = new ArrayList<String>();
		for (AnnotatedFeatureCoordinate feature : again) {
			sequences.add(feature.getAnnotations().get(0).peptideSequence);
		}
		assertTrue(sequences.containsAll(Arrays.asList("LVDELTEFAK", "TVMENFVAFVDK")));
	}

	/**
	 * Builds a binaryDataArray element holding two doubles. The 16 little-endian bytes are
	 * compressed by Deflater, Base64-encoded, and wrapped with CV params for 64-bit float, zlib
	 * compression and the given array name. A single deflate call after finish fits the compressed
	 * form of 16 bytes into the 64-byte buffer, and only the returned length is encoded.
	 */
	private static String zlibArray(String name, double first, double second) {
		ByteBuffer values = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putDouble(first).putDouble(second);
		Deflater deflater = new Deflater();
		deflater.setInput(values.array());
		deflater.finish();
		byte[] compressed = new byte[64];
		int length = deflater.deflate(compressed);
		return "<binaryDataArray encodedLength=\"0\"><cvParam cvRef=\"MS\" accession=\"MS:1000523\" name=\"64-bit float\"/>"
				+ "<cvParam cvRef=\"MS\" accession=\"MS:1000574\" name=\"zlib compression\"/><cvParam cvRef=\"MS\" accession=\"\" name=\""
				+ name + "\"/><binary>" + Base64.getEncoder().encodeToString(Arrays.copyOf(compressed, length)) + "</binary></binaryDataArray>";
	}

	@Test
	public void zlibCompressedPeaksWithoutAdditionalSearchParams() throws Exception {
		File folder = Files.createTempDirectory("mzml").toFile();
		// Two arrays are inserted after the precursor list: m/z 100.5 and 200.25, with intensities
		// 10 and 20.
		String arrays = "<binaryDataArrayList count=\"2\">" + zlibArray("m/z array", 100.5, 200.25)
				+ zlibArray("intensity array", 10, 20) + "</binaryDataArrayList>";
		// The default array length is raised from 0 to 2 to match the inserted arrays. The
		// mzIdentML copy that follows removes AdditionalSearchParams with a pattern that, lacking
		// DOTALL, matches only when the element sits on one line.
		Files.writeString(new File(folder, "spectra.mzML").toPath(), Files.readString(Path.of("test/data/syvara/spectra.mzML"))
				.replace("defaultArrayLength=\"0\"", "defaultArrayLength=\"2\"").replace("</precursorList>", "</precursorList>" + arrays));
		// the additional search params are optional in mzIdentML
		Files.writeString(new File(folder, "ids.mzid").toPath(), Files.readString(Path.of("test/data/syvara/ids.mzid"))
				.replaceAll("<AdditionalSearchParams>.*</AdditionalSearchParams>", ""));
		List<AnnotatedFeatureCoordinate> read = new MzMLInput(null, null).parseAsAnnotatedPeaks(folder + "/spectra.mzML",
				folder + "/ids.mzid", false, null, true, true);
		assertEquals(2, read.size());
		// spectrum[1] is the second decoded point, 200.25 with intensity 20, which shows the
		// arrays were inflated and read as little-endian doubles.
		assertEquals(200.25, read.get(0).spectrum[1].mz, 0);
		assertEquals(20, read.get(0).spectrum[1].intensity, 0);
	}

	@Test
	public void mplPeaksAndUnknownFormat() throws Exception {
		// The second MPL record comes from run2.mzML with rt 1232, apex intensity 4000 and
		// intensity 9000, so apex and total intensity are read as separate values.
		List<AnnotatedFeatureCoordinate> read = new SyvaRaInput(null).parsePeaksFile("test/data/syvara/peaks.mpl", "MPL");
		assertEquals(3, read.size());
		assertEquals("run2.mzML", read.get(1).sourceName);
		assertEquals(1232.0, read.get(1).rt, 0.001);
		assertEquals(4000, read.get(1).apexIntensity, 0.001);
		assertEquals(9000, read.get(1).intensity, 0.001);
		try {
			// A format the reader does not handle, here CSV, raises a RuntimeException instead of
			// returning a list.
			new SyvaRaInput(null).parsePeaksFile("test/data/syvara/peaks.mpl", "CSV");
			fail("an unknown format is refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("not yet supported"));
		}
	}

	@Test
	public void inclusiveIndicesKeepARange() {
		List<AnnotatedFeatureCoordinate> result = new ArrayList<AnnotatedFeatureCoordinate>();
		for (int i = 0; i < 5; i++) {
			// Five features are offered with the inclusive bounds 0 and 2, and three of them are
			// kept.
			InputUtils.addFeatureToResult(result, feature("run1", i, i, i), new int[] { 0, 2 });
		}
		assertEquals(3, result.size());
	}

	@Test
	public void matchTableBranches() {
		// MS sources are runA_ms, runB and other, and MS/MS sources are runA_msms and xB.
		List<AnnotatedFeatureCoordinate> ms = Arrays.asList(feature("runA_ms", 1, 1, 1), feature("runB", 1, 1, 1),
				feature("other", 1, 1, 1));
		List<AnnotatedFeatureCoordinate> msms = Arrays.asList(feature("runA_msms", 1, 1, 1), feature("xB", 1, 1, 1));

		// same source: names that contain each other
		SyvaRaInput.MatchTable sameSource = new SyvaRaInput.MatchTable(ms, msms, null, true);
		// With same-source matching only runA_ms survives, because runA_msms contains it. Neither
		// of runB and xB contains the other, and other matches nothing.
		assertEquals(1, sameSource.getFilteredMsPeakLists().size());
		assertEquals("runA_ms", sameSource.getFilteredMsPeakLists().get(0).sourceName);

		// naming convention: the same code in both names
		SyvaRaInput.MatchTable byCode = new SyvaRaInput.MatchTable(ms.subList(0, 2), msms, "A,B", false);
		assertEquals(2, byCode.getFilteredMsPeakLists().size());
		assertEquals(2, byCode.getFilteredAnnotatedPeakList().size());
		try {
			// other contains neither A nor B, so the full MS list is refused.
			new SyvaRaInput.MatchTable(ms, msms, "A,B", false);
			fail("a name without any code is refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("Naming convention codes not found"));
		}
		try {
			// Same-source matching and naming codes requested together are refused.
			new SyvaRaInput.MatchTable(ms, msms, "A", true);
			fail("both options at once are refused");
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Invalid options"));
		}
		// no restriction: everything is matchable
		assertEquals(3, new SyvaRaInput.MatchTable(ms, msms, "", false).getFilteredMsPeakLists().size());
		// A null code string, unlike the empty one above, stores no codes, so the getter returns
		// null.
		assertNull(new SyvaRaInput.MatchTable(ms, msms, null, false).getNamingConventionCodesForMatching());
	}
}
