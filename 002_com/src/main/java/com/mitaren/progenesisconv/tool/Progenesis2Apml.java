package com.mitaren.progenesisconv.tool;

import com.mitaren.csv2apml.tool.Csv2Apml;
import com.mitaren.general.CsvReader;
import com.mitaren.general.MathUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBException;

import syvara.parsers.apml.jaxb.AlignedFeatureType;
import syvara.parsers.apml.jaxb.AlignedFeaturesType;
import syvara.parsers.apml.jaxb.AlignmentType;
import syvara.parsers.apml.jaxb.Apml;
import syvara.parsers.apml.jaxb.DataProcessingType;
import syvara.parsers.apml.jaxb.FeatureType;
import syvara.parsers.apml.jaxb.SoftwareType;

/**
 * Converts a Progenesis annotated-peaks CSV into an in-memory APML alignment. Each data row
 * becomes one aligned feature, holding one feature per sample. The two column fields are
 * overwritten by every convert2Apml call and read during parsing, so one instance must not run two
 * conversions at once.
 */
public class Progenesis2Apml {

	private String statisticalMeasureColumn;
	private String scoringSchemeNameColumn;

	/**
	 * Converts a Progenesis comma-separated peak file into an APML object (in memory).
	 * 
	 * @param progenesisFilename location of Progenesis peak file
	 * @param scoringSchemeNameColumn name of the scoring scheme column to add to the APML file (optional)
	 * @param statisticalMeasureColumn name of the statistical measure column to add to the APML file (optional)
	 * @return the generated APML object
	 * @throws JAXBException wrong JAXB mapping
	 * @throws IOException wrong file
	 */
	public Apml convert2Apml(String progenesisFilename, String scoringSchemeNameColumn, String statisticalMeasureColumn)
			throws JAXBException, IOException {
		this.scoringSchemeNameColumn = scoringSchemeNameColumn;
		this.statisticalMeasureColumn = statisticalMeasureColumn;
		CsvReader progenesisPeaks = new CsvReader(progenesisFilename, 3);
		return parseAsProgenesisAnnotatedPeaksAndConvert(progenesisPeaks);
	}

	/**
	 * Function that will take a "Progenesis-annotated peaks" CSV file and convert it to an APML file.
	 * 
	 * @param progenesisPeaksAnnotated
	 *            a Progenesis-Annotated peaks csv file
	 * @throws IOException
	 *             Something unclear happened on the filesystem (e.g. deleted file)
	 */
	private Apml parseAsProgenesisAnnotatedPeaksAndConvert(CsvReader progenesisPeaksAnnotated)
			throws NumberFormatException, IOException {
		// Counting starts at the number of header lines, so error messages give the file line of
		// the row being parsed. A failure before the first data row reports the header count.
		int lineNumber = progenesisPeaksAnnotated.getNumberOfHeaderLines();
		int feature = 0;
		String line = null;
		double mz;
		int charge;
		try {
			// Build a Unique Apml file with the information parsed from the
			// Progenesis file
			Apml apml = new Apml();
			DataProcessingType dataProcessingType = new DataProcessingType();
			SoftwareType progenesisSoftware = new SoftwareType();
			progenesisSoftware.setType("Post-processing / alignment ");
			progenesisSoftware.setName("Progenesis");
			dataProcessingType.getSoftware().add(progenesisSoftware);
			apml.setDataProcessing(dataProcessingType);
			Apml.Data data = new Apml.Data();
			apml.setData(data);
			Apml.Data.Alignment alignment = new Apml.Data.Alignment();
			AlignmentType.FeatureSourceList fsl = new AlignmentType.FeatureSourceList();
			alignment.setFeatureSourceList(fsl);
			AlignedFeaturesType alignedFeatures = new AlignedFeaturesType();
			alignment.setAlignedFeatures(alignedFeatures);
			data.setAlignment(alignment);
			// Number of samples, derived from the distance between the per-sample column groups
			final String rtHeader = "Sample retention time (min)";
			// Assumes the per-sample "Intensity" group sits directly before the retention time
			// group, with one column per sample. Example: Intensity at 10 and retention time at 14
			// gives 4 samples.
			final int headersNumber = progenesisPeaksAnnotated.getFieldPosition(rtHeader, 1) - progenesisPeaksAnnotated.getFieldPosition("Intensity", 1);
			// The order of these names fixes the source order. Index i below pairs every
			// per-sample value array with sampleNames[i].
			String[] sampleNames = progenesisPeaksAnnotated.getArrayOfSubHeaderNames(rtHeader, headersNumber, 3);
			for (int i = 0; i < sampleNames.length; i++) {
				AlignmentType.FeatureSourceList.Source src = new AlignmentType.FeatureSourceList.Source();
				src.setLocation(sampleNames[i]);
				data.getAlignment().getFeatureSourceList().getSource().add(src);
			}
			data.getAlignment().getFeatureSourceList().setCount(sampleNames.length);
			int peak = 0;
			while (progenesisPeaksAnnotated.hasMoreLines()) {
				line = progenesisPeaksAnnotated.getNextLine();
				lineNumber++;
				peak++;
				// m/z and charge are parsed once per row and copied into every per-sample feature.
				// A non-numeric value throws and is rethrown with the line number.
				mz = Double.parseDouble(progenesisPeaksAnnotated.getFieldValue(line, "m/z"));
				charge = Integer.parseInt(progenesisPeaksAnnotated.getFieldValue(line, "Charge"));
				AlignedFeatureType alignedFeature = new AlignedFeatureType();
				// The aligned feature id is taken from the "#" column, which must hold an integer.
				alignedFeature.setId(new BigInteger(progenesisPeaksAnnotated.getFieldValue(line, "#")));
				data.getAlignment().getAlignedFeatures().getAlignedFeature().add(alignedFeature);
				AlignedFeatureType.Features features = new AlignedFeatureType.Features();
				alignedFeature.setFeatures(features);
				// Mapping to an APML compatible Feature entity
				features.setCount(new BigInteger("" + headersNumber));
				AlignedFeatureType.Coordinate coordinate = new AlignedFeatureType.Coordinate();
				alignedFeature.setCoordinate(coordinate);
				coordinate.setMz(mz);
				coordinate.setRt(Float.parseFloat(progenesisPeaksAnnotated.getFieldValue(line, "Retention time (min)")));
				coordinate.setCharge(charge);
				coordinate.setOtherDetails(progenesisPeaksAnnotated.getFieldValue(line, "Notes", true));
				final String[] rtArray = progenesisPeaksAnnotated.getArrayOfValues(line, rtHeader, headersNumber);
				final String[] intensityArray = progenesisPeaksAnnotated.getArrayOfValues(line, "Intensity",
						headersNumber);
				final String[] normAbArray = progenesisPeaksAnnotated.getArrayOfValues(line, "Normalized abundance",
						headersNumber);
				final String[] rawAbArray = progenesisPeaksAnnotated.getArrayOfValues(line, "Raw abundance",
						headersNumber);
				// The same index is used for the intensity and abundance arrays and for
				// sampleNames, so each of them must be at least as long as rtArray.
				for (int i = 0; i < rtArray.length; i++) {
					// Never reset between rows, so feature ids are unique across the file. With 3
					// samples, the second row gets ids 4 to 6.
					feature++;
					double intensity;
					double normAb;
					double rawAb;
					double sampleRt;
					// Sample retention time must parse as a number. The three values below go
					// through MathUtils.parseOptionalDouble instead.
					sampleRt = Double.parseDouble(rtArray[i]);
					intensity = MathUtils.parseOptionalDouble(intensityArray[i]);
					normAb = MathUtils.parseOptionalDouble(normAbArray[i]);
					rawAb = MathUtils.parseOptionalDouble(rawAbArray[i]);
					// convert all fields from the csv file to jaxb
					// generated file, and its sub entities
					AlignedFeatureType.Features.Feature feat = new AlignedFeatureType.Features.Feature();
					feat.setId(new BigInteger(feature + ""));
					feat.setSource(sampleNames[i]);
					FeatureType.Coordinate featureCoordinates = new FeatureType.Coordinate();
					featureCoordinates.setMz(mz);
					featureCoordinates.setRt((float) sampleRt);
					// Progenesis intensity maps to apex intensity, normalized abundance to
					// normalized intensity and raw abundance to intensity, all narrowed to float.
					featureCoordinates.setApexIntensity((float) intensity);
					featureCoordinates.setNormalizedIntensity((float) normAb);
					featureCoordinates.setIntensity((float) rawAb);
					featureCoordinates.setCharge(charge);
					feat.setCoordinate(featureCoordinates);
					alignedFeature.getFeatures().getFeature().add(feat);
					// Adding the annotations
					if (progenesisPeaksAnnotated.getFieldPosition("Best peptide match", 2, true) != -1) {
						Map<String, String> predyneMapping = new HashMap<String, String>();
						predyneMapping.put("pepSequence", "Sequence");
						predyneMapping.put("ppidScore", "Score");
						predyneMapping.put("modifications", "Variable modifications ([position] description)");
						predyneMapping.put("proteinAccession", "Protein");
						predyneMapping.put("scoringSchemeName", scoringSchemeNameColumn);
						predyneMapping.put("statisticalMeasure", statisticalMeasureColumn);

						Csv2Apml.addAnnotation(progenesisPeaksAnnotated, line, feat, "PROGENESIS", predyneMapping);
					}
				}
			}
			// peak counts the data rows, which is one aligned feature per row.
			data.getAlignment().getAlignedFeatures().setCount(new BigInteger("" + peak));
			return apml;
		} catch (Exception e) {
			throw new RuntimeException("Error while processing line [" + lineNumber + "]. Details: ", e);
		} finally {
			progenesisPeaksAnnotated.close();
		}
	}

}
