package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

/**
 * Generates an html report with links to JSON files that are input of the d3.js
 * pack layout graphic
 * 
 */
public class OntologyAndObservationsVisReport {

	private String outReport;
	private String workingDir;
	private String reportFilesPath;
	private List<String> logsAndWarnings;
	private List<String> ontologyRoots;

	/**
	 * 
	 * @param outReport
	 * @param outReportFilesPath
	 * @param ontologyRoots
	 * @param logsAndWarnings
	 */
	public OntologyAndObservationsVisReport(String outReport, String outReportFilesPath, List<String> ontologyRoots, List<String> logsAndWarnings) {
		this.outReport = outReport;
		// Checked before any field is used, because the JSON files and copied resources are all
		// placed under this path.
		if (outReportFilesPath== null || outReportFilesPath.length()==0) {
			throw new RuntimeException("The argument outReportFilesPath is mandatory for generating the HTML report");
		}
		this.reportFilesPath = outReportFilesPath;
		// The report's folder is the parent of outReport; a bare file name is in the working folder.
		this.workingDir = new File((new File(outReport)).getAbsoluteFile().getParent()).getAbsolutePath();
		this.ontologyRoots = ontologyRoots;
		this.logsAndWarnings = logsAndWarnings;

		Utils.makeOutputFolderStructure(this.workingDir);
		Utils.makeOutputFolderStructure(this.reportFilesPath);
	}
	

	/**
	 * Writes an html file that provides links to the visualization of each
	 * ontology root, followed by the tool logs and warnings, and copies the
	 * supporting resources to the report files path
	 * 
	 * @throws Exception
	 */
	public void writeReport() throws Exception {
		FileWriter writerHtml = new FileWriter(outReport);
		try {
			String html = "<html><body style=\"font-family: arial,verdana,helvetica,sans-serif;\">"
					+ "<h3>Ontology roots (click icons to visualize results) </h3><table style='border=0;font-size:12'>\n";
			
			for (int i=0; i<ontologyRoots.size(); i++) {
				String ontologyRoot = ontologyRoots.get(i);
				
				// The links use the list index, so onto_tree<i>.json must belong to the root at
				// the same position in ontologyRoots.
				html += "<tr><td>" + ontologyRoot + "</td>" +
						"<td><a href='pack-hierarchy2.html?oResults=onto_tree"+i+".json'>View circles</a></td>" +
						"<td><a href='onto_tree"+i+".json'>View raw</a></td>" +
						"</tr>\n";
			}
		
			html += "</table></br>\n";

			html += "<h3>Other tool log/stats/warnings</h3></br>\n<p style='font-size:12'>\n";
			html += Utils.listToString(logsAndWarnings, "</br>\n");
			html += "</p></br>\n";
			

			html += "</body></html>";

			writerHtml.write(html);

			// The resources are copied after the HTML is written. If a copy fails, the finally
			// block still closes the writer.
			String tempFile = Utils.getTempFileFromResource(
					"/com/mitaren/mo/annotation/utils/resources/pack-hierarchy2.html", false);
			Utils.copyFile(new File(tempFile), new File(reportFilesPath
					+ "/pack-hierarchy2.html"));

			tempFile = Utils.getTempFileFromResource(
					"/com/mitaren/mo/annotation/utils/resources/d3.v3.js", false);
			Utils.copyFile(new File(tempFile), new File(reportFilesPath
					+ "/d3.v3.js"));

			tempFile = Utils.getTempFileFromResource(
					"/com/mitaren/mo/annotation/utils/resources/style.css", false);
			Utils.copyFile(new File(tempFile), new File(reportFilesPath
					+ "/style.css"));

		} finally {
			if (writerHtml != null) {
				writerHtml.close();
			}
		}
	}
}
