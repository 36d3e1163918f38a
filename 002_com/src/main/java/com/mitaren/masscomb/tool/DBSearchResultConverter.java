/*
 * Converts database search results to mzIdentML, either for one file or for every file of a file
 * set, by running one DBSearchResultConverterThread per input file and checking its error state
 * after join. In the set branch all threads run at the same time. Their outputs are gathered into
 * an output FileSet, and that set is zipped only after every conversion has succeeded.
 */
package com.mitaren.masscomb.tool;

import com.mitaren.general.FileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBSearchResultConverter {
	
	public static final String FILE_TYPE_SINGLE = "single";
	public static final String FILE_TYPE_SET = "fileSet";

	public static void convert2MzIdentML(String searchResultsFormat, String inputFile, String outputFile,
			String fileGrouping, boolean isMs2SpectrumIdStartingAtZero, boolean outputMsMsFragmentationData) throws Exception {
		// Any grouping other than "single" takes the file-set branch.
		if (fileGrouping.equals(FILE_TYPE_SINGLE)) {
			DBSearchResultConverterThread searchResultConverterThread = new DBSearchResultConverterThread(
					searchResultsFormat, inputFile, outputFile, isMs2SpectrumIdStartingAtZero, outputMsMsFragmentationData);
			searchResultConverterThread.start();
			// join must come before succeeded(), because the thread records its error only while
			// it runs.
			searchResultConverterThread.join();
			if (!searchResultConverterThread.succeeded())
				throw new RuntimeException(searchResultConverterThread.getError());
		}
		else {
			List<DBSearchResultConverterThread> searchResultConverterThreads = new ArrayList<DBSearchResultConverterThread>();
			FileSet inputFileSet = new FileSet(inputFile);
			inputFileSet.excludeFileName ("fileSetFile.xml");
			FileSet outputFileSet = new FileSet(new File(outputFile));
			
			try {
				for (int i = 0; i < inputFileSet.getFileNames().size(); i++) {
					String currentFile = inputFileSet.getFileNames().get(i);
					// Each output is named after its input, so a.xml becomes a.xml_converted.mzid.
					String convertedOutputFile = currentFile + "_converted.mzid";
					DBSearchResultConverterThread searchResultConverterThread = new DBSearchResultConverterThread(
							searchResultsFormat, currentFile, convertedOutputFile, isMs2SpectrumIdStartingAtZero, outputMsMsFragmentationData);
					searchResultConverterThreads.add(searchResultConverterThread);
					searchResultConverterThread.start();
				}
				// Threads are joined in start order. The first failed thread throws, and neither
				// its output nor any later output is added or zipped.
				for (int i = 0; i < searchResultConverterThreads.size(); i++) {
					DBSearchResultConverterThread searchResultConverterThread = searchResultConverterThreads.get(i);
					searchResultConverterThread.join();
					if (!searchResultConverterThread.succeeded())
						throw new RuntimeException(searchResultConverterThread.getError());
					outputFileSet.addFile(searchResultConverterThread.getConvertedOutputFile());
				}
				outputFileSet.flushToZip();
				System.out.println("Successfully converted " + searchResultConverterThreads.size() + " identification files to mzIdentML");
			}
			finally {
				// Both sets are cleaned up on success and failure alike, after any zip has been
				// written.
				outputFileSet.cleanUp();
				inputFileSet.cleanUp();
			}
		}
	}
}
