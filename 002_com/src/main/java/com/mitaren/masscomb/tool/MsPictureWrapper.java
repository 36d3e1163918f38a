/*
 * Runs mspicture once over all inputs, then builds an HTML page from the PNG files it left in
 * picturesPath. A single input is first copied to a temporary file with the inputFormat extension;
 * a file set is unzipped, and its fileSetFile.xml is left out. The display names are kept in a
 * list parallel to the file paths. The temporary copy or extracted set is removed once the page is
 * written or a step fails.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;
import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws pictures of MS data files with ProteoWizard's mspicture (from the user's ~/bin) and writes
 * an HTML page that shows them.
 */
public class MsPictureWrapper {

	private String parametersFile;
	private String inputFile;
	private String outputFile;
	private String picturesPath;
	private String fileGrouping;
	private String inputFormat;

	public MsPictureWrapper(String parametersFile, String inputFile, String outputFile, String picturesPath,
			String fileGrouping, String inputFormat) {
		this.parametersFile = parametersFile;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.picturesPath = picturesPath;
		this.fileGrouping = fileGrouping;
		this.inputFormat = inputFormat;
	}

	public void runTool() throws Exception {
		// This folder is made first, so mspicture has a folder to write into and writePage can
		// list it.
		Utils.makeOutputFolderStructure(picturesPath);
		List<String> inputFiles = new ArrayList<String>();
		List<String> inputNames = new ArrayList<String>();
		FileSet fileSet = null;
		File tempFile = null;
		try {
			if (fileGrouping.equals(DBSearchResultConverter.FILE_TYPE_SINGLE)) {
				// a single input keeps no telling extension: mspicture needs one
				tempFile = File.createTempFile("mspicture", "." + inputFormat);
				Utils.copyFile(new File(inputFile), tempFile);
				inputFiles.add(tempFile.getPath());
				inputNames.add(new File(inputFile).getName());
			} else {
				fileSet = new FileSet(inputFile);
				fileSet.excludeFileName("fileSetFile.xml");
				inputFiles.addAll(fileSet.getFileNames());
				for (String file : inputFiles) {
					inputNames.add(new File(file).getName());
				}
			}
			// On Windows the tool is found by name alone; elsewhere it is called from ~/bin.
			String toolLocation = Utils.isWindows() ? "" : System.getProperty("user.home") + "/bin/./";
			String command = toolLocation + "mspicture -c " + parametersFile + " -o " + picturesPath + " "
					+ String.join(" ", inputFiles);
			Utils.execCommand(command, null, true, -1);
			writePage(inputFiles, inputNames);
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
			if (fileSet != null) {
				fileSet.cleanUp();
			}
		}
	}

	/**
	 * Shows each PNG of picturesPath under the input file it came from (mspicture names its
	 * pictures after the input file).
	 */
	private void writePage(List<String> inputFiles, List<String> inputNames) throws Exception {
		File pageFolder = new File(outputFile).getAbsoluteFile().getParentFile();
		String[] pictures = new File(picturesPath).list((folder, name) -> name.endsWith(".png"));
		Arrays.sort(pictures);
		String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">\n";
		for (int i = 0; i < inputFiles.size(); i++) {
			// Pictures are matched on the temporary or extracted file's name without its last
			// extension. For example, mspicture123.mzML gives the prefix mspicture123, and every
			// sorted PNG that starts with it goes under that input's heading.
			String baseName = new File(inputFiles.get(i)).getName().replaceFirst("\\.[^.]*$", "");
			html += "<h3>" + inputNames.get(i) + "</h3>\n";
			for (String picture : pictures) {
				if (picture.startsWith(baseName)) {
					File pictureFile = new File(picturesPath, picture).getAbsoluteFile();
					// Paths are made relative to the page's folder, so a page at /out/page.html
					// and a picture at /out/pics/a.png give pics/a.png.
					html += "<img src=\"" + pageFolder.toPath().relativize(pictureFile.toPath()) + "\" alt=\""
							+ inputNames.get(i) + "\"/>\n";
				}
			}
		}
		html += "</body></html>\n";
		FileWriter writer = new FileWriter(outputFile);
		try {
			writer.write(html);
		} finally {
			writer.close();
		}
	}
}
