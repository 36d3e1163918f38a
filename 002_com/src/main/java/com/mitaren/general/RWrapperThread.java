/*
 * Draws one RWrapper.plotSeries chart on a separate thread: the constructor stores the inputs,
 * run() keeps either the returned plot path or an error text, and the caller reads succeeded(),
 * getError() and getGeneratedPlotFile() once the thread has finished, for example after join().
 */
package com.mitaren.general;

import java.util.List;

public class RWrapperThread extends Thread { 

	private List<RWrapper.RSeries> seriesList;
	private String title;
	private String xLabel;
	private String yLabel;
	private String threadError = "";
	private String plotFile;
	private RWrapper rWrapper;
	
	public RWrapperThread( RWrapper rWrapper, List<RWrapper.RSeries> seriesList, String title, String xLabel, String yLabel ) {
		this.rWrapper = rWrapper;
		this.seriesList = seriesList;
		this.title = escape( title );
		this.xLabel = xLabel;
		this.yLabel = yLabel;
	}
	
	@Override public void run() { 
		try {		
			plotFile = rWrapper.plotSeries( seriesList, title, xLabel,yLabel );
		} catch (Exception e) {
			//error is reported through getError()
			if( e.getMessage() != null )
				threadError = e.getMessage();
			else
				threadError = Utils.getStackTraceString( e );
		}
	} 

	private String escape( String input ) {
		return Utils.escapeStringForR( input );
	}
	
	public boolean succeeded() {
		// threadError starts empty, so this also returns true before run() ends.
		return threadError.length() == 0;
	}
	
	public String getError() {
		return "Error processing plot " + title + " . Error details: " + threadError; 
	}

	public String getGeneratedPlotFile()
	{
		// Null when plotSeries threw or run() has not finished.
		return plotFile;
	}
}
