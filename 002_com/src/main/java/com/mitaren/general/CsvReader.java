package com.mitaren.general;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a separated text file (tab, comma or semicolon) with one or more header lines. Columns are
 * looked up by their name in the last header line. Double-quoted fields are unquoted, and a
 * separator inside quotes does not split.
 */
public class CsvReader {

	private BufferedReader reader;
	private String separator;
	private List<String> headerLines = new ArrayList<String>();
	private List<String[]> headerFields = new ArrayList<String[]>();
	private String nextLine;

	/**
	 * The separator is the one of tab, comma and semicolon that occurs most in the last header line.
	 */
	public CsvReader(String fileName, int nrHeaderLines) throws IOException {
		this(fileName, null, nrHeaderLines);
	}

	/**
	 * When separator is null, nrHeaderLines must be at least 1: the last header line is read to
	 * pick the separator.
	 */
	public CsvReader(String fileName, String separator, int nrHeaderLines) throws IOException {
		reader = new BufferedReader(new FileReader(fileName));
		for (int i = 0; i < nrHeaderLines; i++) {
			String line = readLine();
			if (line == null) {
				reader.close();
				throw new IOException("File [" + fileName + "] has fewer than " + nrHeaderLines + " header lines");
			}
			headerLines.add(line);
		}
		if (separator == null) {
			String header = headerLines.get(nrHeaderLines - 1);
			// Tab is the default. A candidate wins only if it gives strictly more fields, so ties
			// keep the earlier choice: "a,b;c" stays with comma. The -1 limit makes trailing
			// separators count.
			separator = "\t";
			for (String candidate : new String[] { ",", ";" }) {
				if (header.split(candidate, -1).length > header.split(separator, -1).length) {
					separator = candidate;
				}
			}
		}
		// The header lines are split only after the separator is fixed.
		this.separator = separator;
		for (String header : headerLines) {
			headerFields.add(getFields(header));
		}
		// One line is always read ahead, so hasMoreLines is exact. Blank lines between rows are
		// never returned.
		nextLine = readNonEmptyLine();
	}

	private String readLine() throws IOException {
		String line = reader.readLine();
		if (line != null && line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		return line;
	}

	private String readNonEmptyLine() throws IOException {
		String line = readLine();
		while (line != null && line.trim().length() == 0) {
			line = readLine();
		}
		return line;
	}

	public int getNumberOfHeaderLines() {
		return headerLines.size();
	}

	/**
	 * @param n 1-based number of the header line
	 * @return the raw header line
	 */
	public String getHeaderLine(int n) {
		return headerLines.get(n - 1);
	}

	public String getSeparator() {
		return separator;
	}

	public boolean hasMoreLines() {
		return nextLine != null;
	}

	public String getNextLine() throws IOException {
		String line = nextLine;
		nextLine = readNonEmptyLine();
		return line;
	}

	public void close() throws IOException {
		reader.close();
	}

	/**
	 * Splits a line into its unquoted fields.
	 */
	public String[] getFields(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes, a doubled quote is a literal quote: "a""b" gives a"b.
				if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (!inQuotes && line.startsWith(separator, i)) {
				fields.add(field.toString());
				field.setLength(0);
				i += separator.length() - 1;
			} else {
				field.append(c);
			}
			i++;
		}
		// The last field is always added. An empty line gives one empty field, and "a," gives "a"
		// and "".
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}

	public String getFieldValue(String line, String columnName) {
		return getFieldValue(line, columnName, false);
	}

	/**
	 * @param optional when true, null is returned for a column that is absent or a value that is
	 *            empty; when false, an absent column is an error
	 */
	public String getFieldValue(String line, String columnName, boolean optional) {
		// Data columns are always looked up in the last header line.
		int position = getFieldPosition(columnName, headerLines.size(), optional);
		String[] fields = getFields(line);
		// In a line shorter than the header, the missing fields read as "".
		String value = (position == -1 || position >= fields.length) ? "" : fields[position];
		if (optional && value.trim().length() == 0) {
			return null;
		}
		// A non-optional value is returned untrimmed, and may be empty.
		return value;
	}

	public int getFieldPosition(String name, int headerLine) {
		return getFieldPosition(name, headerLine, false);
	}

	/**
	 * @param headerLine 1-based number of the header line to search
	 * @param optional when true, -1 is returned for an absent name; when false, it is an error
	 * @return the 0-based column of the name
	 */
	public int getFieldPosition(String name, int headerLine, boolean optional) {
		String[] names = headerFields.get(headerLine - 1);
		for (int i = 0; i < names.length; i++) {
			// Header names are trimmed before comparing, the name asked for is not. With duplicate
			// names, the first column wins.
			if (names[i].trim().equals(name)) {
				return i;
			}
		}
		if (optional) {
			return -1;
		}
		throw new RuntimeException("Column [" + name + "] not found in header line " + headerLine);
	}

	private int getGroupPosition(String groupHeader) {
		// Header lines are searched from the first one. The first line holding the group name
		// gives its column.
		for (int i = 1; i <= headerLines.size(); i++) {
			int position = getFieldPosition(groupHeader, i, true);
			if (position != -1) {
				return position;
			}
		}
		throw new RuntimeException("Column group [" + groupHeader + "] not found in the header lines");
	}

	/**
	 * @return the n values of the line that start at the column where groupHeader stands in the
	 *         header lines
	 */
	public String[] getArrayOfValues(String line, String groupHeader, int n) {
		String[] fields = getFields(line);
		int start = getGroupPosition(groupHeader);
		String[] values = new String[n];
		for (int i = 0; i < n; i++) {
			// A line too short for the group is padded with "".
			values[i] = start + i < fields.length ? fields[start + i] : "";
		}
		return values;
	}

	/**
	 * @return the n names of header line headerLine (1-based) that start at the column where
	 *         groupHeader stands
	 */
	public String[] getArrayOfSubHeaderNames(String groupHeader, int n, int headerLine) {
		return getArrayOfValues(getHeaderLine(headerLine), groupHeader, n);
	}

	/**
	 * Adds to map, for each row of the file (one header line), the terms of the value field to the
	 * list of each key of the key field. Terms are trimmed, and empty ones are skipped.
	 * 
	 * @param splitKeys whether the key field is split on keySeparator into several keys
	 * @param splitValues whether the value field is split on valueSeparator into several terms
	 * @param uniqueValues whether a term already in a key's list is skipped
	 */
	public static void updateMapWithCsv(Map<String, List<String>> map, String fileName, String keyColumn,
			boolean splitKeys, String valueColumn, boolean splitValues, String keySeparator, String valueSeparator,
			boolean uniqueValues) throws IOException {
		CsvReader reader = new CsvReader(fileName, 1);
		try {
			while (reader.hasMoreLines()) {
				String line = reader.getNextLine();
				String keyField = reader.getFieldValue(line, keyColumn, true);
				String valueField = reader.getFieldValue(line, valueColumn, true);
				if (keyField == null || valueField == null) {
					continue;
				}
				// Both separators are regular expressions, so characters such as '|' or '.' must
				// be escaped.
				String[] keys = splitKeys ? keyField.split(keySeparator) : new String[] { keyField };
				String[] values = splitValues ? valueField.split(valueSeparator) : new String[] { valueField };
				for (String key : keys) {
					key = key.trim();
					if (key.length() == 0) {
						continue;
					}
					// A key gets an entry even when none of its terms survive trimming.
					List<String> terms = map.get(key);
					if (terms == null) {
						terms = new ArrayList<String>();
						map.put(key, terms);
					}
					for (String value : values) {
						value = value.trim();
						if (value.length() > 0 && !(uniqueValues && terms.contains(value))) {
							terms.add(value);
						}
					}
				}
			}
		} finally {
			reader.close();
		}
	}
}
