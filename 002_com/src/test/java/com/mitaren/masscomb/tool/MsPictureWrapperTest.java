/*
 * Drives the MSPICTURE action of MassCombMain on a single mzML file and on a zip of two, then
 * inspects the HTML page it writes. The page must hold one img element and one h3 heading per
 * input file, and picture paths are resolved against the test folder.
 */
package com.mitaren.masscomb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mitaren.general.ZipWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Runs mspicture from ~/bin (README: the stand-in stubs/mspicture linked there).
 */
public class MsPictureWrapperTest {

	/**
	 * Writes a parameters file holding only a comment line, then runs the action with pictures
	 * placed under folder/pictures. It returns the page text for the assertions.
	 */
	private static String run(String inputFile, String fileGrouping, String inputFormat, File folder) throws Exception {
		File config = new File(folder, "mspicture.cfg");
		Files.writeString(config.toPath(), "# mspicture options\n");
		File page = new File(folder, "pictures.html");
		MassCombMain.main(new String[] { "-action", "MSPICTURE", "-parametersFile", config.getPath(), "-inputFile", inputFile,
				"-outputFile", page.getPath(), "-picturesPath", folder + "/pictures", "-fileGrouping", fileGrouping,
				"-inputFormat", inputFormat });
		return Files.readString(page.toPath());
	}

	@Test
	public void singleFileWithoutExtension() throws Exception {
		File folder = Files.createTempDirectory("mspicture").toFile();
		// The spectra are copied under a .dat name, and the heading must show that name as given.
		File input = new File(folder, "dataset_1.dat");
		Files.copy(new File("test/data/syvara/spectra.mzML").toPath(), input.toPath());
		String page = run(input.getPath(), "single", "mzML", folder);
		// Splitting on "<img " gives one more piece than there are images, hence the minus one.
		assertEquals(1, page.split("<img ").length - 1);
		assertTrue(page.contains("<h3>dataset_1.dat</h3>"));
		// Pulls the src of the first img with a dot-all regex, then checks that the file it names,
		// relative to the folder, is not empty.
		String picture = page.replaceFirst("(?s).*<img src=\"([^\"]*)\".*", "$1");
		assertTrue(new File(folder, picture).length() > 0);
	}

	@Test
	public void fileSetOfTwo() throws Exception {
		File folder = Files.createTempDirectory("mspicture").toFile();
		File first = new File(folder, "runA.mzML");
		File second = new File(folder, "runB.mzML");
		Files.copy(new File("test/data/syvara/spectra.mzML").toPath(), first.toPath());
		Files.copy(new File("test/data/syvara/spectra.mzML").toPath(), second.toPath());
		ZipWriter.zip(Arrays.asList(first.getPath(), second.getPath()), folder + "/set.zip", true);
		// An empty input format is passed for the zip, and the page must still hold one picture
		// per member.
		String page = run(folder + "/set.zip", "fileSet", "", folder);
		assertEquals(2, page.split("<img ").length - 1);
		// runA's heading must come before runB's picture, so members appear in the order they were
		// zipped.
		assertTrue(page.indexOf("<h3>runA.mzML</h3>") < page.indexOf("pictures/runB.png"));
	}
}
