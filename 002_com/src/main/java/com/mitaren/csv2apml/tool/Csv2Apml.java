package com.mitaren.csv2apml.tool;

import com.mitaren.general.CsvReader;

import java.math.BigInteger;
import java.util.Map;

import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.PpidCollectionType.Ppid;

/**
 * Reads peptide annotations from the columns of a CSV file into APML features.
 */
public class Csv2Apml {

	/**
	 * Adds to the feature's ppids one ppid read from the line's mapped columns: pepSequence,
	 * ppidScore, modifications ("[position] description" items separated by '|'), proteinAccession,
	 * and the optional scoringSchemeName (the column naming the score) and statisticalMeasure (a
	 * column whose value is added as a second score); a mapping to null leaves that part out. A line
	 * without a peptide sequence adds nothing.
	 */
	public static void addAnnotation(CsvReader reader, String line, FeatureType feature,
			String annotationSourceType, Map<String, String> columnMapping) {
		// Values are read as optional. A missing column or a blank field gives null, so a blank
		// sequence drops the whole line.
		String sequence = getValue(reader, line, columnMapping.get("pepSequence"));
		if (sequence == null) {
			return;
		}
		Ppid ppid = new Ppid();
		ppid.setPeptideSequence(sequence);
		ppid.setAnnotationSourceType(annotationSourceType);
		FeatureType.Coordinate coordinate = feature.getCoordinate();
		ppid.setMs2ScanRt(coordinate.getRt());
		// The precursor m/z is narrowed to float, so digits beyond float precision are lost.
		ppid.setPrecursorMz((float) coordinate.getMz());
		if (coordinate.getCharge() != null) {
			ppid.setCharge(BigInteger.valueOf(coordinate.getCharge()));
		}

		String score = getValue(reader, line, columnMapping.get("ppidScore"));
		if (score != null) {
			Ppid.Ms2SearchScore searchScore = new Ppid.Ms2SearchScore();
			String scoringScheme = getValue(reader, line, columnMapping.get("scoringSchemeName"));
			// With no scheme column, or a blank scheme, the score is named after its column. A
			// "ppidScore" mapped to "Mascot" gives the name "Mascot".
			searchScore.setName(scoringScheme == null ? columnMapping.get("ppidScore") : scoringScheme);
			searchScore.setValue(score);
			searchScore.setType(annotationSourceType);
			ppid.getMs2SearchScore().add(searchScore);
		}
		String measure = getValue(reader, line, columnMapping.get("statisticalMeasure"));
		if (measure != null) {
			Ppid.Ms2SearchScore statisticalMeasure = new Ppid.Ms2SearchScore();
			statisticalMeasure.setName(columnMapping.get("statisticalMeasure"));
			statisticalMeasure.setValue(measure);
			statisticalMeasure.setType("statistical measure");
			ppid.getMs2SearchScore().add(statisticalMeasure);
		}

		String modifications = getValue(reader, line, columnMapping.get("modifications"));
		if (modifications != null) {
			ppid.setModifications(new Ppid.Modifications());
			// '|' is a regex metacharacter and must be escaped to split on it literally.
			for (String item : modifications.split("\\|")) {
				Ppid.Modifications.Modification modification = new Ppid.Modifications.Modification();
				// Every item needs a '[' before a ']'. "[3] Oxidation" gives position 3 and
				// description "Oxidation". An item without them throws, and so does a position
				// that is not an integer.
				String position = item.substring(item.indexOf('[') + 1, item.indexOf(']'));
				modification.setPosition(new BigInteger(position.trim()));
				modification.setDescription(item.substring(item.indexOf(']') + 1).trim());
				modification.setMs2SearchType(annotationSourceType);
				ppid.getModifications().getModification().add(modification);
			}
		}

		String accession = getValue(reader, line, columnMapping.get("proteinAccession"));
		if (accession != null) {
			ppid.setProteins(new Ppid.Proteins());
			Ppid.Proteins.Protein protein = new Ppid.Proteins.Protein();
			protein.setAccessionNum(accession);
			ppid.getProteins().getProtein().add(protein);
		}

		// The ppids container is made on the first annotation. count is reset after every add, so
		// it always equals the list size.
		if (feature.getPpids() == null) {
			feature.setPpids(new FeatureType.Ppids());
		}
		feature.getPpids().getPpid().add(ppid);
		feature.getPpids().setCount(BigInteger.valueOf(feature.getPpids().getPpid().size()));
	}

	private static String getValue(CsvReader reader, String line, String column) {
		return column == null ? null : reader.getFieldValue(line, column, true);
	}
}
