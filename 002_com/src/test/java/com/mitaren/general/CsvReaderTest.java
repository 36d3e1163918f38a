/*
 * Tests CsvReader on temporary files. The cases cover quoted fields holding separators and doubled
 * quotes, skipped empty lines, and optional versus required columns. They also cover columns
 * grouped under several header lines and building a key-to-terms map from a tab-separated mapping
 * file.
 */
package com.mitaren.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CsvReaderTest {

	/**
	 * Writes the content to a new temporary file and returns its path for the reader.
	 */
	private static String file(String content) throws Exception {
		File file = File.createTempFile("csv", ".txt");
		Files.writeString(file.toPath(), content);
		return file.getPath();
	}

	@Test
	public void quotedFieldsOptionalValuesAndMissingColumns() throws Exception {
		// The second argument is the number of header lines; the test expects ';' to be found as
		// the separator from the header.
		CsvReader reader = new CsvReader(file("id;name;value\n1;\"a;b\";\n\n2;\"say \"\"hi\"\"\";3\n"), 1);
		assertEquals(";", reader.getSeparator());
		String line = reader.getNextLine();
		assertEquals("a;b", reader.getFieldValue(line, "name"));
		assertEquals("", reader.getFieldValue(line, "value"));
		// With the optional flag, an empty value and a missing column both give null instead of an
		// empty string or an error.
		assertNull(reader.getFieldValue(line, "value", true));
		assertNull(reader.getFieldValue(line, "absent", true));
		try {
			reader.getFieldValue(line, "absent");
			fail("a column that is not there is an error");
		} catch (RuntimeException e) {
			assertEquals("Column [absent] not found in header line 1", e.getMessage());
		}
		line = reader.getNextLine(); // the empty line is skipped
		assertEquals("say \"hi\"", reader.getFieldValue(line, "name"));
		assertEquals(false, reader.hasMoreLines());
		reader.close();
	}

	@Test
	public void groupsOfColumnsUnderSeveralHeaderLines() throws Exception {
		CsvReader reader = new CsvReader(file(",Intensity,,RT,\n,Control,,,\n#,S1,S2,S1,S2\n7,10,20,1.5,1.6\n"), 3);
		assertEquals(3, reader.getFieldPosition("RT", 1));
		assertEquals(-1, reader.getFieldPosition("RT", 3, true));
		assertEquals(1, reader.getFieldPosition("Control", 2, true));
		assertArrayEquals(new String[] { "S1", "S2" }, reader.getArrayOfSubHeaderNames("RT", 2, 3));
		assertArrayEquals(new String[] { "1.5", "1.6" }, reader.getArrayOfValues(reader.getNextLine(), "RT", 2));
		reader.close();
	}

	@Test
	public void mapOfTermsPerKey() throws Exception {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		String mapping = file("ID\tTerms\nP1;P2\tGO:1; GO:2;;\nP1\tGO:2;GO:3\nP3\t\n");
		// As the assertions show, keys split on ';' so that P1 and P2 both get the first line's
		// terms. Terms are trimmed and empty ones dropped, and GO:2, seen twice for P1, appears
		// once. P3, which has no terms, gets no entry.
		CsvReader.updateMapWithCsv(map, mapping, "ID", true, "Terms", true, ";", ";", true);
		assertEquals(Arrays.asList("GO:1", "GO:2", "GO:3"), map.get("P1"));
		assertEquals(Arrays.asList("GO:1", "GO:2"), map.get("P2"));
		assertNull(map.get("P3"));
	}
}
