package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Writes an R script per plot into workingDir, runs it with rCommand, and returns the path of the
 * PNG it writes into outputDir.
 */
public class RWrapper {

	private String workingDir;			//WARNING: no white spaces are allowed in the folder name
	private String outputDir; 
	private String rCommand = "R";   //default "R"

	public static final int PLOT_TYPE_DISTRIBUTION = 1;
	public static final int PLOT_TYPE_SCATTER = 2;
	
	public static final int TEXT_SIZE_DEFAULT = 1;
	public static final int TEXT_SIZE_LARGE = 2;
	
	public static final int LEGEND_POS_DEFAULT = 1;
	public static final int LEGEND_POS_BOTTOM = 2;

	private int plotType = RWrapper.PLOT_TYPE_SCATTER;
	
	private String fileNaming = null;
	public boolean cleanUpScripts = true;
	public boolean cleanUpData = true;
	
	public boolean showZscoreColoring = false;
	
	private int plotWidth = 0;  // 0 -> use default plot size
	private int plotHeight = 0;
	private int legendPos = LEGEND_POS_DEFAULT;
	private int titleSize = TEXT_SIZE_DEFAULT;
	private int axisLabelSize = TEXT_SIZE_DEFAULT;
	
	
	
	/**
	 * 
	 * @param workingDir workingDir for r scripts and data files
	 * @param outputDir output directory, can be the same as the working dir
	 * @param rCommand "R" for Linux
	 */
	public RWrapper( String workingDir, String outputDir, String rCommand )
	{
		this.workingDir = workingDir;
		if( this.workingDir.contains( "\\" ) )
			this.workingDir = workingDir.replaceAll( "\\\\" , "/" );
		
		this.outputDir = outputDir;
		if( this.outputDir.contains( "\\" ) )
			this.outputDir = this.outputDir.replaceAll( "\\\\" , "/" );
		
		// The raw constructor arguments are passed here, not the slash-normalised fields.
		Utils.makeOutputFolderStructure( workingDir );
		Utils.makeOutputFolderStructure( outputDir );
		
		this.rCommand = rCommand;
		
		// A command path holding spaces is wrapped in double quotes so the shell command line in
		// execCommands keeps it as one token.
		if( this.rCommand.contains( " " ) )	
			this.rCommand = "\"" + this.rCommand + "\"";
	}
	
	public void setPlotSize( int width, int height ) {
		plotWidth = width;
		plotHeight = height;
	}
	public void setTitleTextSize( int size ) {
		titleSize = size;
	}
	
	public void setAxisLabelsTextSize( int size ) {
		axisLabelSize = size;
	}
	
	/**
	 * 
	 * @param pos LEGEND_POS_DEFAULT or LEGEND_POS_BOTTOM
	 */
	public void setLegendPosition( int pos ) {
		legendPos = pos;
	}
	
	
	public String boxPlotSeries( List<RSeries> seriesList, String title, String plotRemarks, boolean outliersSeparate, double highOutliersHeight, boolean violinNotBoxplot, String xLabel, String yLabel )  throws Exception	
	{		
		String rScriptFile = null;
		
		try {
			
			String plotFile = null;
			
			String uuid = UUID.randomUUID().toString();
			// With a fixed naming id every call writes the same script and PNG name, so concurrent
			// calls on one instance overwrite each other; whitespace is stripped so execCommands
			// does not reject the path.
			if( fileNaming != null )
				uuid = fileNaming.replaceAll( "\\s", "");
		
			//create unique script file:
			rScriptFile = workingDir + "/" + uuid + ".r";
			plotFile = outputDir + "/" + uuid + ".png";
			
			FileWriter script = new FileWriter( rScriptFile );		//client code must thread-save and unique filenames
	
			try {
					
				long maxNrLines = 0;
				//data series:
				for( int i=0; i< seriesList.size(); ++i )
				{
					RSeries set = seriesList.get(i);
				
					String dataFile = set.dataFile;
					if( set.dataFile.contains( "\\" ) )
						dataFile = set.dataFile.replaceAll( "\\\\" , "/" );
					
					script.write( "s" + i + "= read.table( \"" + dataFile + "\" )\n");
					
					// Counts lines from the original path, not the slash-normalised one written
					// into the script.
					long nrLines = Utils.getNrLinesInFile( set.dataFile ); 
					if( nrLines > maxNrLines  )
						maxNrLines = nrLines;	
				}
				
				
				//generate the plotia r script:
				script.write( "png( \"" + plotFile + "\" ) \n");
				
				//transform tables 1 col into vector of distributions:
				for( int i=0; i< seriesList.size(); ++i )
					script.write( "s" + i + "<-unlist(s" + i + ")\n");   //unlist() converts into vector
				
				if( violinNotBoxplot )
				{
					// Warnings are silenced only while loading vioplot and then restored, so later
					// warnings still show.
					script.write( "options( warn = -1 )\n suppressWarnings(suppressMessages(library(vioplot)))\n options( warn = 0 )\n vioplot(" );
				}
				else
				{
					script.write( "boxplot( cex.lab=1.2, cex.axis=1.2, " );  // increase label size by 1.2 			
					if( xLabel != null  ) 		script.write(  "xlab=\"" + Utils.escapeStringForR( xLabel ) + "\", " );
					if( yLabel != null )   	script.write(  "ylab=\"" + Utils.escapeStringForR( yLabel ) + "\", " );
				}
				
				// For a boxplot, a null xLabel or yLabel just leaves the argument out; the
				// trailing comma after each series is consumed by the named arguments that follow.
				String seriesNames = "names=c(";
				for( int i=0; i< seriesList.size(); ++i )
				{
					script.write( "s" + i + "," );
					seriesNames += "\"" + escapeQuotesForR( seriesList.get(i).legendLabel ) + "\"" ;	
					if( i+1 < seriesList.size() )
						seriesNames += ",";
				}
				// The whole names=c(...) fragment, quotes included, goes through escapeStringForR
				// after the labels were already quote-escaped.
				seriesNames = Utils.escapeStringForR( seriesNames + ")" );
				
				if( violinNotBoxplot )
				{
					script.write( "col=\"grey\", " + seriesNames + ")\n" );
					script.write( "title(\"" + Utils.escapeStringForR( title ) + "\")\n"  );
				}
				else
				{
					script.write( " main = \"" + Utils.escapeStringForR( title ) + "\", " + seriesNames );
					if( outliersSeparate )
						script.write( ", outline = 1) \n" );
					else
						script.write( ", outline = 0) \n" );
				}
				
				if( plotRemarks != null )
				{
					script.write( "mtext(\"" + escapeQuotesForR( plotRemarks ) + "\",3)\n" );  //3= top				
				}				
				
				//close png:
				script.write("devname = dev.off() \n");			
			}
			finally {
				script.close();
			}	
		
			
			//run the r script:
			execCommands( rScriptFile );
			
			return plotFile;
			
		} finally {
			//remove data files:
			if( cleanUpData )
				for( RSeries set : seriesList )
				{
					if( set.dataFile != null )
					{
						File file = new File( set.dataFile );
						file.delete();
					}
				}
			
			//remove r script file:
			if( cleanUpScripts && rScriptFile != null )
			{
				File file = new File( rScriptFile );
				file.delete();
			}
		}
	}
	
	
	
	//expects data files
	//use escapeStringForR() for multiline title
	/**
	 * (!!! uses defaults from plotType, plotWidth and plotHeight
	 * @param seriesList list of RSeries (can be of different types)
	 * @param title title of plot
	 * @param xLabel optional
	 * @param yLabel optional
	 * @return full path to plot 
	 * @throws Exception -
	 */
	public String plotSeries( List<RSeries> seriesList, String title, String xLabel, String yLabel )  throws Exception	
	{
		String rScriptFile = null;
		
		try {
			
			String plotFile = null;
			
			String uuid = UUID.randomUUID().toString();
			if( fileNaming != null )
				uuid = fileNaming.replaceAll( "\\s", "");
		
			//create unique script file:
			rScriptFile = workingDir + "/" + uuid + ".r";
			plotFile = outputDir + "/" + uuid + ".png";
			
			FileWriter script = new FileWriter( rScriptFile );		//client code must thread-save and unique filenames

			try {
				
				// Ranges start empty and are widened per series, so the axes cover every
				// non-boundary series.
				script.write( "xrange = c( NULL, NULL )\n");
				script.write( "yrange = c( NULL, NULL )\n");
				String abline = "";
				
				//data series:
				for( int i=0; i< seriesList.size(); ++i )
				{
					RSeries set = seriesList.get(i);
				
					// Boundary series read no data file; they only queue two abline() calls, drawn
					// after the legend.
					if( set.type == RSeries.TYPE_BOUNDARY )
					{	
						abline += "abline(" + set.boundaryType + " = " + set.boundaryStart + ", col = \"" + escapeQuotesForR( set.color ) + "\")\n";
						abline += "abline(" + set.boundaryType + " = " + set.boundaryEnd + ", col = \"" + escapeQuotesForR( set.color ) + "\")\n";
					} else
					{					
						String dataFile = set.dataFile;
						if( set.dataFile.contains( "\\" ) )
							dataFile = set.dataFile.replaceAll( "\\\\" , "/" );
						
						script.write( "s" + i + "= read.table( \"" + dataFile + "\" )\n");

						if( plotType == RWrapper.PLOT_TYPE_DISTRIBUTION )	{
							script.write("x" + i + "= sort(s" + i + "[," + set.xColumn + "])\n");
						} else
							script.write( "x" + i + "= s" + i + "[," + set.xColumn + "]\n");	//TODO: optional computed column (sourced using R code)
												
						// A y expression replaces y computation entirely and must itself assign
						// y<i>, since later lines use that name.
						if( set.yExpression != null )
						{
							script.write( set.yExpression  + "\n" );
						}
						else if( plotType == RWrapper.PLOT_TYPE_DISTRIBUTION )
						{
							//make density plot:
							script.write( "y" + i + " <- dnorm(x" + i + ", mean(x" + i + "), sd(x" + i + "))\n");
						} else
							script.write( "y" + i + "= s" + i + "[," + set.yColumn + "]\n");
						
						script.write( "xrange = range( x" + i + ", xrange )\n");
						script.write( "yrange = range( y" + i + ", yrange )\n");						
					}
				}
				
				
				//generate the plot ia r script:
				if( plotWidth != 0 ) 
					script.write( "png(\"" + plotFile + "\", width = " + plotWidth + ", height = " + plotHeight + ")\n" );
				else
					script.write( "png( \"" + plotFile + "\" ) \n" );	 //default size
								
				// Large axis labels get one extra outer line on the left; a bottom legend reserves
				// six outer lines below the plot.
				int oma2 = 0;
				double labelSize = 1;   //size coeficient
				if( axisLabelSize == TEXT_SIZE_LARGE ) {
					oma2 = 1;
					labelSize = 2;
				}
				int oma1 = 0;
				if( legendPos == LEGEND_POS_BOTTOM ) {
					oma1 = 6;
				}
				// xpd=NA lets the bottom legend draw outside the plot region into the reserved
				// outer margin.
				script.write( "par(xpd=NA,oma=c(" + oma1 + "," + oma2 + ",0,0))\n" ); //tune margins
				
				double titleSize = 1; 
				if( this.titleSize == TEXT_SIZE_LARGE )
					titleSize = 2;
	            // The plot is drawn empty with the precomputed ranges; series are added afterwards
	            // as points or lines.
	            script.write( "plot( NULL, type=\"n\", xlim=xrange, ylim=yrange, main=\"" + Utils.escapeStringForR( title ) + "\", cex.main=" + titleSize + ", cex.lab=" + labelSize + ", xlab=\"" + Utils.escapeStringForR( xLabel ) + "\", ylab=\"" + Utils.escapeStringForR( yLabel ) + "\" ) \n" );
			
				
				for( int i=0; i< seriesList.size(); ++i )
				{
					RSeries set = seriesList.get(i);
					String color = escapeQuotesForR( set.color );
					
					if( set.type == RSeries.TYPE_CIRCLE )
						script.write( "points( x" + i + ", y" + i  + ", pch=1, cex=1.0, col=\"" + color + "\")\n" );
					else if( set.type == RSeries.TYPE_DOT )
						script.write( "points( x" + i + ", y" + i  + ", pch=20, cex=0.1, col=\"" + color + "\")\n" );
					else if( set.type == RSeries.TYPE_MEDIUM_DOT )
						script.write( "points( x" + i + ", y" + i  + ", pch=20, cex=0.5, col=\"" + color + "\")\n" );	
					else if( set.type == RSeries.TYPE_LARGE_DOT )
						script.write( "points( x" + i + ", y" + i  + ", pch=20, cex=1.0, col=\"" + color + "\")\n" );	
					else if( set.type == RSeries.TYPE_CROSS )
						script.write( "points( x" + i + ", y" + i  + ", pch=3, cex=1.0, col=\"" + color + "\")\n" );	
					else if( set.type == RSeries.TYPE_MEDIUM_CROSS )
						script.write( "points( x" + i + ", y" + i  + ", pch=3, cex=0.5, col=\"" + color + "\")\n" );	
					else if( set.type == RSeries.TYPE_TRIANGLE )
						script.write( "points( x" + i + ", y" + i  + ", pch=24, cex=0.8, col=\"" + color + "\", bg=\"" + color  + "\")\n" );	
					else if( set.type == RSeries.TYPE_BOUNDARY )
						;
					else {
						// TYPE_LINE and any unknown type value fall through to a solid line.
						script.write( "lines( x" + i + ", y" + i  + ", lty=1, lwd=1.0, col=\"" + color + "\")\n" );
					}
						
					//visual feature (very little area below thin line); boundary series have no x and y
					if( showZscoreColoring && plotType == RWrapper.PLOT_TYPE_DISTRIBUTION && set.type != RSeries.TYPE_BOUNDARY )
						writeZscoreColoring( script, i );
				}
				
				//add legend:
               script.write( getLegend( seriesList ) );
                
               //add bounbaries:
               if( abline.length() > 0 ) {
            	   // Set after the legend so only the boundary lines are clipped to the plot area.
            	   script.write("par(xpd=FALSE)\n"); //cut boundaries at active plot rectangle area (but not convertable back to before call to par(xpd=NA))
            	   script.write( abline );
               }
				//close png:
				script.write("devname = dev.off() \n");			
			}
			finally {
				script.close();
			}	
		
			
			//run the r script:
			execCommands( rScriptFile );
			
			return plotFile;
			
		} finally {
			//remove data files:
			if( cleanUpData )
				for( RSeries set : seriesList )
				{
					if( set.dataFile != null )
					{
						File file = new File( set.dataFile );
						file.delete();
					}
				}
			
			//remove r script file:
			if( cleanUpScripts && rScriptFile != null )
			{
				File file = new File( rScriptFile );
				file.delete();
			}
		}
	}
		
	
	/**
	 * 
	 * @param delta_x requested optional offset for minimal x
	 * @param delta_y requested optional offset for minimal y
	 * @param width image width
	 * @param height image height
	 * @param hideAxes true - hide axis values and draw unlabeled axes instead
	 * @param showArrows show visible useful lines for distance?
	 * @return plot filename -
	 * @throws Exception -
	 */
	public String cmdScaleAndPlot( String datafile, int delta_x, int delta_y, String title, String x, String y, int width, int height, boolean hideAxes, boolean showArrows )  throws Exception	
	{		
		String rScriptFile = null;
		
		try {
			
			String plotFile = null;
			
			String uuid = UUID.randomUUID().toString();
			if( fileNaming != null )
				uuid = fileNaming.replaceAll( "\\s", "");
		
			//create unique script file:
			rScriptFile = workingDir + "/" + uuid + ".r";
			plotFile = outputDir + "/" + uuid + ".png";
			
			FileWriter script = new FileWriter( rScriptFile );		//client code must thread-save and unique filenames

			try {
				
				script.write( "xrange = c( NULL, NULL )\n");
				script.write( "yrange = c( NULL, NULL )\n");
				
			
				String dataFile = datafile;
				if( datafile.contains( "\\" ) )
					dataFile = datafile.replaceAll( "\\\\" , "/" );
				
				script.write( "s0= read.table(\"" + dataFile + "\")\n");
				// Classical multidimensional scaling into two dimensions; the data file must hold
				// a distance matrix R can read as a table.
				script.write( "s1 <- cmdscale(s0, k=2) \n" );
			
				script.write( "y0= s1[,2]\n");
				script.write( "x0= s1[,1]\n");
				
				//shift minimum for visibility:	
				script.write("x0 <- x0+abs(min(x0))+" + delta_x + "\n" );
				script.write("y0 <- y0+abs(min(y0))+" + delta_y + "\n" );
				
				script.write( "xrange = range( x0, xrange )\n");
				script.write( "yrange = range( y0, yrange )\n\n");					
				
				//generate the plot ia r script:
				script.write( "# plot all points:\n");  
				script.write(  "png(\"" + plotFile + "\", width = " + width + ", height = " + height + ")\n" );
				
				
				script.write( "plot( NULL, type=\"n\", " + ( hideAxes ? "axes = FALSE," : "" ) + " xlim=xrange, ylim=yrange, main=\"" + Utils.escapeStringForR( title ) + "\", xlab=\"" + Utils.escapeStringForR( x ) + "\", ylab=\"" + Utils.escapeStringForR( y ) + "\")\n" );
				script.write( "points( x0, y0, pch=20, cex=0.6, col=\"blue\")\n\n");
			
				if( hideAxes )
				{
					//draw axis on sides (case of floating arrows or another additional indicator of scale
					script.write( "axpts <- c(-2.5,-2.0,-1.5,-1.0,-0.5,0.0,0.5,1.0,1.5,2.0,2.5)\n");
					script.write( "axlbls <- c(\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\",\"\")\n");
					
					script.write( "axis(1, at = axpts, labels = axlbls, las = 1)\n");	
					script.write( "axis(2, at = axpts, labels = axlbls, las = 1)\n");
				}
				
				if( showArrows ) {
					//draw helpful imagined features for visual guidance
					script.write("x <- c(0.0,0.5)\n" );
					// Both arrows sit at height delta_y and span 0.0 to 0.5 in x, giving a visual
					// 0.5 distance scale.
					script.write("y <- c(" + delta_y + "," + delta_y + ")\n" );

					script.write("arrows(x[1], y[1], x[2], y[2], col = 1:3, length = 0.15)\n" );
					script.write("arrows(x[2], y[1], x[1], y[2], col = 1:3, length = 0.15)\n" );		
					script.write("text(0.2, max(y0)*0.03, \"0.5\", col = \"black\", adj = c(-.1, -.1))\n" );
				}
				
				//close png:
				script.write("devname = dev.off() \n");			//close temporary png
			}
			finally {
				script.close();
			}	
		
			
			//run the r script:
			execCommands( rScriptFile );
			
			return plotFile;
			
		} finally {
			//remove data file:
			if( cleanUpData )
			{
				File file = new File( datafile );
				file.delete();
			}
			
			//remove r script file:
			if( cleanUpScripts && rScriptFile != null)
			{
				File file = new File( rScriptFile );
				file.delete();
			}
		}
	}	//cmdScaleAndPlot
	
	
	/**
	 * Fills the area under curve i green, then paints the part left of the mean red; this relies
	 * on x being sorted, as distribution mode does.
	 */
	private void writeZscoreColoring( FileWriter script, int seriesIndex ) throws IOException
	{
		//fill the whole area below the density curve:
		script.write("polygon(c(x" + seriesIndex + "[1],x" + seriesIndex + ",x" + seriesIndex + "[length(x" + seriesIndex + ")]), c(min(y" + seriesIndex + "), y" + seriesIndex + ", min(y" + seriesIndex + ")), col='green2') \n");
		
		script.write("subx <- subset(x" + seriesIndex + ", x" + seriesIndex + "<mean(x" + seriesIndex + ")) \n");
		
		//overpaint the part below the mean:
		script.write("polygon(c(subx[1],subx,subx[length(subx)]), c(min(y" + seriesIndex + "), head(y" + seriesIndex + ", length(subx)),min(y" + seriesIndex + ")), col='firebrick1') \n");
	}
	
	
	private static String escapeQuotesForR( String text ) {
		if( text == null )
			return null;
		// Backslashes are doubled before quotes are escaped so the added backslashes are not
		// doubled again.
		return text.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
	}
	
	
	private String getLegend( List<RSeries> seriesList ) {
				
        String preprocessCode = "";
        String colors = "";
		String listLabel = "";
        int nonEmptyLegendLabels = 0;
        for( int i=0; i< seriesList.size(); ++i )
        {
            String comma = (i+1 == seriesList.size() ? "" : ",");
            
            RSeries set = seriesList.get(i);
            colors += "\"" + escapeQuotesForR( set.color ) + "\"" + comma;
            
			if( plotType == RWrapper.PLOT_TYPE_DISTRIBUTION && set.type != RSeries.TYPE_BOUNDARY ) {
				String label = "label" + i;
                // Builds plotmath labels showing sigma and mean, each rounded to 2 decimals, from
                // the series x values.
                preprocessCode += label + " <- substitute(paste(\"" + Utils.escapeStringForR( set.legendLabel ) + ": \", sigma==k, \", avg=\", me), " +
                                        "list(k = round(sd(x" + i + "),2), me = round(mean(x" + i + "),2))) \n";

                listLabel += label + comma;   //data based dynamic labels need to be separated to be interpreted by R legend() function
			} else
				listLabel += "\"" + Utils.escapeStringForR( set.legendLabel ) + "\"" + comma;
			
            // A null label also counts as non-empty; the legend is skipped only when every label
            // is the empty string.
            if( !"".equals(set.legendLabel) )
                ++nonEmptyLegendLabels;
        }
            
        String lblLines;
		if( plotType == RWrapper.PLOT_TYPE_DISTRIBUTION ) {
			preprocessCode += "tempLabels <- c(" + listLabel + ") \n";
			   
			lblLines = "sapply(tempLabels, function(x) as.expression(substitute(x,list(x=x) )) )";
		} else
			lblLines = "c(" + listLabel + ")";
		
        if( nonEmptyLegendLabels == 0 ) {
            return "";  //empty legend
        }
            
        String legend = preprocessCode + "colors <- c(" + colors + ") \n";
        legend += "finalLabels <- " + lblLines + "\n";
        
        if( legendPos == LEGEND_POS_BOTTOM ) 
        {
	        // The yjust value shifts a bottom-left legend below the axis: 3.2 for one series, 3.0
	        // for two, 2.2 for three or more, and 3.2 when the list is empty.
	        String pixelDeviationHack = "3.2";
	        if( seriesList.size() == 2 )
	           	pixelDeviationHack = "3.0";  //two rows (we probably want them attached to bottom
	    	else if( seriesList.size() >= 3 )
	    		pixelDeviationHack = "2.2";
	        
	        //xjust - left, center, right of position coords; yjust 0-on x line, 0.5 = center, 1=above x line:
	    	legend += "legend(par(\"usr\")[1],par(\"usr\")[3],legend=finalLabels,col=colors,lty=1,xjust=0, yjust=" + pixelDeviationHack + ")\n";
        } else
        {
		    // lty has five entries; R recycles it, so a fifth series would be dashed.
		    legend += "legend(\"topright\", inset=.05, title=\"Legend\", legend=finalLabels, lwd=2, lty=c(1, 1, 1, 1, 2), col=colors)\n";
        }
			
        return legend;
	}
	

	
	public void execCommands( String scriptFilename ) throws Exception {
				
		// Paths with spaces are refused because the command line is built by plain string
		// concatenation.
		if( scriptFilename.contains( " " ) )
			throw new RuntimeException( "White spaces in folder names is not supported now...seems to be a problem in R -f parameter" );
		
		String cmd = rCommand + " --vanilla --slave -f " + scriptFilename;
		
		// Waits for R with a 20000 timeout passed to Utils.execCommand.
		Utils.execCommand( cmd, null, true, 20000 );	
    }

	public int getPlotType() {
		return plotType;
	}
	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}

	
	public static class RSeries {
		
        //series:			
        public String dataFile;      //data in columns, xcol at x, ycol at y, only if plotting
        
        public int xColumn = 1;
        public int yColumn = 2;
        
        //formating:
        public static final int TYPE_CIRCLE = 1;
        public static final int TYPE_LINE = 2;
        public static final int TYPE_DOT = 3;
        public static final int TYPE_MEDIUM_DOT = 4;
        public static final int TYPE_LARGE_DOT = 5;
        public static final int TYPE_CROSS = 6;
        public static final int TYPE_MEDIUM_CROSS = 7;
        public static final int TYPE_TRIANGLE = 8;
        public static final int TYPE_BOUNDARY = 9;
        
        public int type = TYPE_CIRCLE;
        
        
        public String color = "blue";    //any color, initially blue

        /**
         * Package-private, so outside this package it can only be set through setYAsExpression.
         */
        String yExpression = null;  //optional R code computing the y values
        
        public String legendLabel = "";
        
        //--> for type = TYPE_BOUNDARY
        public char boundaryType;   //h or v
        public double boundaryStart;  
        public double boundaryEnd;  
        		
        public void setYAsExpression( String expression ) {
        	this.yExpression = expression;
        }
	}

	public void setPlotFileNaming( String id ) {
		this.fileNaming = id;
	} 
	public void setCleanUpScripts( boolean clean ) {
		this.cleanUpScripts = clean;
	} 
	public void setCleanUpData( boolean clean ) {
		this.cleanUpData = clean;
	} 
}
