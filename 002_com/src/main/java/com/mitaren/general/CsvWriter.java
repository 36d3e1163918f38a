package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a text file line by line; the file's folder is created when missing.
 */
public class CsvWriter {

	private FileWriter writer;

	public CsvWriter(String fileName) throws IOException {
		// getAbsoluteFile gives a bare file name the working folder as its parent, where
		// getParentFile would be null.
		File parent = new File(fileName).getAbsoluteFile().getParentFile();
		Utils.makeOutputFolderStructure(parent.getPath());
		writer = new FileWriter(fileName);
	}

	public void writeLine(String line) throws IOException {
		// Lines always end in "\n", whatever the platform.
		writer.write(line + "\n");
	}

	public void close() throws IOException {
		writer.close();
	}
}
