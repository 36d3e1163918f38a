/*
 * Drives OntologyAndObservationsParser on a GO OBO file, first without and then with an
 * observations file, and runs OntologyAndObservationsVisTool.main with command-line flags. Each
 * test writes into its own results folder so that runs do not overwrite one another. The
 * observation tests read test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv, which
 * AnnotationUtilsTest.test_proteinID2GO writes, so that file must exist before they run. None of
 * the tests asserts anything: each passes when no exception is thrown.
 */
import com.mitaren.mo.annotation.utils.OntologyAndObservationsParser;
import com.mitaren.mo.annotation.utils.OntologyAndObservationsVisTool;

import org.junit.Test;

public class GOTest {
	@Test
	public void testParseGO_detailed() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		
		// Only this test sets the third constructor flag to true. It also passes no observations
		// file and the smallest depth argument, 3.
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  false, false, true);
		// The last argument is a single comma-separated string of OBO subset names, not a list.
		ontoParser.parseOntologyAndObservations(ontologyFileName, null, "test/data/GOAndObservationsParser/results", 3 ,
				"goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted");
	}

	@Test
	public void testParseGO_detailed_with_observationsFile_noShow() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		String observationsFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		
		// The three constructor flags are what differ among the observation tests:
		// false,false,false here, true,false,false for the show test and true,true,false for the
		// one-term test.
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  false, false, false);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/GOAndObservationsParser/results_with_observations/noshow", 7 ,
				"goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted");
	}

	@Test
	public void testParseGO_detailed_with_observationsFile_show() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		String observationsFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  true, false, false);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/GOAndObservationsParser/results_with_observations/show", 7 ,
				"goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted");
	}
	
	
	@Test
	public void testParseGO_detailed_with_observationsFile_show_oneTermOnly() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		String observationsFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		
		OntologyAndObservationsParser ontoParser = new OntologyAndObservationsParser(  true, true, false);
		ontoParser.parseOntologyAndObservations(ontologyFileName, observationsFileName, "test/data/GOAndObservationsParser/results_with_observations/show_oneterm", 7 ,
				"goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted");
		
	}
	
	@Test
	public void test_cmd_line() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		String observationsFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		// Each flag name is followed by its value as a separate array element, so depths and
		// booleans go in as strings such as "7" and "true".
		String[] args = new String[] {
			"-ontologyFile",ontologyFileName ,
			"-ontologyObservationsFile",observationsFileName,
			"-maxDepth","7",
			"-showObservationItems","true",
			"-oneTermOnlyAnnotation","false",
			"-allowMultipleSuperClasses","false",
			"-allowedOntologySubsets","goslim_generic,gocheck_do_not_annotate,gocheck_do_not_manually_annotate,Cross_product_review,mf_needs_review,termgenie_unvetted",
			"-htmlReportFile","test/data/GOAndObservationsParser/results_with_observations/html/report.html",
			"-htmlReportFilesPath","test/data/GOAndObservationsParser/results_with_observations/html",
		};
		
		// The report file path lies inside the folder given by -htmlReportFilesPath.
		OntologyAndObservationsVisTool.main(args);
		
	}
	
	
	@Test
	public void test_cmd_line2() throws Exception {

		String ontologyFileName = "test/data/GOAndObservationsParser/gene_ontology.1_2.obo";
		// Reads an observations file from the debug folder rather than the mapper output used in
		// test_cmd_line.
		String observationsFileName = "test/data/debug/Galaxy13-[Results2O_on_data_2_and_data_1__ontology_observations_file_(TSV)].tabular";
		// Differs from test_cmd_line in three ways: depth 10, an empty -allowedOntologySubsets
		// value and an added -sizingType simple flag.
		String[] args = new String[] {
			"-ontologyFile",ontologyFileName ,
			"-ontologyObservationsFile",observationsFileName,
			"-maxDepth","10",
			"-allowedOntologySubsets","",
			"-sizingType","simple",
			"-showObservationItems","true",
			"-oneTermOnlyAnnotation","false",
			"-allowMultipleSuperClasses","false",
			"-htmlReportFile","test/data/GOAndObservationsParser/results_with_observations/html_debug/report_debug.html",
			"-htmlReportFilesPath","test/data/GOAndObservationsParser/results_with_observations/html_debug",
		};
		
		OntologyAndObservationsVisTool.main(args);
		
	}
}
