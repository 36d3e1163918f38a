/*
 * Checks FastaValidator both through MassCombMain and directly. A three-record FASTA written to a
 * temporary file is checked against a line-length limit and against JavaScript expressions. The
 * report holds one line per failing record, followed by a summary line.
 */
package com.mitaren.masscomb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class FastaValidatorTest {

	/**
	 * Record 1 splits its sequence over two short lines, record 2 has a 21-character sequence
	 * line, and record 3 has a header not starting with sp| and contains X residues.
	 */
	private static File fasta() throws Exception {
		File fasta = File.createTempFile("proteins", ".fasta");
		Files.writeString(fasta.toPath(), ">sp|P1|GOOD\nMKWVTFISLL\nLLFSSAYSR\n>sp|P2|LONG\nMKWVTFISLLLLFSSAYSRGV\n>tr|P3|BAD\nMKXXR\n");
		return fasta;
	}

	@Test
	public void reportsEachFailedCheck() throws Exception {
		File report = File.createTempFile("fasta", ".txt");
		// Expressions are separated by semicolons. Record 2 passes both expressions and fails only
		// the 20-character limit. Record 3 has five residues, so it passes sequence.length > 4 but
		// fails the first expression, which is the only one its report line names.
		MassCombMain.main(new String[] { "-action", "FASTAVALIDATOR", "-fastaFile", fasta().getPath(), "-outputFile",
				report.getPath(), "-maxLengthSequenceLine", "20", "-expressions",
				"header.indexOf('sp|') == 0 and sequence.indexOf('X') == -1; sequence.length > 4" });
		List<String> lines = Files.readAllLines(report.toPath());
		assertEquals(3, lines.size());
		assertEquals("Record 2\tsp|P2|LONG\tsequence line longer than 20 characters", lines.get(0));
		assertEquals("Record 3\ttr|P3|BAD\texpression is not true: header.indexOf('sp|') == 0 and sequence.indexOf('X') == -1", lines.get(1));
		assertEquals("Checked 3 records, 2 invalid", lines.get(2));
	}

	@Test
	public void expressionThatIsNotJavaScript() throws Exception {
		try {
			// A syntax error in the expression reaches the caller of runTool as an exception whose
			// message starts with the evaluation error text.
			new FastaValidator(fasta().getPath(), File.createTempFile("fasta", ".txt").getPath(), "sequence.length >>> (", 60).runTool();
			fail("an expression that is not JavaScript is an error");
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Error while evaluating script/expression"));
		}
	}
}
