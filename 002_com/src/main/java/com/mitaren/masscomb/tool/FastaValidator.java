package com.mitaren.masscomb.tool;

import com.mitaren.general.JavaScriptEngine;
import com.mitaren.general.JavaScriptEngine.ObjectNameMapping;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Checks each record of a FASTA file (a '>' header line and the sequence lines after it): no
 * sequence line longer than the maximum, and every expression true. The expressions are JavaScript
 * boolean expressions separated by ';', with the record bound as header (the header line without
 * '>') and sequence (its sequence lines joined).
 */
public class FastaValidator {

	private String fastaFile;
	private String outputFile;
	private String[] expressions;
	private int maxLengthSequenceLine;

	private FileWriter report;
	private int nrInvalid;

	public FastaValidator(String fastaFile, String outputFile, String expressions, int maxLengthSequenceLine) {
		this.fastaFile = fastaFile;
		this.outputFile = outputFile;
		// A ';' inside an expression splits it too. split drops trailing empty pieces, and runTool
		// skips the blank ones.
		this.expressions = expressions.split(";");
		this.maxLengthSequenceLine = maxLengthSequenceLine;
	}

	/**
	 * Writes one line per failed check (record number, header, what failed), then the number of
	 * records checked and the number found invalid.
	 */
	public void runTool() throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(fastaFile));
		report = new FileWriter(outputFile);
		try {
			int nrRecords = 0;
			String header = null;
			StringBuilder sequence = new StringBuilder();
			String tooLongLine = null;
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines before the first '>' belong to no record. They are dropped when the first
				// header resets the sequence.
				if (line.startsWith(">")) {
					if (header != null) {
						checkRecord(nrRecords, header, sequence.toString(), tooLongLine);
					}
					// Records are numbered from 1.
					nrRecords++;
					header = line.substring(1);
					sequence.setLength(0);
					tooLongLine = null;
				} else {
					// Only the first over-long line of a record is kept. Length is measured before
					// trimming, so trailing spaces count; the sequence is built from trimmed
					// lines.
					if (line.length() > maxLengthSequenceLine && tooLongLine == null) {
						tooLongLine = line;
					}
					sequence.append(line.trim());
				}
			}
			// The last record has no next header to trigger its check.
			if (header != null) {
				checkRecord(nrRecords, header, sequence.toString(), tooLongLine);
			}
			report.write("Checked " + nrRecords + " records, " + nrInvalid + " invalid\n");
			System.out.println("Checked " + nrRecords + " records, " + nrInvalid + " invalid");
		} finally {
			reader.close();
			report.close();
		}
	}

	private void checkRecord(int recordNumber, String header, String sequence, String tooLongLine) throws Exception {
		boolean valid = true;
		if (tooLongLine != null) {
			fail(recordNumber, header, "sequence line longer than " + maxLengthSequenceLine + " characters");
			valid = false;
		}
		for (String expression : expressions) {
			if (expression.trim().length() == 0) {
				continue;
			}
			Object result = JavaScriptEngine.evalScript(expression, new ObjectNameMapping(header, "header"),
					new ObjectNameMapping(sequence, "sequence"));
			// Any result other than Boolean true counts as a failure, including null or a
			// non-boolean value.
			if (!Boolean.TRUE.equals(result)) {
				fail(recordNumber, header, "expression is not true: " + expression.trim());
				valid = false;
			}
		}
		// A record counts as invalid once, however many checks it fails.
		if (!valid) {
			nrInvalid++;
		}
	}

	private void fail(int recordNumber, String header, String reason) throws IOException {
		report.write("Record " + recordNumber + "\t" + header + "\t" + reason + "\n");
	}
}
