/*
 * Loads a mapping file into a map from ids to lists of ontology terms, then copies a delimited
 * results file row by row and appends the matching terms to each row. When an observations file
 * name is given, it also writes one tab-separated row per term for every annotated entry with a
 * non-zero quantification. The constructor must run first, since addOterms reads only the map it
 * builds. addOterms also fills the two counters that the getters return.
 */
package com.mitaren.mo.annotation.utils;

import com.mitaren.general.CsvReader;
import com.mitaren.general.CsvWriter;
import com.mitaren.general.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Annotates the entries of a results file with ontology terms taken from a
 * mapping file, and optionally writes an ontology observations file
 * 
 */
public class Results2OMapper {

	private String idColName;
	private String mappingIdPrefix;
	private String ontologyTermColName;
	private int totalNrEntries;
	private int totalAnnotatedEntries;

	/**
	 * map of ids and corresponding ontology terms
	 */
	private Map<String, List<String>> ids2OntologyGlobalMap;

	/**
	 * Builds ids2OntologyGlobalMap from ontologyMappingFileName, reading the term column or
	 * columns named in ontologyTermColName.
	 */
	public Results2OMapper(String idColName, String mappingIdPrefix,
			String ontologyTermColName, String ontologyMappingFileName)
			throws IOException {
		this.idColName = idColName;
		this.mappingIdPrefix = mappingIdPrefix;
		this.ontologyTermColName = ontologyTermColName;

		this.ids2OntologyGlobalMap = new HashMap<String, List<String>>();

		// A comma-separated name such as "GO,KEGG" splits into two column names, and each one is
		// read into the same map in turn.
		if (this.ontologyTermColName.split(",").length >= 2) {
			String[] termColNames = this.ontologyTermColName.split(",");
			for (String termColName : termColNames) {
				CsvReader.updateMapWithCsv(ids2OntologyGlobalMap,
						ontologyMappingFileName, this.idColName, true,
						termColName, true, ";", ";", true);
			}
		} else {
			CsvReader.updateMapWithCsv(ids2OntologyGlobalMap,
					ontologyMappingFileName, this.idColName, true,
					this.ontologyTermColName, true, ";", ";", true);
		}

		// The prefix is stripped from the map keys only when it is non-blank. The input ids get
		// the same treatment in addOterms, so both sides can match.
		if (this.mappingIdPrefix != null
				&& !this.mappingIdPrefix.trim().equals("")) {
			ids2OntologyGlobalMap = removePrefixFromKey(ids2OntologyGlobalMap,
					this.mappingIdPrefix);
		}
	}

	/**
	 * 
	 * @param inputFileName
	 * @param inputIdColumnName
	 * @param inputIdPrefix
	 * @param outputFileName
	 * @param outputObservationsFileName 
	 * @param quantifColumn 
	 * @param removeWhiteSpacesFromOterms 
	 * @throws IOException
	 */
	public void addOterms(String inputFileName, String inputIdColumnName,
			String inputIdPrefix, String outputFileName, String outputObservationsFileName,
			String quantifColumn, boolean removeWhiteSpacesFromOterms) throws IOException {

		// Closed in the finally block together with both writers, even when a row fails.
		CsvReader reader = new CsvReader(inputFileName, 1);

		CsvWriter writer = null;

		CsvWriter observationsFileWriter = null;
		try {
			writer = new CsvWriter(outputFileName);
			if (outputObservationsFileName!=null) {
				observationsFileWriter = new CsvWriter(outputObservationsFileName);
			}

			String header = reader.getHeaderLine(1) + reader.getSeparator()
					+ "Ontology terms";
			writer.writeLine(header);
			if (observationsFileWriter != null) {
				observationsFileWriter.writeLine("Ontology Code\tObservation Code\tQuantification value\tQuantification code");
			}

			String line;
			String inputItemId;
			String quantificationValue;
			String quantificationCode;
			// The counters are reset on each call, so the getters report only the most recent
			// file.
			totalNrEntries = 0;
			totalAnnotatedEntries = 0;
			while (reader.hasMoreLines()) {
				totalNrEntries++;
				line = reader.getNextLine();
				inputItemId = reader.getFieldValue(line, inputIdColumnName);
				if (inputIdPrefix != null
						&& !inputIdPrefix.trim().equals("")) {
					// replaceAll treats inputIdPrefix as a regular expression and removes every
					// match in the id, not only a leading one.
					inputItemId = inputItemId.replaceAll(inputIdPrefix, "");
					
				}
				List<String> oTermsList = ids2OntologyGlobalMap.get(inputItemId);
				// When the exact id has no terms, one trailing dot segment is cut and the lookup
				// is tried again. For example, "K123.4" falls back to "K123", but "K1.2.3" tries
				// only "K1.2".
				if (oTermsList == null && inputItemId.indexOf('.')>-1) {
					String moreGenericOrSuperClassId = 
							inputItemId.substring(0, inputItemId.lastIndexOf('.'));
					oTermsList = ids2OntologyGlobalMap.get(moreGenericOrSuperClassId);
				} 
				if (oTermsList != null) {
					totalAnnotatedEntries ++;
					
					String oTerms = Utils.listToString(oTermsList, "; ");
					
					if (removeWhiteSpacesFromOterms) {
						oTerms = oTerms.replaceAll(" ", "");
					}
					
					// The joined terms are wrapped in quotes, since they contain "; " separators.
					// Unannotated rows get no extra field.
					line = line + reader.getSeparator() + "\"" + oTerms + "\"";
					
					//---------------------------------
					//OBSERVATIONS
					//---------------------------------
					
					if (observationsFileWriter != null) {
						// Without a quantification column, each annotated entry gets the value "1"
						// with the code "dummy", so every one of them produces observation rows.
						if (quantifColumn!=null && !quantifColumn.equals("")) {                             
							quantificationValue = reader.getFieldValue(line, quantifColumn);
							quantificationCode = quantifColumn;
						} else {
							//enter 1 as a dummy quantification code and value
							quantificationValue = "1";
							quantificationCode = "dummy";
						}
						// A blank or zero quantification skips the observation rows. A value that
						// is not a number makes Double.parseDouble throw NumberFormatException.
						if (quantificationValue != null
								&& quantificationValue.trim().length()>0
								&& Double.parseDouble(quantificationValue) != 0) {
							for (String oTerm: oTermsList) {
								if (removeWhiteSpacesFromOterms) {
									oTerm = oTerm.replaceAll(" ", "");
								}
								observationsFileWriter.writeLine(oTerm
										+ "\t" + inputItemId
										+ "\t" + quantificationValue
										+ "\t" + quantificationCode);
							}
						}
					}
				} 
				// Every input row is written, whether or not it was annotated.
				writer.writeLine(line);
			}

		} finally {
			reader.close();
			if (writer != null) {
				writer.close();
			}
			if (observationsFileWriter!= null){
				observationsFileWriter.close();
			}
		}
	}

	/**
	 * @param map
	 *            Generates a new map with similar values, but with keys updated
	 *            with the prefix removed
	 * @param prefix
	 * @return
	 */
	private Map<String, List<String>> removePrefixFromKey(
			Map<String, List<String>> map, String prefix) {
		// If two keys become equal once the prefix is removed, the entry that comes later in the
		// iteration overwrites the earlier one.
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		String key;
		List<String> list;
		Iterator<Map.Entry<String, List<String>>> entriesIterator = map
				.entrySet().iterator();
		while (entriesIterator.hasNext()) {
			Map.Entry<String, List<String>> entry = entriesIterator.next();
			key = entry.getKey();
			list = entry.getValue();
			result.put(key.replaceAll(prefix, ""), list);
		}
		return result;
	}

	/**
	 * Stays 0 until addOterms has run.
	 */
	public int getTotalNrEntries() {
		return totalNrEntries;
	}

	public int getTotalAnnotatedEntries() {
		return totalAnnotatedEntries;
	}
}
