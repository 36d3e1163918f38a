/*
 * Reads the command-line parameters, parses the ontology and the optional observations file with
 * OntologyAndObservationsParser, and then builds the HTML report from the returned root names and
 * the parser's logsAndWarnings. The parser is given htmlReportFilesPath and runs before the report
 * is created, so the report links to the onto_treeN.json names it expects there. The elapsed time
 * is printed at the end.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.util.Date;
import java.util.List;

/**
 * Tool that parses a simple ontology file and an ontology observations file
 * 
 *
 */
public class OntologyAndObservationsVisTool {


	public static void main(String[] args) throws Exception {

		if (args.length == 0) {
			System.err
					.println("Usage: java -jar OntologyAndObservationsVis.jar parameters...");
			throw new RuntimeException("wrong arguments");
		}
		Date startDate = new Date();

		String ontologyFile = Utils.getCmdParameter(args, "ontologyFile", true);
		String ontologyObservationsFile = Utils.getCmdParameter(args,
				"ontologyObservationsFile", true);
		// An absent, empty or literal "None" observations file name becomes null, so the parser
		// works on the ontology alone.
		if (ontologyObservationsFile==null||ontologyObservationsFile.equals("")||ontologyObservationsFile.equals("None")) {
			ontologyObservationsFile=null;
		}
		
		// A non-numeric maxDepth makes Integer.parseInt throw NumberFormatException before any
		// parsing starts.
		int maxDepth = Integer.parseInt(Utils.getCmdParameter(args, "maxDepth",
				true));
		String allowedOntologySubsets = Utils.getCmdParameter(args,
				"allowedOntologySubsets", false);
		// An empty subset list is turned into null.
		if (allowedOntologySubsets==null||allowedOntologySubsets.equals("")) {
			allowedOntologySubsets=null;
		}
		
		String htmlReportFile = Utils.getCmdParameter(args, "htmlReportFile",
				true);
		String htmlReportFilesPath = Utils.getCmdParameter(args,
				"htmlReportFilesPath", true);
		
		boolean showObservationItems = Utils.getBooleanCmdParameter(args,
				"showObservationItems", true);

		boolean oneTermOnlyAnnotation = Utils.getBooleanCmdParameter(args,
				"oneTermOnlyAnnotation", true);

		boolean allowMultipleSuperClasses = Utils.getBooleanCmdParameter(args,
				"allowMultipleSuperClasses", true);


		OntologyAndObservationsParser ontoParser = 
				new OntologyAndObservationsParser(showObservationItems, oneTermOnlyAnnotation, allowMultipleSuperClasses);


		// The returned list's order sets the index i used in each report row's onto_tree link.
		List<String> ontologyRoots = ontoParser.parseOntologyAndObservations(ontologyFile, ontologyObservationsFile,
				htmlReportFilesPath, maxDepth, allowedOntologySubsets);
		
		OntologyAndObservationsVisReport report = new OntologyAndObservationsVisReport(
				htmlReportFile, htmlReportFilesPath, ontologyRoots, ontoParser.logsAndWarnings);
		report.writeReport();

		Date endDate = new Date();
		// Integer division truncates, so 2999 ms prints as 2 seconds.
		System.out.println("Took "
				+ ((endDate.getTime()-startDate.getTime())/1000)
				+ " seconds");
	}
	
}
