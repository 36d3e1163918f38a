/*
 * Runs one search-result conversion on its own thread and keeps any failure as a message instead
 * of throwing. The caller starts it, joins it, and then reads succeeded() and getError(). X!Tandem
 * results go straight to the Tandem2mzid converter. pepXML results first have a metadata block
 * stripped into a temporary copy; that copy goes to the external idconvert program, whose output
 * is renamed to the requested path.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import uk.ac.liv.mzidconverters.Tandem2mzid;

public class DBSearchResultConverterThread extends Thread {
	public static final String RESULTS_FORMAT_XTANDEM = "xtandem";
	public static final String RESULTS_FORMAT_OMSSA = "omssa";
	public static final String RESULTS_FORMAT_PD_PEPXML = "proteomediscoverer_pepxml";

	/**
	 * Empty means no error. run and convertPdPepXml2MzIdentML set it to the exception message, or
	 * to the exception text when the message is null.
	 */
	private String threadError = "";
	private String searchResultsFormat;
	private String inputFile;
	private String outputFile;
	private boolean isMs2SpectrumIdStartingAtZero;
	private boolean outputMsMsFragmentationData;

	public DBSearchResultConverterThread(String searchResultsFormat, String inputFile, String outputFile, boolean isMs2SpectrumIdStartingAtZero, boolean outputMsMsFragmentationData) {
		this.searchResultsFormat = searchResultsFormat;
		this.inputFile = inputFile;
		this.outputFile = outputFile;
		this.isMs2SpectrumIdStartingAtZero = isMs2SpectrumIdStartingAtZero;
		this.outputMsMsFragmentationData = outputMsMsFragmentationData;
	}

	/**
	 * A failure is printed, then rethrown with the converter's message prefixed, and run stores
	 * that message.
	 */
	public static void convertXTandem2MzIdentML(String xTandemFile, String resultFile, boolean isMs2SpectrumIdStartingAtZero, boolean outputMsMsFragmentationData) throws Exception {
		try { 
			new Tandem2mzid(xTandemFile,resultFile,
				"MS:1001348", "MS:1000584", isMs2SpectrumIdStartingAtZero, outputMsMsFragmentationData);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new Exception ("Error while trying to convert from XTandem to mzIdentML: " + e.getMessage());
		}
	}

	private void convertPdPepXml2MzIdentML(String inputFileName, String outputFileName) {
		try {
			String newInputFile = removeProblematicMetadata (inputFileName);
			String outputFolder = new File (outputFileName).getParent();
			Utils.makeOutputFolderStructure (outputFolder);
			// idconvert names its output after the pepXML run's base_name: give it a folder of its own
			File idConvertFolder = Files.createTempDirectory(new File(outputFolder).toPath(), "idconvert").toFile().getAbsoluteFile();
			String outputFolderParam = " -o " + idConvertFolder + " ";
			// On Windows the program is called by name with .exe and no folder; elsewhere it is
			// taken from the bin folder under the user's home.
			String execExt = Utils.isWindows()?".exe":"";
			String toolLocation = Utils.isWindows()?"":System.getProperty("user.home") + "/bin/./";
			String toolCommand = toolLocation + "idconvert" + execExt + " " + newInputFile + " " + outputFolderParam;
			Utils.execCommand(toolCommand, null, true, -1);
			// The temporary folder starts empty, so its first entry is taken as idconvert's
			// result, renamed to the output name, and the emptied folder is deleted.
			String idConvertOutput = idConvertFolder.listFiles()[0].getPath();
			Utils.renameFile (idConvertOutput, outputFileName);
			idConvertFolder.delete();
		}
		catch (Exception e) {
			this.threadError = e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	/**
	 * Streams the pepXML into a new temporary file and returns its path. Every event is copied
	 * except those of a search_summary element whose two preceding start tags were summary and
	 * then analysis_summary.
	 */
	private String removeProblematicMetadata(String inputFile) throws XMLStreamException, IOException {
		XMLInputFactory inFactory = XMLInputFactory.newInstance();
		inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		FileInputStream inputStream = new FileInputStream(inputFile);
		XMLEventReader eventReader = inFactory.createXMLEventReader(inputStream);
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		String newInputFile = Utils.getNewTempFile(true);
		FileWriter fileWriter = new FileWriter(newInputFile);
		XMLEventWriter writer = factory.createXMLEventWriter(fileWriter);
		
		try {
			int countRemovedMetadata = 0;
			// depth inside the metadata element being removed; 0 outside it
			int removedDepth = 0;
			// A bounded window of recent start-tag names. Only the last two are read, and names
			// inside a removed element are recorded too.
			List<String> last10StartEvents = new ArrayList<>();
			while (eventReader.hasNext()) {
				XMLEvent currentEvent = eventReader.nextEvent();
				String eventName = "";
				if (currentEvent.getEventType() == XMLEvent.START_ELEMENT) {
					eventName = currentEvent.asStartElement().getName().toString();
					int indexLast = last10StartEvents.size() - 1;
					if (removedDepth > 0)
						removedDepth++;
					else if (eventName.equals("{http://regis-web.systemsbiology.net/pepXML}search_summary") && 
							last10StartEvents.get(indexLast).equals("{http://regis-web.systemsbiology.net/pepXML}summary") && 
							last10StartEvents.get(indexLast - 1).equals("{http://regis-web.systemsbiology.net/pepXML}analysis_summary")) {
						// The matching start tag is not written, because removedDepth is already 1
						// when the write check below runs.
						removedDepth = 1;
						countRemovedMetadata++;
					}
					
					if (last10StartEvents.size() > 10)
						last10StartEvents.remove(0);
					last10StartEvents.add (eventName);
				}
				// Example: a search_summary with one child x counts 1 and 2 at the two start tags,
				// then 1 and 0 at the two end tags, so none of the four tags is written.
				if (removedDepth == 0)
					writer.add(currentEvent);
				else if (currentEvent.isEndElement())
					// the removed element ends with its own end tag; its children go with it
					removedDepth--;
			}
			System.out.println ("Removed " + countRemovedMetadata + " (non-xml) metadata tags ");
			return newInputFile;
		}
		finally {
			// The streams are closed whether or not copying fails.
			writer.close();
			fileWriter.close();
			eventReader.close();
			inputStream.close();
		}
	}

	public void run() {
		try {
			// Any other format runs no conversion and leaves threadError empty.
			if (searchResultsFormat.equals(RESULTS_FORMAT_XTANDEM))
				convertXTandem2MzIdentML(inputFile, outputFile, isMs2SpectrumIdStartingAtZero, outputMsMsFragmentationData);
			else if (searchResultsFormat.equals(RESULTS_FORMAT_PD_PEPXML)) {
				convertPdPepXml2MzIdentML (inputFile, outputFile);
			}
		} catch (Exception e) {
			threadError = e.getMessage() != null ? e.getMessage() : e.toString();
		}
	}

	public boolean succeeded() {
		if (threadError.length() == 0)
			return true;
		else
			return false;
	}

	public String getError() {
		// The message names the input file, so a caller joining several threads can tell which one
		// failed.
		return "Error processing file " + inputFile + " . Error details: " + threadError;
	}

	public String getConvertedOutputFile() {
		return outputFile;
	}
}
