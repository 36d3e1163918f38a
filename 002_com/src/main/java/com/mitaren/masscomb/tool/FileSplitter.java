/*
 * Splits a text file into pieces and zips every piece through a FileSet. A new piece starts at
 * each line that fully matches the split pattern and is named from part of that line.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;
import com.mitaren.general.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSplitter {
	public static void splitUp(String mainFileName,
			String splitRegEx, String nameRegEx, String outputZipName, String extension) throws Exception {
		FileWriter fileOut = null;
		Utils.makeOutputFolderStructure(new File (outputZipName).getParent());
		File outputZip = new File(outputZipName);
		FileSet fileSet = new FileSet(outputZip);
		BufferedReader reader = new BufferedReader(new FileReader(mainFileName));
		try {
			String tempDir = System.getProperty("java.io.tmpdir");
			Pattern namePattern = Pattern.compile(nameRegEx);

			// Lines before the first split line have no open writer and are dropped. The split
			// line itself is written as the first line of its new piece.
			String line = reader.readLine();

			while (line != null) {

				if (line.matches(splitRegEx)) {
					if (fileOut != null) {
						fileOut.close();
						fileOut = null;
					}
					if (fileOut == null) {
						String fileName = getFileName(line, namePattern);
						// For example, name pattern P\d+ on the line >sp|P12345|X with extension
						// .fasta gives tmpdir/P12345.fasta. The extension is appended as given,
						// with no dot added.
						String fullFileName = tempDir + "/" + fileName + extension;
						checkInsideFolder(tempDir, fullFileName);
						fileOut = new FileWriter(fullFileName);
						fileSet.addFile(fullFileName);
					}
				}
				if (fileOut != null)
					fileOut.write(line + "\n");

				line = reader.readLine();
			}
		} 
		finally {
			if (fileOut != null)
				fileOut.close();
			reader.close();
			fileSet.flushToZip();
			fileSet.cleanUp();
		}
	}

	private static void checkInsideFolder(String folder, String fileName) throws IOException {
		File baseFolder = new File(folder).getCanonicalFile();
		File file = new File(fileName).getCanonicalFile();
		// Canonical paths resolve .. and links, so a name like ../x that lands outside the temp
		// folder, or on the folder itself, is refused.
		if (file.equals(baseFolder) || !file.toPath().startsWith(baseFolder.toPath()))
			throw new RuntimeException("File name is outside of output folder: " + fileName);
	}

	private static String getFileName(String line, Pattern namePattern) {
		Matcher m = namePattern.matcher(line);
		if (m.find()) {
			// The whole match is used, not a capture group.
			return m.group();
		} else
			throw new RuntimeException("Could not extract file name from line: " + line);
	}
}
