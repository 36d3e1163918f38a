/*
 * Runs tandem once per spectra file, each time on a freshly written input file in a temporary work
 * folder. A single file's result is copied to outputFile, and a file set's results are zipped
 * there. writeTsvAndReport then parses every result XML, writing one TSV row per domain of each
 * model group and counting identified spectra per file for the optional report and its R plot of
 * expect values. The work folder and any extracted input set are deleted in the finally block,
 * whether or not a step failed.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;
import com.mitaren.general.RWrapper;
import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs an X!Tandem search ("tandem") on one spectra file or on each file of a file set, and writes
 * the results XML (a zip of them for a file set), a TSV of the identified peptides and an optional
 * HTML report.
 */
public class XTandemWrapper {

	private String parametersFile;
	private String inputFile;
	private String outputFile;
	private String fileGrouping;
	private String outputTsv;
	private String outReport;
	private String outReportPicturesPath;

	public XTandemWrapper(String parametersFile, String inputFile, String outputFile, String fileGrouping,
			String outputTsv, String outReport, String outReportPicturesPath) {
		this.parametersFile = parametersFile;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.fileGrouping = fileGrouping;
		this.outputTsv = outputTsv;
		this.outReport = outReport;
		this.outReportPicturesPath = outReportPicturesPath;
	}

	public void runXTandem() throws Exception {
		List<String> spectraFiles = new ArrayList<String>();
		FileSet inputFileSet = null;
		FileSet outputFileSet = null;
		// This folder holds the tandem input file and every result, and it must outlive
		// writeTsvAndReport, which reads the results from here.
		File workFolder = Files.createTempDirectory("xtandem").toFile();
		try {
			if (fileGrouping.equals(DBSearchResultConverter.FILE_TYPE_SINGLE)) {
				spectraFiles.add(inputFile);
			} else {
				// The set is unzipped into its own temporary folder, and fileSetFile.xml is left
				// out so it is not searched as spectra.
				inputFileSet = new FileSet(inputFile);
				inputFileSet.excludeFileName("fileSetFile.xml");
				spectraFiles.addAll(inputFileSet.getFileNames());
				outputFileSet = new FileSet(new File(outputFile));
			}
			List<String> resultFiles = new ArrayList<String>();
			for (String spectraFile : spectraFiles) {
				// Results are named after the spectra file, so run1.mgf gives run1.mgf.t.xml
				// inside the work folder.
				String resultFile = workFolder + "/" + new File(spectraFile).getName() + ".t.xml";
				// The one input.xml is rewritten for each spectra file, so the runs go strictly
				// one after another.
				runTandem(spectraFile, resultFile, workFolder + "/input.xml");
				resultFiles.add(resultFile);
			}
			if (outputFileSet == null) {
				// A single input gives exactly one result, at index 0.
				Utils.copyFile(new File(resultFiles.get(0)), new File(outputFile));
			} else {
				for (String resultFile : resultFiles) {
					outputFileSet.addFile(resultFile);
				}
				outputFileSet.flushToZip();
			}
			writeTsvAndReport(spectraFiles, resultFiles);
		} finally {
			if (inputFileSet != null) {
				inputFileSet.cleanUp();
			}
			for (File file : workFolder.listFiles()) {
				file.delete();
			}
			workFolder.delete();
		}
	}

	/**
	 * Writes an X!Tandem input file that takes parametersFile as its default parameters, and runs
	 * tandem on it.
	 */
	private void runTandem(String spectraFile, String resultFile, String tandemInputFile) throws Exception {
		FileWriter writer = new FileWriter(tandemInputFile);
		try {
			// With path hashing off, tandem writes its output exactly at resultFile, the path the
			// later steps read.
			writer.write("<?xml version=\"1.0\"?>\n<bioml>\n"
					+ "<note type=\"input\" label=\"list path, default parameters\">" + parametersFile + "</note>\n"
					+ "<note type=\"input\" label=\"spectrum, path\">" + spectraFile + "</note>\n"
					+ "<note type=\"input\" label=\"output, path\">" + resultFile + "</note>\n"
					+ "<note type=\"input\" label=\"output, path hashing\">no</note>\n</bioml>\n");
		} finally {
			writer.close();
		}
		Utils.execCommand("tandem " + tandemInputFile, null, true, -1);
	}

	private void writeTsvAndReport(List<String> spectraFiles, List<String> resultFiles) throws Exception {
		FileWriter tsv = new FileWriter(outputTsv);
		List<RWrapper.RSeries> expectSeries = new ArrayList<RWrapper.RSeries>();
		String reportRows = "";
		try {
			tsv.write("Spectra file\tSpectrum id\tCharge\tExpect\tHyperscore\tPeptide sequence\tProtein label\n");
			for (int i = 0; i < resultFiles.size(); i++) {
				String spectraName = new File(spectraFiles.get(i)).getName();
				NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new File(resultFiles.get(i))).getElementsByTagName("group");
				int nrIdentified = 0;
				String expectValues = "";
				for (int g = 0; g < groups.getLength(); g++) {
					Element group = (Element) groups.item(g);
					// Only groups of type model count as identified spectra; any other group is
					// skipped.
					if (!"model".equals(group.getAttribute("type"))) {
						continue;
					}
					nrIdentified++;
					// The plot data has two columns, a running count and the expect value, one
					// line per identified spectrum, e.g. "1 0.003" then "2 0.02".
					expectValues += nrIdentified + " " + group.getAttribute("expect") + "\n";
					NodeList domains = group.getElementsByTagName("domain");
					for (int d = 0; d < domains.getLength(); d++) {
						Element domain = (Element) domains.item(d);
						// The protein is the element two levels above the domain, and its label
						// fills the last column; a group with several domains gives several rows.
						Element protein = (Element) domain.getParentNode().getParentNode();
						tsv.write(spectraName + "\t" + group.getAttribute("id") + "\t" + group.getAttribute("z") + "\t"
								+ domain.getAttribute("expect") + "\t" + domain.getAttribute("hyperscore") + "\t"
								+ domain.getAttribute("seq") + "\t" + protein.getAttribute("label") + "\n");
					}
				}
				// Every spectra file gets a report row, even with 0 identified, but only files
				// with at least one identification get a plot series.
				reportRows += "<tr><td>" + spectraName + "</td><td>" + nrIdentified + "</td></tr>\n";
				if (nrIdentified > 0) {
					RWrapper.RSeries series = new RWrapper.RSeries();
					series.dataFile = Utils.string2file(expectValues);
					series.legendLabel = spectraName;
					expectSeries.add(series);
				}
			}
		} finally {
			tsv.close();
		}
		// A null or empty outReport skips the report, while the TSV above is always written.
		if (outReport != null && outReport.length() > 0) {
			writeReport(reportRows, expectSeries);
		}
	}

	private void writeReport(String reportRows, List<RWrapper.RSeries> expectSeries) throws Exception {
		String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">\n"
				+ "<h3>X!Tandem search</h3>\n<table>\n<tr><th>Spectra file</th><th>Identified spectra</th></tr>\n"
				+ reportRows + "</table>\n";
		// The plot needs a pictures path and at least one series; without them the report holds
		// only the table.
		if (outReportPicturesPath != null && outReportPicturesPath.length() > 0 && expectSeries.size() > 0) {
			RWrapper rWrapper = new RWrapper(outReportPicturesPath, outReportPicturesPath, "R");
			String plot = rWrapper.plotSeries(expectSeries, "Expect values", "Identified spectrum", "Expect");
			File reportFolder = new File(outReport).getAbsoluteFile().getParentFile();
			// The image path is made relative to the report's folder, in the same way as in the
			// page of MsPictureWrapper.
			html += "<img src=\"" + reportFolder.toPath().relativize(new File(plot).getAbsoluteFile().toPath())
					+ "\"/>\n";
		}
		FileWriter writer = new FileWriter(outReport);
		try {
			writer.write(html + "</body></html>\n");
		} finally {
			writer.close();
		}
	}
}
