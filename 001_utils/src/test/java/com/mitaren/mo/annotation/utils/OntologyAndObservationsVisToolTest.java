/*
 * Runs the visualisation tool end to end on a temporary observations file and a GO OBO file, with
 * maxDepth 2 and the goslim_generic subset. It then checks the report's root links and warnings,
 * the copied page resources and the JSON tree of one root, and last that a report named without a
 * folder is still written.
 */
package com.mitaren.mo.annotation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class OntologyAndObservationsVisToolTest {

	@Test
	public void reportLinksEachRootToItsTree() throws Exception {
		// Each run gets its own temporary folder, so report.html and the files folder start empty.
		File folder = Files.createTempDirectory("ontologyVis").toFile();
		Files.writeString(new File(folder, "observations.tsv").toPath(),
				"Ontology Code\tObservation Code\tQuantification value\tQuantification code\n"
						+ "GO:0006096\tP12345\t2.5\tquant\nGO:0009507\tP12345\t2.5\tquant\nGO:0004803\tQ11111\t1\tquant\n"
						+ "GO:0000004\tQ22222\t1\tquant\nGO:0016301\tQ33333\t1\tquant\n");
		OntologyAndObservationsVisTool.main(new String[] { "-ontologyFile", "test/data/GOAndObservationsParser/gene_ontology.1_2.obo",
				"-ontologyObservationsFile", folder + "/observations.tsv", "-maxDepth", "2", "-allowedOntologySubsets", "goslim_generic",
				"-htmlReportFile", folder + "/report.html", "-htmlReportFilesPath", folder + "/files", "-showObservationItems", "true",
				"-oneTermOnlyAnnotation", "false", "-allowMultipleSuperClasses", "true" });

		String report = Files.readString(new File(folder, "report.html").toPath());
		// Each root row links pack-hierarchy2.html to that root's own JSON tree file, passed as
		// the oResults query parameter.
		assertTrue(report.contains("<tr><td>biological_process</td><td><a href='pack-hierarchy2.html?oResults=onto_tree0.json'>"));
		assertTrue(report.contains("<tr><td>molecular_function</td><td><a href='pack-hierarchy2.html?oResults=onto_tree2.json'>"));
		// the obsolete term and the term of another subset are left out, with a warning
		assertTrue(report.contains("WARNING: ontology code [GO:0000004]"));
		assertTrue(report.contains("WARNING: ontology code [GO:0004803]"));
		// The page, its script and its style sheet must be written beside the tree files, or the
		// links above would open nothing.
		for (String resource : new String[] { "pack-hierarchy2.html", "d3.v3.js", "style.css" }) {
			assertTrue(new File(folder, "files/" + resource).length() > 0);
		}

		JSONObject tree = (JSONObject) new JSONParser().parse(Files.readString(new File(folder, "files/onto_tree0.json").toPath()));
		assertEquals("biological_process", tree.get("name"));
		// Children are read by position, so this also checks their order: metabolic process comes
		// first under the root, and glycolytic process comes first under it.
		JSONObject metabolic = (JSONObject) ((JSONArray) tree.get("children")).get(0);
		assertEquals("metabolic process", metabolic.get("name"));
		JSONObject glycolytic = (JSONObject) ((JSONArray) metabolic.get("children")).get(0);
		assertEquals("glycolytic process", glycolytic.get("name"));
		// With maxDepth 2 the tree stops at glycolytic process, which is flagged maxDepthReached
		// and takes the observation P12345 directly as its child.
		assertEquals(true, glycolytic.get("maxDepthReached"));
		assertEquals("P12345", ((JSONObject) ((JSONArray) glycolytic.get("children")).get(0)).get("name"));

		// a report named without a folder is written to the working folder
		File bare = new File(folder.getName() + ".html");
		// The report is given only a file name, with one root and no warnings; delete returning
		// true proves the file was made in the working folder, and it also removes it.
		new OntologyAndObservationsVisReport(bare.getName(), folder + "/files", List.of("root"), List.of()).writeReport();
		assertTrue(bare.delete());
	}
}
