/*
 * Command-line entry point that reads an action and its named parameters, builds the matching tool
 * and runs it, then prints the total run time. Each action reads its own parameters through Utils
 * before it constructs its tool.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Date;

import javax.xml.bind.JAXBException;

public class MassCombMain {

	public static final String ACTION_DBSEARCHCONVERT ="DBSEARCHCONVERT";
	public static final String ACTION_XTANDEM_SEARCH ="XTANDEMSEARCH";
	public static final String ACTION_MSPICTURE ="MSPICTURE";
	public static final String ACTION_FASTA_VALIDATOR ="FASTAVALIDATOR";
	public static final String ACTION_FILESPLITTER ="FILESPLITTER";

	/**
	 * Any non-empty argument list passes this check. Each action then checks its own parameters in
	 * readParametersAndRunRespectiveTool.
	 */
	public static void main(String[] args) throws JAXBException, IOException, URISyntaxException, Exception {
		if (args.length == 0) {
			System.err
			.println("Usage: java -jar MassCombTool.jar -action action [parameter name/value tuples] [-parametersFile parametersFile] ");
			throw new RuntimeException("wrong arguments");
		}
		Date startDate = new Date();
		readParametersAndRunRespectiveTool(args);

		Date endDate = new Date();
		// The time is shown in whole seconds, because integer division turns 2,500 ms into 2.
		System.out.println("Took " + ((endDate.getTime() - startDate.getTime()) / 1000) + " seconds");
	}

	private static void readParametersAndRunRespectiveTool(String[] args) throws Exception {
		String action = Utils.getCmdParameter(args, "action", true);

		// Actions are compared case-sensitively against the constants above.
		if (action.equals(ACTION_DBSEARCHCONVERT)) {
			String inputFile = Utils.getCmdParameter (args, "inputFile", true);
			String outputFile = Utils.getCmdParameter (args, "outputFile", true);
			String fileGrouping = Utils.getCmdParameter (args, "fileGrouping", true);
			String searchResultsFormat = Utils.getCmdParameter (args, "searchResultsFormat", true);
			// Defaults to true. A non-empty value sets it to true only when it is exactly "true",
			// so "TRUE" or "yes" gives false.
			boolean isMs2SpectrumIdStartingAtZero = true;
			String isMs2SpectrumIdStartingAtZeroVal = Utils.getCmdParameter(args, "isMs2SpectrumIdStartingAtZero", false);
			boolean outputMsMsFragmentationData = Utils.getBooleanCmdParameter(args, "outputMsMsFragmentationData", true);			
			if (!isMs2SpectrumIdStartingAtZeroVal.equals(""))
				isMs2SpectrumIdStartingAtZero = isMs2SpectrumIdStartingAtZeroVal.equals("true");

			DBSearchResultConverter.convert2MzIdentML(searchResultsFormat, inputFile, outputFile, fileGrouping, isMs2SpectrumIdStartingAtZero, outputMsMsFragmentationData);
		}
		else if (action.equals(ACTION_XTANDEM_SEARCH)) {
			String parametersFile = Utils.getCmdParameter (args, "parametersFile", true);
			String outputFile = Utils.getCmdParameter (args, "outputFile", true);
			String inputFile = Utils.getCmdParameter (args, "inputFile", true);
			String fileGrouping = Utils.getCmdParameter (args, "fileGrouping", true);
			String outReport = Utils.getCmdParameter(args, "outReport", false);
			// outputTsv is fetched with true, like outputFile, while outReport and
			// outReportPicturesPath are fetched with false.
			String outputTsv =  Utils.getCmdParameter(args, "outputTsv", true);
			String outReportPicturesPath = Utils.getCmdParameter(args, "outReportPicturesPath", false);

			XTandemWrapper xTandemWrapper = new XTandemWrapper(parametersFile, inputFile, outputFile, fileGrouping, outputTsv, outReport, outReportPicturesPath);
			xTandemWrapper.runXTandem();
		}
		else if (action.equals(ACTION_MSPICTURE)) {
			String parametersFile = Utils.getCmdParameter(args, "parametersFile", true);
			String outputFile = Utils.getCmdParameter (args, "outputFile", true);
			String picturesPath = Utils.getCmdParameter (args, "picturesPath", true);
			String inputFile = Utils.getCmdParameter (args, "inputFile", true);
			String fileGrouping = Utils.getCmdParameter (args, "fileGrouping", true);
			// The flag for inputFormat is true only for single grouping, so for a file set it is
			// fetched with false, as outReport is above.
			String inputFormat = Utils.getCmdParameter (args, "inputFormat", fileGrouping.equals(DBSearchResultConverter.FILE_TYPE_SINGLE));

			MsPictureWrapper msPictureWrapper = new MsPictureWrapper (parametersFile, inputFile, outputFile, picturesPath, fileGrouping, inputFormat);
			msPictureWrapper.runTool();
		}
		else if (action.equals(ACTION_FASTA_VALIDATOR)) {
			String fastaFile = Utils.getCmdParameter(args, "fastaFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			String expressions = Utils.getCmdParameter(args, "expressions", true);
			String maxLengthSequenceLine = Utils.getCmdParameter(args, "maxLengthSequenceLine", true);
			// A non-numeric value throws NumberFormatException here, before the validator is
			// built.
			int maxLengthSequenceLineValue =  Integer.parseInt(maxLengthSequenceLine);

			FastaValidator fastaValidator = new FastaValidator(fastaFile, outputFile, expressions, maxLengthSequenceLineValue);
			fastaValidator.runTool();
		}
		else if (action.equals (ACTION_FILESPLITTER)) {
			String inputFile = Utils.getCmdParameter(args, "inputFile", true);
			String outputFile = Utils.getCmdParameter(args, "outputFile", true);
			// Both patterns pass through unescapeGalaxyString before FileSplitter compiles them,
			// while the extension is used as given.
			String splitExpression =  Utils.unescapeGalaxyString(Utils.getCmdParameter (args, "splitExpression", true));
			String nameExpression =  Utils.unescapeGalaxyString(Utils.getCmdParameter (args, "nameExpression", true));
			String extension = Utils.getCmdParameter (args, "extension", true);
			FileSplitter.splitUp(inputFile, splitExpression, nameExpression, outputFile, extension);
		}
		else {
			// An unrecognised action runs no tool and only fetches parametersFile with the true
			// flag.
			Utils.getCmdParameter(args, "parametersFile", true);
		}
	}
}
