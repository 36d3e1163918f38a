/*
 * Runs the XTANDEMSEARCH action on a sample MGF and parameter file and checks its outputs: the
 * X!Tandem XML, a three-row TSV, and an HTML report with its picture folder. A second test calls
 * XTandemWrapper directly and expects a failing search to raise an exception carrying the tool's
 * error text.
 */
package com.mitaren.masscomb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class XTandemWrapperTest {

	@Test
	public void searchWritesResultsTsvAndReport() throws Exception {
		File folder = Files.createTempDirectory("xtandem").toFile();
		MassCombMain.main(new String[] { "-action", "XTANDEMSEARCH", "-parametersFile", "test/data/xtandem/parameters.xml",
				"-inputFile", "test/data/xtandem/spectra.mgf", "-outputFile", folder + "/results.xml", "-fileGrouping",
				"single", "-outputTsv", folder + "/results.tsv", "-outReport", folder + "/report.html",
				"-outReportPicturesPath", folder + "/pictures" });
		List<String> rows = Files.readAllLines(new File(folder, "results.tsv").toPath());
		assertEquals(3, rows.size());
		// The data rows after the first start with the input file name and two numbers, and end
		// with the peptide and its protein description.
		assertTrue(rows.get(1).startsWith("spectra.mgf\t1\t2\t"));
		assertTrue(rows.get(1).endsWith("\tLVNELTEFAK\tsp|P02769|ALBU_BOVIN Serum albumin"));
		assertTrue(rows.get(2).contains("\tTVMENFVAFVDK\t"));
		assertTrue(Files.readString(new File(folder, "results.xml").toPath()).contains("seq=\"TVMENFVAFVDK\""));
		String report = Files.readString(new File(folder, "report.html").toPath());
		// The report table row pairs the spectrum file with a count of 2.
		assertTrue(report.contains("<tr><td>spectra.mgf</td><td>2</td></tr>"));
		// Exactly one picture file is written.
		assertEquals(1, new File(folder, "pictures").list().length);
	}

	@Test
	public void failingTandemRun() throws Exception {
		File folder = Files.createTempDirectory("xtandem").toFile();
		try {
			// The spectrum file does not exist, so the tandem run fails and its error text must
			// appear in the exception message.
			new XTandemWrapper("test/data/xtandem/parameters.xml", folder + "/missing.mgf", folder + "/results.xml",
					"single", folder + "/results.tsv", "", "").runXTandem();
			fail("a tandem run that fails is an error");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("Failed to read spectrum file"));
		}
	}
}
