/*
 * Hands Results2OMapper a mouse mapping file with its "ID" and "GO ID" column names, then
 * annotates the "protein" column of a result table, writing an annotated table and an observations
 * file built with the all_peps_SAMPLE_LABEL_0 column.
 */
import com.mitaren.mo.annotation.utils.Results2OMapper;

import org.junit.Test;

public class AnnotationUtilsTest {
	
	@Test
	public void test_proteinID2GO() throws Exception {

		String inputFileName = "test/data/uniprot2GO/quantifere_MOUSE_outputCSV.tsv";
		String uniprotIdColumnName = "protein";

		String fullUniProt2GOmappingFileName = "test/data/uniprot2GO/uniprot_GO_associations_MOUSE.tsv";
		
		String outputFileName = "test/data/uniprot2GO/result/quantifere_MOUSE_outputCSV_WITH_GO_terms.tsv";
		// GOTest's observation tests read this same observations path, so this test has to have
		// run first.
		String outputEvidenceFileName = "test/data/uniprot2GO/result/ontology_MOUSE_observations_file.tsv";
		String quantifColumn = "all_peps_SAMPLE_LABEL_0";
		
		String MAPPING_PROTEIN_ID_COLNAME = "ID";
		String MAPPING_GO_TERM_COLNAME = "GO ID";

		Results2OMapper mapper = new Results2OMapper(MAPPING_PROTEIN_ID_COLNAME, null, MAPPING_GO_TERM_COLNAME, fullUniProt2GOmappingFileName);
		mapper.addOterms(inputFileName, uniprotIdColumnName, null, outputFileName, outputEvidenceFileName, quantifColumn, false);
		
	}
	
}
