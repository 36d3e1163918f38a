/*
 * Chains the mapping and ontology tools end to end on test data and checks their outputs against
 * each other. The protein test maps protein ids to GO terms and parses the resulting observations
 * together with the GO ontology. It then rebuilds protein-to-term maps from both the observations
 * file and the parser's JSON output and compares them. After that it runs the mapper with KEGG
 * orthology files. The metabolomics and OTU tests turn tabular hierarchies into OBO files through
 * storeParentChild and writeMapOfClassRelationsToObo.
 */
import com.mitaren.general.CsvReader;
import com.mitaren.general.Utils;
import com.mitaren.mo.annotation.utils.OntologyAndObservationsParser;
import com.mitaren.mo.annotation.utils.Results2OMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.junit.Assert;
import org.junit.Test;

public class IntegrationTests {
	
	@Test
	public void test_proteinID2GO_PHAEODACTYLUM() throws Exception {

		String inputFileName = "test/data/integration/uniprot2GO/Quantifere_on_data_24_and_data_27__Proteins_list.csv";
		String uniprotIdColumnName = "protein";
				
		String fullUniProt2GOmappingFileName = "test/data/integration/uniprot2GO/uniprot-taxonomy-2850_Phaeodactylum_tricornutum.tsv";
		
		String outputFileName = "test/data/integration/uniprot2GO/result/quantifere_PHAEODACTYLUM_WITH_GO_terms.csv";
		String outputGOEvidenceFileName = "test/data/integration/uniprot2GO/result/ontology_PHAEODACTYLUM_observations_file.tsv";
		String quantifColumn = "all_peps__n1_";
		
		Results2OMapper mapper = new Results2OMapper("Entry", null, "Gene ontology IDs", fullUniProt2GOmappingFileName);
		// Writes outputGOEvidenceFileName. The parser below reads it as its observations file, and
		// it later becomes the input of the GO-to-KEGG mapping.
		mapper.addOterms(inputFileName, uniprotIdColumnName, null, outputFileName, outputGOEvidenceFileName, quantifColumn, false);

		// now let's simulate the JSON conversion that is happening in the visualisation tool 
		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		String observationsFileName = outputGOEvidenceFileName;
		
		String outputFolder = "test/data/integration/GOAndObsParser/results_with_observations";
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  true, false, false);
		// Runs with depth 20 and a null subset list. The helpers below read back every file this
		// run leaves in outputFolder as JSON.
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, outputFolder, 20 ,null);
				
		// all quantified uniprot ids should be in the JSON output...:
		int nrUniqueCodes = getNrUniqueUniprotCodes(outputFolder);
		// 174 is the expected number of distinct protein codes for this input data.
		Assert.assertEquals(174L, nrUniqueCodes );
		
		// and each protein should have exactly the amount of annotation terms as was in the "annotations list" initially:
		Map<String, List<String>> annotationsAccordingToInput = getAnnotationsAccordingToInput(observationsFileName);
		Map<String, List<String>> annotationsAccordingToJSONOutput = getAnnotationsAccordingToOutput(outputFolder);
		
		// Only proteins present in the observations file are checked. If one of them is absent
		// from the JSON map, get returns null and size throws, so the test fails with an exception
		// rather than an assertion.
		Iterator<String> proteinCodeIterator = annotationsAccordingToInput.keySet().iterator();
		while (proteinCodeIterator.hasNext()) {
			String proteinCode = proteinCodeIterator.next();
			int nrOriginalAnnotations = annotationsAccordingToInput.get(proteinCode).size();
			int nrAnnotationsInJSONOutput = annotationsAccordingToJSONOutput.get(proteinCode).size();
			// Comparing "code:count" strings instead of bare counts makes a failure message show
			// which protein differs, e.g. expected "P12345:3" but was "P12345:2".
			Assert.assertEquals(proteinCode + ":" + nrOriginalAnnotations, proteinCode + ":" + nrAnnotationsInJSONOutput);
		}
		
		// Now let's also try to pass KEGG ko file to the mapper
		String fullUniProt2KEGGKOmappingFileName = "test/data/FUEL_files/Galaxy44-[uniprot_orthology.list].tsv";
		// Uses the same input table and quantification column as the GO run. The mapping file is
		// read through its "uniprot" and "kegg ko code" columns, and "up:" is passed as the second
		// constructor argument.
		mapper = new Results2OMapper("uniprot", "up:", "kegg ko code", fullUniProt2KEGGKOmappingFileName);

		outputFileName = "test/data/integration/uniprot2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv";
		String outputEvidenceFileName = "test/data/integration/uniprot2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv";
		
		mapper.addOterms(inputFileName, uniprotIdColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, false);

		String fullGOt2KEGGKOmappingFileName = "test/data/FUEL_files/orthology_go.list";
		mapper = new Results2OMapper("go term", "go:", "kegg ko code", fullGOt2KEGGKOmappingFileName);

		// Reuses the GO observations file as input. Its "Ontology Code" and "Quantification value"
		// columns take the place of the protein id and quantification columns of the first run.
		inputFileName = outputGOEvidenceFileName;
		outputFileName = "test/data/integration/GO2KEGG/result/quantifere_PHAEODACTYLUM_WITH_KEGG_KO_terms.csv";
		outputEvidenceFileName = "test/data/integration/GO2KEGG/result/ontology_PHAEODACTYLUM_KEGG_KO_observations_file.tsv";
		
		// The third argument is "GO:" here, where the protein runs pass null.
		mapper.addOterms(inputFileName, "Ontology Code", "GO:", outputFileName, outputEvidenceFileName, "Quantification value", false);
		
	}


	private int getNrUniqueUniprotCodes(String outputFolder)
			throws IOException, ParseException {
		// Counts proteins, not annotations: each key is one protein code found anywhere in the
		// JSON trees.
		return getAnnotationsAccordingToOutput(outputFolder).keySet().size();
	}
	
	/*
	 * Parse content of JSON files and return a map protein codes -> list of annotations for these proteins
	 */
	private Map<String, List<String>> getAnnotationsAccordingToOutput(
			String outputFolder) throws IOException, ParseException {
		Map<String, List<String>> proteinAnnotations = new HashMap<String, List<String>>();
		 
		// File.list returns bare names, so each name is joined back onto outputFolder. Every file
		// in the folder must hold a JSON object with a "children" array, or parsing or the cast
		// fails.
		for (String fileName : new File(outputFolder).list()) {
			
			 JSONParser parser=new JSONParser();
		     String jsonString = Utils.file2String(new FileInputStream(outputFolder + "/" + fileName));
		     JSONObject jsonObject = (JSONObject) parser.parse(jsonString);
		     
		     JSONArray children = (JSONArray)jsonObject.get("children");
		     // The top object is passed as the parent, so proteins sitting directly under the root
		     // are recorded under the root's name.
		     updateProteinAnnotationsMap(proteinAnnotations, jsonObject, children);
		}
		
		return proteinAnnotations;
	}

	/*
	 * Records all protein codes found in the json array that is part of parent JSON object
	 * and add them to the proteinAnnotations map for the given annotation/GO term
	 */
	private void updateProteinAnnotationsMap(
			Map<String, List<String>> proteinAnnotations,
			JSONObject parentJsonObject, JSONArray children) {
		// Every protein found among these children is recorded under this parent's name, so a
		// protein listed under several terms collects each of those names.
		String annotationCode = (String)parentJsonObject.get("name"); 
		for (Object child : children) {
			JSONObject jsonChild = (JSONObject) child;
			String itemName = (String)jsonChild.get("name");
			 String pattern = "[A-Z0-9]+";
			 Pattern expr = Pattern.compile(pattern);
			 Matcher matcher = expr.matcher(itemName);
			// A child counts as a protein only if its name is six characters long and contains a
			// run of uppercase letters or digits. group(0) is the first such run, so "Q9ABC1"
			// yields "Q9ABC1" while a name like "ab12cd" would yield only "12".
			if ( itemName.length() == 6 && matcher.find()) {
				// this is a quantification item, a protein code is found in the "name" field
				// (it is the only thing with a name of length 6)
				String proteinCode = matcher.group(0);
				List<String> annotations = proteinAnnotations.get(proteinCode);
				if (annotations == null) {
					annotations = new ArrayList<String>();
					proteinAnnotations.put(proteinCode, annotations);
				}
				// The contains check keeps each term once per protein, even when the same protein
				// appears under the term more than once.
				if (!annotations.contains(annotationCode)) {
					annotations.add(annotationCode);
				}
			}
			// Recursion happens for every child that has children, including term nodes, so the
			// whole tree is walked and each nested term records its proteins under its own name.
			Object grandChildren = jsonChild.get("children");
			if (grandChildren != null) {
				updateProteinAnnotationsMap(proteinAnnotations, jsonChild, (JSONArray)grandChildren);
			}
		}		
	}

	/*
	 * Parse content of original observations file and return a map protein codes -> list of annotations for these proteins
	 */
	private Map<String, List<String>> getAnnotationsAccordingToInput(
			String observationsFileName) throws IOException {
		CsvReader reader = new CsvReader(observationsFileName, 1);
		
		Map<String, List<String>> proteinAnnotations = new HashMap<String, List<String>>();
		while (reader.hasMoreLines()) {
			String line = reader.getNextLine();
			// Rows are grouped by the "Observation Code" column, and duplicate protein-term rows
			// are collapsed, so the counts are comparable with the deduplicated JSON side.
			String proteinCode = reader.getFieldValue(line, "Observation Code");
			String annotation = reader.getFieldValue(line, "Ontology Code");
			
			List<String> annotations = proteinAnnotations.get(proteinCode);
			if (annotations == null) {
				annotations = new ArrayList<String>();
				proteinAnnotations.put(proteinCode, annotations);
			}
			if (!annotations.contains(annotation)) {
				annotations.add(annotation);
			}			
		}
		return proteinAnnotations;
	}
	
	@Test
	public void test_METABOLOMICS_PHAEODACTYLUM() throws Exception {

		String inputFileName = "test/data/integration/metabolomics/Galaxy1-[lipodomics__masses_RT_algae.tsv (2).txt]-";
		String idColumnName = "Molecular formula (Neutral)";
		
		String lipidMapsFile = "test/data/integration/metabolomics/LMSD_20130306_All_FIXED.tsv";
		String fullMappingFileName = lipidMapsFile;

		String outputFileName = "test/data/integration/metabolomics/result/ids_WITH_LIPIDMAPS_terms.tsv";
		String outputEvidenceFileName = "test/data/integration/metabolomics/result/OBS_ids_WITH_LIPIDMAPS_terms.tsv";
		String quantifColumn = "";
		
		// The term argument names four comma-separated columns. This call passes true as the last
		// argument where the other runs pass false, and it leaves the quantification column empty.
		Results2OMapper mapper = new Results2OMapper("FORMULA", null, "CATEGORY,MAIN_CLASS,SUB_CLASS,CLASS_LEVEL4", fullMappingFileName);
		mapper.addOterms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, true);

		// now let's simulate the JSON conversion that is happening in the visualisation tool
		// by using the lipidmaps vocabulary converted to obo:
		String outputObo = lipidMapsFile+"_simple.obo";
		// Builds the OBO vocabulary from the same CATEGORY, MAIN_CLASS, SUB_CLASS and CLASS_LEVEL4
		// columns that the mapper was given, and writes it next to the LIPID MAPS file.
		lipidMapsToObo(lipidMapsFile, outputObo);
		String ontologyFileName = outputObo;
		String observationsFileName = outputEvidenceFileName;
		
		// Unlike the protein test, this run sets the third constructor flag to true.
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  true, false, true);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/integration/metabolomics/result_lipidmaps_onto", 10 , null);
		
		// Now let's try lipidmaps to KEGG compound mapping file
		inputFileName = outputEvidenceFileName;
		idColumnName = "Ontology Code";
		fullMappingFileName = "test/data/integration/metabolomics/Galaxy8-[Galaxy28-[lipidmaps_compound_(1).list].tabular].tabular";
		outputFileName = "test/data/integration/metabolomics/result/ids_WITH_KEGG_COMPOUND_terms.tsv";
		outputEvidenceFileName = "test/data/integration/metabolomics/result/OBS_ids_WITH_KEGG_COMPOUND_terms.tsv";
		quantifColumn = "";
		mapper = new Results2OMapper("LIPIDMAPS ID", "lipidmaps:", "KEGG COMPOUND", fullMappingFileName);
		mapper.addOterms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, false);
		
		// A second, separate input file is mapped with the same KEGG compound mapping file and the
		// same "lipidmaps:" argument.
		inputFileName = "test/data/integration/metabolomics/Galaxy7-[Galaxy40-[Set_26_simplified_to_subclasses.txt].tabular]-";
		idColumnName = "Ontology Code";
		fullMappingFileName = "test/data/integration/metabolomics/Galaxy8-[Galaxy28-[lipidmaps_compound_(1).list].tabular].tabular";
		outputFileName = "test/data/integration/metabolomics/result/SUBCLASS_IDS_WITH_KEGG_COMPOUND_terms.tsv";
		outputEvidenceFileName = "test/data/integration/metabolomics/result/SUBCLASS_OBS_ids_WITH_KEGG_COMPOUND_terms.tsv";
		quantifColumn = "";
		mapper = new Results2OMapper("LIPIDMAPS ID", "lipidmaps:", "KEGG COMPOUND", fullMappingFileName);
		mapper.addOterms(inputFileName, idColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, false);
	}

	private void lipidMapsToObo(String lipidMapsFile, String outputObo) throws IOException {
		// Keys are child terms and values are their distinct parents. The root is put in by hand
		// because it never appears as a child, and its empty list gives it a stanza with no is_a
		// line.
		Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();  // map of child terms and also parent terms which also occur in the child column as a term themselves..
		mapSuperClassesOfATerm.put("Lipidmaps", new ArrayList<String>());
		CsvReader reader = new CsvReader(lipidMapsFile, "\t", 1);
		while (reader.hasMoreLines()) {
			String line = reader.getNextLine();
			// Each row adds one edge per level: root to CATEGORY, CATEGORY to MAIN_CLASS,
			// MAIN_CLASS to SUB_CLASS and SUB_CLASS to CLASS_LEVEL4. A term named in many rows is
			// therefore stored once, with each of its distinct parents.
			String parentTerm = "Lipidmaps";
			String childTerm = reader.getFieldValue(line, "CATEGORY");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "CATEGORY");
			childTerm = reader.getFieldValue(line, "MAIN_CLASS");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			parentTerm = reader.getFieldValue(line, "MAIN_CLASS");
			// Edges with a null child are skipped, so a row can stop at any level. E.g. CATEGORY
			// "A", MAIN_CLASS "B" and SUB_CLASS null store A under the root and B under A, but a
			// non-null CLASS_LEVEL4 after that null throws.
			childTerm = reader.getFieldValue(line, "SUB_CLASS", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			parentTerm = reader.getFieldValue(line, "SUB_CLASS", true);
			childTerm = reader.getFieldValue(line, "CLASS_LEVEL4", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
		}
		
		String header = "format-version: 0.1 \n"
						+ "data-version: 2014-06-20 \n"
						+ "date: 17:11:2013 14:11 \n"
						+ "saved-by: sam example \n"
						+ "auto-generated-by: lipidmaps2obo\n"
						+ "default-namespace: lipidmaps_ontology\n"
						+ "ontology: lipidmapso\n\n";
		
		// The namespace written in each stanza is "lipidmaps_ontology", the same as
		// default-namespace in the header.
		writeMapOfClassRelationsToObo(header, "lipidmaps_ontology", mapSuperClassesOfATerm, outputObo);
	}

	@Test
	public void test_otu2Obo() throws IOException {

		String otuFile = "test/data/OTU/otu_id_to_greengenes.txt";
		// The OBO file is written next to the OTU file. The test checks only that the conversion
		// finishes without an exception.
		String outputObo = otuFile+"_simple.obo";
		otuToObo(otuFile, outputObo);
	}
	
	private void otuToObo(String otuFile, String outputObo) throws IOException {
		Map<String, List<String>> mapSuperClassesOfATerm = new HashMap<String, List<String>>();  // map of child terms and also parent terms which also occur in the child column as a term themselves..
		// Follows the same scheme as lipidMapsToObo, but with root "LIFE", a ";" separator and
		// seven levels from kingdom down to species.
		mapSuperClassesOfATerm.put("LIFE", new ArrayList<String>());
		CsvReader reader = new CsvReader(otuFile, ";", 1);
		while (reader.hasMoreLines()) {
			String line = reader.getNextLine();
			String parentTerm = "LIFE";
			String childTerm = reader.getFieldValue(line, "kingdom");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "kingdom");
			childTerm = reader.getFieldValue(line, "phylus");
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "phylus");
			childTerm = reader.getFieldValue(line, "class", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			parentTerm = reader.getFieldValue(line, "class",true);
			childTerm = reader.getFieldValue(line, "order", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			
			parentTerm = reader.getFieldValue(line, "order",true);
			childTerm = reader.getFieldValue(line, "family", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			parentTerm = reader.getFieldValue(line, "family", true);
			childTerm = reader.getFieldValue(line, "genus", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
			parentTerm = reader.getFieldValue(line, "genus", true);
			childTerm = reader.getFieldValue(line, "species", true);
			storeParentChild(mapSuperClassesOfATerm, parentTerm, childTerm);
		}
		
		String header = "format-version: 0.1 \n"
						+ "data-version: 2014-06-20 \n"
						+ "date: 17:11:2013 14:11 \n"
						+ "saved-by: sam example \n"
						+ "auto-generated-by: OTU2obo\n"
						+ "default-namespace: OTU_ontology\n"
						+ "ontology: OTU_LIFE\n\n";
		writeMapOfClassRelationsToObo(header, "otu_ontology", mapSuperClassesOfATerm, outputObo);

	}
	
	
	/*
	 * Writes the header followed by one [Term] stanza per term, with an is_a line for each of its super classes
	 */
	private void writeMapOfClassRelationsToObo(String header, String namespace,
			Map<String, List<String>> mapSuperClassesOfATerm,
			String outputObo) throws IOException {
		// Runs before the writer is opened, because FileWriter needs the parent folder to exist.
		Utils.makeOutputFolderStructure(new File(outputObo).getParent());
		
		FileWriter fileOut = new FileWriter(outputObo);
		try {
			fileOut.write(header);
			// HashMap iteration order is unspecified, so the order of stanzas in the file can
			// change from run to run.
			Iterator<String> termIterator = mapSuperClassesOfATerm.keySet().iterator();
			while (termIterator.hasNext()) {
				String term = termIterator.next();
				
				// The id strips spaces, while the name keeps them and drops any bracketed suffix.
				// E.g. "Main Class [MC01]" gives id "MainClass[MC01]" and name "Main Class ".
				String termHeader = "\n[Term]\n" 
								+ "id: " + getTermId(term) + "\n"
								+ "name: " + getTermDescription(term) + "\n"
								+ "namespace: " + namespace + "\n";
				fileOut.write(termHeader);

				List<String> listOfSuperClasses = mapSuperClassesOfATerm.get(term);
				for (String superClass: listOfSuperClasses) {
					// is_a lines go through the same getTermId conversion as the stanza ids, and
					// every parent stored by these converters is the root or an earlier child key,
					// so each parent id matches an id written in some stanza.
					fileOut.write("is_a: " + getTermId(superClass) + " ! " + getTermDescription(superClass) + "\n");
				}
				
			}
		} finally{
			// Closing in finally releases the file even when a write throws.
			fileOut.close();
		}
		
	}

	private String getTermId(String term) {
		// replaceAll treats its first argument as a regex; a single space matches only space
		// characters, not tabs.
		return term.replaceAll(" ", "");
	}

	private String getTermDescription(String term) {
		if (term.contains("[")) {
			// Keeps everything before the first '[', including any trailing space.
			return term.substring(0, term.indexOf('['));
		}
		return term;
	}


	private void storeParentChild(
			Map<String, List<String>> mapSuperClassesOfATerm,
			String parentTerm, String childTerm) {
		// A child with a null parent is rejected because it cannot be linked into the tree. A null
		// child is ignored, whatever the parent.
		if (parentTerm == null && childTerm != null) {
			throw new RuntimeException("Parent term empty for 'child' : " + childTerm);
		}
		if (childTerm != null) {
			List<String> parentTerms = mapSuperClassesOfATerm.get(childTerm);
			if (parentTerms == null) {
				parentTerms = new ArrayList<String>();
				mapSuperClassesOfATerm.put(childTerm, parentTerms);
			}
			// Duplicates are dropped, so repeated rows do not produce repeated is_a lines.
			if (!parentTerms.contains(parentTerm)) {
				parentTerms.add(parentTerm);
			}
		}
	}
	

}
