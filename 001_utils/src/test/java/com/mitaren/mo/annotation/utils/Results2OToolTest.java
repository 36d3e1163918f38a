/*
 * Runs Results2OTool on a small CSV and a term mapping with two term columns, then compares the
 * annotated copy and the observations TSV line by line.
 */
package com.mitaren.mo.annotation.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class Results2OToolTest {

	@Test
	public void annotatesRowsAndWritesObservations() throws Exception {
		File folder = Files.createTempDirectory("results2o").toFile();
		Files.writeString(new File(folder, "input.csv").toPath(), "protein,quant\nsp:P1.2,2.5\nsp:P2,0\nsp:P3,1\n");
		// The mapping's IDs carry the prefix up:, and GO:2 stands in both term columns, once after
		// a space; P2's second term column is empty.
		Files.writeString(new File(folder, "mapping.tsv").toPath(), "ID\tterms\tmore terms\nup:P1\tGO:1; GO:2\tGO:2;GO:3\nup:P2\tGO:4\t\n");
		Results2OTool.main(new String[] { "-inputFileName", folder + "/input.csv", "-inputIdColumnName", "protein",
				"-inputIdPrefix", "sp:", "-quantifColumn", "quant", "-ontologyMappingFileName", folder + "/mapping.tsv",
				"-mappingFileIdColName", "ID", "-mappingIdPrefix", "up:", "-mappingFileOntologyTermColName", "terms,more terms",
				"-outputFileName", folder + "/out/annotated.csv", "-outputObservationsFileName", folder + "/out/observations.tsv",
				"-removeWhiteSpacesFromOterms", "true" });

		// P1.2 falls back to P1; P2 is annotated but has no quantity; P3 is not in the mapping
		assertEquals(Arrays.asList("protein,quant,Ontology terms", "sp:P1.2,2.5,\"GO:1;GO:2;GO:3;\"", "sp:P2,0,\"GO:4;\"", "sp:P3,1"),
				Files.readAllLines(new File(folder, "out/annotated.csv").toPath()));
		// Only P1.2 gives observations: one row per distinct term, with the sp: prefix cut from
		// its code.
		assertEquals(Arrays.asList("Ontology Code\tObservation Code\tQuantification value\tQuantification code",
				"GO:1\tP1.2\t2.5\tquant", "GO:2\tP1.2\t2.5\tquant", "GO:3\tP1.2\t2.5\tquant"),
				Files.readAllLines(new File(folder, "out/observations.tsv").toPath()));
	}
}
