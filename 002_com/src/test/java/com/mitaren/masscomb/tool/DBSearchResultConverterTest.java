/*
 * Runs the DBSEARCHCONVERT action of MassCombMain end to end on X!Tandem and pepXML result files
 * and checks the mzIdentML it writes. The output is checked either by reading it back through
 * MzMLInput together with a spectrum file or by unmarshalling it with JAXB. Each test writes into
 * a fresh temporary directory. The file-set test zips two copies of one input and expects one
 * converted file for each member of the output zip.
 */
package com.mitaren.masscomb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitaren.general.FileSet;
import com.mitaren.general.ZipWriter;
import com.mitaren.jaxb.JaxbUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import syvara.core.entities.AnnotatedFeatureCoordinate;
import syvara.io.MzMLInput;
import syvara.parsers.mzidentml.jaxb.MzIdentMLType;
import syvara.parsers.mzidentml.jaxb.ObjectFactory;

public class DBSearchResultConverterTest {

	/**
	 * Builds the command line that every conversion shares, with fragmentation output switched
	 * off, and appends any extra option pairs after it. A test can then add a flag such as
	 * -isMs2SpectrumIdStartingAtZero without repeating the rest.
	 */
	private static void convert(String format, String input, String output, String fileGrouping, String... more) throws Exception {
		String[] args = { "-action", "DBSEARCHCONVERT", "-inputFile", input, "-outputFile", output, "-fileGrouping",
				fileGrouping, "-searchResultsFormat", format, "-outputMsMsFragmentationData", "false" };
		List<String> all = new java.util.ArrayList<String>(Arrays.asList(args));
		all.addAll(Arrays.asList(more));
		MassCombMain.main(all.toArray(new String[0]));
	}

	@Test
	public void xTandemToMzIdentML() throws Exception {
		String mzid = Files.createTempDirectory("convert") + "/xtandem.mzid";
		convert("xtandem", "test/data/dbsearch/xtandem.t.xml", mzid, "single");

		// Reading the mzIdentML back together with spectra.mzML gives features that carry
		// retention times, which the loop uses to tell the two identifications apart.
		List<AnnotatedFeatureCoordinate> features = new MzMLInput(null, null).parseAsAnnotatedPeaks(
				"test/data/syvara/spectra.mzML", mzid, false, null, true, false);
		assertEquals(2, features.size());
		for (AnnotatedFeatureCoordinate feature : features) {
			AnnotatedFeatureCoordinate.Ppid ppid = feature.getAnnotations().get(0);
			if (feature.rt == 600.0) { // index=0, X!Tandem's spectrum 1
				assertEquals("LVNELTEFAK", ppid.peptideSequence);
				assertEquals(582.319, ppid.theoreticalMz, 0.001);
				assertEquals("X!Tandem:expect", ppid.ms2SearchScores.get(0).getType());
				// Scores are compared as strings, so the text written for the expect value must
				// keep exactly this form.
				assertEquals("1.3e-09", ppid.ms2SearchScores.get(0).value);
				assertEquals("49.5", ppid.ms2SearchScores.get(1).value);
				assertEquals("sp|P02769|ALBU_BOVIN", ppid.proteins.get(0).getAccessionNum());
				assertEquals(Integer.valueOf(66), ppid.proteins.get(0).peptideSequenceLocations.get(0).start);
			} else {
				assertEquals("TVMENFVAFVDK", ppid.peptideSequence);
				// Position 3 counts from 1 inside the peptide: in TVMENFVAFVDK the third residue
				// is the M.
				assertEquals(Integer.valueOf(3), ppid.modifications.get(0).position);
				assertEquals(15.99492, ppid.modifications.get(0).value, 1e-5);
				assertEquals("X!Tandem", ppid.modifications.get(0).ms2SearchType);
			}
		}
		// spectrum ids counted from 1, as X!Tandem does
		convert("xtandem", "test/data/dbsearch/xtandem.t.xml", mzid, "single", "-isMs2SpectrumIdStartingAtZero", "false");
		// The same input is converted again into the same file, this time with ids counted from 1.
		// The second result comes from X!Tandem spectrum 2, so it reads index=2 rather than the
		// index=1 that a zero-based count would give.
		assertEquals("index=2", read(mzid).getDataCollection().getAnalysisData().getSpectrumIdentificationList().get(0)
				.getSpectrumIdentificationResult().get(1).getSpectrumID());
	}

	/**
	 * Unmarshals a written mzIdentML file into the generated JAXB classes, so tests can walk its
	 * elements directly.
	 */
	private static MzIdentMLType read(String mzid) throws Exception {
		return (MzIdentMLType) JaxbUtils.getNewUnmarshaller(MzIdentMLType.class, new ObjectFactory()).unmarshal(new File(mzid));
	}

	@Test
	public void proteomeDiscovererPepXmlToMzIdentML() throws Exception {
		String mzid = Files.createTempDirectory("convert") + "/pd.mzid";
		convert("proteomediscoverer_pepxml", "test/data/dbsearch/results.pep.xml", mzid, "single");
		MzIdentMLType mzIdentML = read(mzid);
		assertEquals("LVNELTEFAK", mzIdentML.getSequenceCollection().getPeptide().get(0).getPeptideSequence());
		// The pepXML sample must yield exactly one spectrum result.
		assertEquals(1, mzIdentML.getDataCollection().getAnalysisData().getSpectrumIdentificationList().get(0)
				.getSpectrumIdentificationResult().size());

		// metadata with elements inside is removed whole
		String nested = new File(mzid).getParent() + "/nested.pep.xml";
		// Inserts a parameter element inside the search_summary text and converts the changed
		// copy. The peptide is still read, which shows that this nesting does not stop the
		// conversion.
		Files.writeString(Path.of(nested), Files.readString(Path.of("test/data/dbsearch/results.pep.xml"))
				.replace("not XML</search_summary>", "not XML<parameter name=\"a\" value=\"b\"/></search_summary>"));
		convert("proteomediscoverer_pepxml", nested, nested + ".mzid", "single");
		assertEquals("LVNELTEFAK", read(nested + ".mzid").getSequenceCollection().getPeptide().get(0).getPeptideSequence());
	}

	@Test
	public void fileSetOfXTandemResults() throws Exception {
		File folder = Files.createTempDirectory("convert").toFile();
		File first = new File(folder, "runA.xml");
		File second = new File(folder, "runB.xml");
		Files.copy(new File("test/data/dbsearch/xtandem.t.xml").toPath(), first.toPath());
		Files.copy(first.toPath(), second.toPath());
		ZipWriter.zip(Arrays.asList(first.getPath(), second.getPath()), folder + "/in.zip", true);
		convert("xtandem", folder + "/in.zip", folder + "/out.zip", "fileSet");

		FileSet converted = new FileSet(folder + "/out.zip");
		// Each output member is named after its input member with _converted.mzid appended, and
		// runA comes first in the FileSet.
		assertEquals(Arrays.asList("runA.xml_converted.mzid", "runB.xml_converted.mzid"),
				Arrays.asList(new File(converted.getFileNames().get(0)).getName(), new File(converted.getFileNames().get(1)).getName()));
		// The second converted file holds two peptides, the two identifications of the copied
		// X!Tandem sample.
		assertEquals(2, read(converted.getFileNames().get(1)).getSequenceCollection().getPeptide().size());
		// cleanUp removes the files that FileSet unpacked into the folder, which the missing runA
		// output confirms.
		converted.cleanUp();
		assertTrue(!new File(folder, "runA.xml_converted.mzid").exists());
	}
}
