package com.mitaren.progenesisconv.tool;

import com.mitaren.general.Utils;

import java.util.Date;

import syvara.io.OutputUtils;
import syvara.parsers.apml.jaxb.Apml;

/**
 * Command-line entry point that writes a Progenesis peak file out as an APML file.
 */
public class ProgenesisConversionTool {

	/**
	 * The function to convert a file from one format to another. This
	 * function calls an instance of {@link Progenesis2Apml} which will take
	 * care of a specific input/output format conversion
	 * 
	 * @param args
	 *            input file for the conversion process
	 *            
	 * @throws Exception
	 *            on wrong arguments or a failed conversion
	 */
	public static void main(String[] args) throws Exception {

		// hold the filename of the input to the parser
		String progenesisFilename;
		String apmlFile;
		String scoringSchemeNameColumn;
		String statisticalMeasureColumn;

		// With no arguments at all, the usage text is printed and the run fails.
		if (args.length == 0) {
			System.err
					.println("Usage: java -jar ProgenesisConv.jar"
							+ " -progenesisFile filename -apmlFile apmlFilename [-scoringSchemeNameColumn scoringSchemeNameColumn -statisticalMeasureColumn statisticalMeasureColumn]");
			throw new RuntimeException("wrong arguments");
		}
		Date start = new Date();

		progenesisFilename = Utils.getCmdParameter(args, "progenesisFile", true);
		apmlFile = Utils.getCmdParameter(args, "apmlFile", true);
		scoringSchemeNameColumn = Utils.getCmdParameter(args,
				"scoringSchemeNameColumn", false);
		// An empty optional column name is turned into null, so it is handled the same as an
		// absent one.
		if (scoringSchemeNameColumn == null
				|| scoringSchemeNameColumn.length() == 0) {
			scoringSchemeNameColumn = null;
		}
		statisticalMeasureColumn = Utils.getCmdParameter(args,
				"statisticalMeasureColumn", false);
		if (statisticalMeasureColumn == null
				|| statisticalMeasureColumn.length() == 0) {
			statisticalMeasureColumn = null;
		}
		int sampleNumber = runProgenesisConversionTool(progenesisFilename,
				apmlFile, scoringSchemeNameColumn, statisticalMeasureColumn);
		Date end = new Date();
		System.out.println("Alignment size in Progenesis file=[" + sampleNumber
				+ " samples]");
		// Integer division truncates to whole seconds, so 1999 ms prints 1.
		System.out.println("Took " + (end.getTime() - start.getTime()) / 1000
				+ " seconds");
	}

	/**
	 * Returns the feature count of the first aligned feature, which is the number of samples. The
	 * APML file is written before the emptiness check, so an empty file stays on disk when this
	 * throws.
	 */
	public static int runProgenesisConversionTool(String progenesisFilename,
			String apmlFile, String scoringSchemeNameColumn,
			String statisticalMeasureColumn) throws Exception {

		// parser for the Progenesis format
		Progenesis2Apml pg2Apml = new Progenesis2Apml();

		// call the parser and save the results in a Apml file
		Apml apml = pg2Apml.convert2Apml(progenesisFilename,
				scoringSchemeNameColumn, statisticalMeasureColumn);
		OutputUtils.marshalApmlToFile(apml, apmlFile);
		int expressionProfileSize = 0;
		if (apml.getData().getAlignment().getAlignedFeatures()
				.getAlignedFeature().size() > 0) {
			expressionProfileSize = apml.getData().getAlignment()
					.getAlignedFeatures().getAlignedFeature().get(0)
					.getFeatures().getFeature().size();
		} else {
			throw new RuntimeException(
					"Generated file is empty. Check your input file for problems!");
		}
		return expressionProfileSize;
	}
}
