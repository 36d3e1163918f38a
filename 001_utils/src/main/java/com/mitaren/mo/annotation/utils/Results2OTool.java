/*
 * Reads the input, mapping and output parameters from the command line. It then builds a
 * Results2OMapper, which loads the mapping file, and runs addOterms on the input file. The mapper
 * must be constructed before addOterms is called, because it holds the id-to-terms map. At the end
 * the tool prints the elapsed whole seconds and how many entries were annotated out of the total.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.Utils;

import java.util.Date;

/**
 * Tool that annotates the entries of a results file with ontology terms
 * 
 *
 */
public class Results2OTool {


	public static void main(String[] args) throws Exception {

		if (args.length == 0) {
			System.err
					.println("Usage: java -jar Results2O.jar parameters...");
			throw new RuntimeException("wrong arguments");
		}
		Date startDate = new Date();

		String inputFileName = Utils.getCmdParameter(args, "inputFileName",
				true);
		String inputIdColumnName = Utils.getCmdParameter(args,
				"inputIdColumnName", true);
		// A blank or missing prefix leaves the input ids unchanged in the mapper.
		String inputIdPrefix = Utils.getCmdParameter(args,
				"inputIdPrefix", false);
		
		// When this is empty or absent, the mapper writes the value "1" with the code "dummy" for
		// each observation.
		String quantifColumn = Utils.getCmdParameter(args,
				"quantifColumn", false);

		String ontologyMappingFileName = Utils.getCmdParameter(args,
			"ontologyMappingFileName", true);
		String mappingFileIdColName = Utils.getCmdParameter(args,
			"mappingFileIdColName", true);
		String mappingIdPrefix = Utils.getCmdParameter(args,
				"mappingIdPrefix", false);
		String mappingFileOntologyTermColName = Utils.getCmdParameter(args,
			"mappingFileOntologyTermColName", true);
		String outputFileName = Utils.getCmdParameter(args, "outputFileName",
			true);
		// The mapper writes observations only when this name is non-null.
		String outputObservationsFileName = Utils.getCmdParameter(args, "outputObservationsFileName",
			true);
		
		boolean removeWhiteSpacesFromOterms = Utils.getBooleanCmdParameter(args, "removeWhiteSpacesFromOterms",
				true);

		Results2OMapper mapper = new Results2OMapper(mappingFileIdColName,
				mappingIdPrefix, mappingFileOntologyTermColName,
				ontologyMappingFileName);
		mapper.addOterms(inputFileName, inputIdColumnName, inputIdPrefix,
				outputFileName, outputObservationsFileName, quantifColumn, removeWhiteSpacesFromOterms);

		Date endDate = new Date();
		System.out.println("Took "
				+ ((endDate.getTime()-startDate.getTime())/1000)
				+ " seconds");
		
		// Both counts come from the single addOterms run above.
		System.out.println(mapper.getTotalAnnotatedEntries() + " out of " + 
		mapper.getTotalNrEntries() + " have been annotated");

	}


	
}
