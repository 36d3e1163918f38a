/*
 * Tests splitting input files into a zip of parts, and reading such a zip back as a FileSet. The
 * CSV case checks the expected part names and the full text of the second part. The FileSet case
 * writes a zip and checks that cleanUp removes the source files. It also checks that excluding the
 * descriptor name leaves only the data file, whose extracted copy cleanUp deletes as well.
 */
package com.mitaren.general;

import com.mitaren.masscomb.tool.FileSplitter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

/**
 * Exercises FileSplitter.splitUp on a CSV and an APML XML file, and FileSet's zip round trip.
 */
public class FileSplitterTest extends TestCase {

	public void test_basic() throws Exception {

		String inputFile = "test/data/fileSplitter/split_metlin.csv";
		String outputZipName = "test/data/fileSplitter/result/output.zip";
		FileSplitter.splitUp(inputFile, "^>.+", "\\w+", outputZipName, "");

		FileSet parts = new FileSet(outputZipName);
		try {
			List<String> files = parts.getFileNames();
			assertEquals(Arrays.asList("sampleA", "sampleB"), Arrays.asList(new File(files.get(0)).getName(), new File(files.get(1)).getName()));
			// The expected text begins with the part's own marker line, so the marker stays in the
			// part it starts.
			assertEquals(">sampleB\nmz,rt,intensity\n455.20,20.1,800\n512.33,22.0,300\n", Files.readString(new File(files.get(1)).toPath()));
		} finally {
			parts.cleanUp();
		}
	}

	public void test_fileSet_excludes_descriptor() throws Exception {
		File folder = Files.createTempDirectory("fileSetTest").toFile();
		File descriptor = new File(folder, "fileSetFile.xml");
		File data = new File(folder, "run1.mzML");
		Files.writeString(descriptor.toPath(), "<fileSet/>");
		Files.writeString(data.toPath(), "data");
		FileSet written = new FileSet(new File(folder, "set.zip"));
		written.addFile(descriptor.getPath());
		written.addFile(data.getPath());
		written.flushToZip();
		written.cleanUp();
		assertFalse(data.exists());

		FileSet read = new FileSet(new File(folder, "set.zip").getPath());
		assertEquals(2, read.getFileNames().size());
		// Two entries were read back, and dropping the descriptor by name leaves the single data
		// entry.
		read.excludeFileName("fileSetFile.xml");
		assertEquals(1, read.getFileNames().size());
		String extracted = read.getFileNames().get(0);
		assertEquals("data", Files.readString(new File(extracted).toPath()));
		read.cleanUp();
		assertFalse(new File(extracted).exists());
	}
	
	public void test_basic_apml() throws Exception {

		String inputFile = "test/data/fileSplitter/apml_xml.xml";
		String outputZipName = "test/data/fileSplitter/result/output_apml.zip";
		// Nothing is asserted here, so the test passes as long as splitting ends without an
		// exception.
		FileSplitter.splitUp(inputFile, ".*<peak_list\\W+.*", "\\w+\\.raw", outputZipName, ".xml");
	}
}
