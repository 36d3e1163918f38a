package com.mitaren.general;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of files that travels as one zip. Made with an output zip, it collects files and writes
 * them into the zip, flat; made with an input zip, it unzips into a new temporary folder.
 */
public class FileSet {

	private File outputZip;
	private File extractFolder;
	private List<String> fileNames = new ArrayList<String>();

	public FileSet(File outputZip) {
		this.outputZip = outputZip;
	}

	public FileSet(String inputZip) throws Exception {
		extractFolder = Files.createTempDirectory("fileSet").toFile();
		// The set holds the paths that ZipReader.unzip reports for the extracted files.
		fileNames.addAll(ZipReader.unzip(inputZip, extractFolder.getPath()));
	}

	public void addFile(String path) {
		fileNames.add(path);
	}

	/**
	 * @return the paths of the set's files, in the zip's order
	 */
	public List<String> getFileNames() {
		return fileNames;
	}

	/**
	 * Drops every file with this name (without folder) from the set.
	 */
	public void excludeFileName(String name) {
		fileNames.removeIf(path -> new File(path).getName().equals(name));
	}

	public void flushToZip() throws Exception {
		ZipWriter.zip(fileNames, outputZip, true);
	}

	/**
	 * Deletes the set's files, and the folder an input zip was extracted into.
	 */
	public void cleanUp() {
		// For an output set, this deletes the files that were added, after they were zipped.
		for (String path : fileNames) {
			new File(path).delete();
		}
		if (extractFolder != null) {
			File[] rest = extractFolder.listFiles();
			// listFiles gives null if the folder is gone. Only direct files are removed. A folder
			// left non-empty is not deleted, and nothing reports it.
			for (File file : rest == null ? new File[0] : rest) {
				file.delete();
			}
			extractFolder.delete();
		}
	}
}
