package com.mitaren.general;

import com.mitaren.masscomb.tool.FileSplitter;

import junit.framework.TestCase;

/**
 * Exercises FileSplitter.splitUp on a CSV and an APML XML file; both tests only check that no
 * exception is thrown.
 */
public class FileSplitterTest extends TestCase {

	public void test_basic() throws Exception {

		String inputFile = "test/data/fileSplitter/split_metlin.csv";
		String outputZipName = "test/data/fileSplitter/result/output.zip";
		FileSplitter.splitUp(inputFile, "^>.+", "\\w+", outputZipName, "");
	}
	
	public void test_basic_apml() throws Exception {

		String inputFile = "test/data/fileSplitter/apml_xml.xml";
		String outputZipName = "test/data/fileSplitter/result/output_apml.zip";
		FileSplitter.splitUp(inputFile, ".*<peak_list\\W+.*", "\\w+\\.raw", outputZipName, ".xml");
	}
}
