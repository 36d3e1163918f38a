package com.mitaren.general;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.UUID;

/**
 * Writes a gnuplot script for a heat map into workingDir and runs it, putting the image into
 * outputDir.
 */
public class GnuplotWrapper {

	// working dir
	private String workingDir;

	// output folder
	private String outputDir;

	// gnuplot command to execute
	private String gnuplotCommand = "gnuplot";

	public static final int PLOT_TYPE_HEATMAP = 1;

	// plot type (see constants above)
	private int plotType = PLOT_TYPE_HEATMAP;

	// plot file naming
	private String fileNaming = null;

	// clean up script
	public boolean cleanUpScripts = true;

	// clean up data
	public boolean cleanUpData = true;

	// animation delay
	private int animationDelay = 2;

	// size ratio
	private double sizeRatio = 0.5;

	// color palette
	private String palette = "rgbformulae 23,13,10";

	// width of the plot (for single image plot)
	private int width = 400;

	// height of the plot (for single image plot)
	private int height = 400;

	// script file that can be inspected later
	private String scriptFile = null;

	/**
	 * Constructor with folders to use.
	 * 
	 * @param workingDir
	 * @param outputDir
	 * @param gnuplotCommand 
	 */
	public GnuplotWrapper(String workingDir, String outputDir, String gnuplotCommand) {
		this.workingDir = workingDir;
		// Backslashes become forward slashes so the paths can be written into the gnuplot script
		// as plain quoted strings.
		if (this.workingDir.contains("\\")) {
			this.workingDir = this.workingDir.replaceAll("\\\\", "/");
		}

		this.outputDir = outputDir;
		if (this.outputDir.contains("\\")) {
			this.outputDir = this.outputDir.replaceAll("\\\\", "/");
		}
		// The output path is made absolute and then converted again, because getAbsolutePath may
		// bring back backslashes on Windows.
		this.outputDir = new File(this.outputDir).getAbsolutePath();
		if (this.outputDir.contains("\\")) {
			this.outputDir = this.outputDir.replaceAll("\\\\", "/");
		}

		// make folders being present
		Utils.makeOutputFolderStructure(workingDir);
		Utils.makeOutputFolderStructure(outputDir);

		this.gnuplotCommand = gnuplotCommand; 
		// Quoted so a command path with spaces still reaches the shell as one token.
		if(this.gnuplotCommand.contains(" ")) {
			this.gnuplotCommand = "\"" + this.gnuplotCommand + "\"";
		}
	}

	/**
	 * Script up the heat map and then execute.
	 * @param seriesList 
	 * @param xLabel 
	 * @param yLabel 
	 * @param cbMin 
	 * @param cbMax 
	 * @param xMin 
	 * @param xMax 
	 * @param yMin 
	 * @param yMax 
	 * @return output file (gif if multi series or png otherwise)
	 */
	public String plotHeatMap(List<GnuplotSeries> seriesList, String xLabel,
			String yLabel, int cbMin, int cbMax, int xMin, int xMax, int yMin,
			int yMax) throws Exception {

		// Reset first so that getScriptFile never reports the script of an earlier call if this
		// one fails early.
		scriptFile = null;

		try {
			// gnuplot filename base
			String fileName = UUID.randomUUID().toString();
			// A fixed name overrides the random UUID, so repeated calls with the same naming
			// overwrite earlier output.
			if (fileNaming != null) {
				fileName = fileNaming.replaceAll("\\s", "");
			}

			// build file names
			scriptFile = workingDir + "/" + fileName + ".gnuplot";
			String outputFileBase = outputDir + "/" + fileName;
			String outputFile = outputFileBase;
			// More than one series gives an animated gif with one frame per series; a single
			// series gives a png of width x height.
			if (seriesList.size() > 1) {
				outputFile += ".gif";
			} else {
				outputFile += ".png";
			}

			// The script must be closed before execCommands runs so gnuplot reads the complete
			// file.
			FileWriter sw = new FileWriter(scriptFile);
			try {
				// write gnuplot file
				if (seriesList.size() > 1) {
					// do animation
					sw.write("set terminal gif  animate optimize delay "
							+ (animationDelay * 100) + "\n");
				} else {
					// do normal png file
					sw.write("set terminal png size " + width + "," + height
							+ "\n");
				}
				sw.write("set output \"" + outputFile + "\"\n");

				// write required plot settings
				sw.write("set size ratio " + sizeRatio + " \n");
				sw.write("set xlabel \"" + xLabel + "\"\n");
				sw.write("set ylabel \"" + yLabel + "\"\n");
				sw.write("set tic scale 0 \n");
				sw.write("set palette " + palette + "\n");
				sw.write("set palette positive \n");
				sw.write("set cbrange [" + cbMin + ":" + cbMax + "] \n");
				sw.write("set xrange [" + xMin + ":" + xMax + "]\n");
				sw.write("set yrange [" + yMin + ":" + yMax + "]\n");
				sw.write("set view map \n");

				// add series
				for (int i = 0; i < seriesList.size(); i++) {
					GnuplotSeries srs = seriesList.get(i);
					String dataFile = srs.dataFile;
					if (srs.dataFile.contains("\\")) {
						dataFile = dataFile.replaceAll("\\\\", "/");
					}
					// Labels and data paths go inside single quotes, so a quote character in
					// either would break the script.
					sw.write("set title '" + srs.legendLabel + "'\n");
					sw.write("splot '" + dataFile + "' matrix with image title ''\n");
				}

			} finally {
				sw.close();
			}

			// call plot generation
			execCommands(scriptFile);

			// The finally block below still deletes the data files and the script, even when
			// gnuplot fails or writing throws.
			return outputFile;
		} finally {
			// clean up?
			if (cleanUpData) {
				// Deletes the caller's input data files, and does so even when the plot was not
				// produced.
				for (GnuplotSeries srs : seriesList) {
					if (srs.dataFile != null) {
						new File(srs.dataFile).delete();
					}
				}
			}
			if (cleanUpScripts && scriptFile != null) {
				new File(scriptFile).delete();
			}
		}
		
	}

	/**
	 * Runs gnuplot on the given script and waits up to 60000 ms for it to finish.
	 */
	public void execCommands(String script) throws Exception {

		// execute command
		if(script.contains(" ")) {
			// Quoted so a script path with spaces is passed as a single argument.
			script = "\"" + script + "\"";
		}
		// an animation ends with "End of animation sequence" (gnuplot 4) or "N frames in animation
		// sequence" (gnuplot 5) on the error output
		Utils.execCommand(gnuplotCommand + " " + script, "animation sequence", true, 60000);

	}

	/**
	 * Return 'plot type' - see PLOT_TYPE_* constants.
	 */
	public int getPlotType() {
		return plotType;
	}

	/**
	 * Set plot type - see PLOT_TYPE_* constants.
	 * @param plotType
	 */
	public void setPlotType(int plotType) {
		this.plotType = plotType;
	}

	/**
	 * Set plot file naming where spaces will be removed from the input.
	 * @param fileNaming
	 */
	public void setPlotFileNaming(String fileNaming) {
		this.fileNaming = fileNaming;
	}

	/**
	 * Set flag to cleanup generated scripts.
	 * @param cleanUpScripts
	 */
	public void setCleanUpScripts(boolean cleanUpScripts) {
		this.cleanUpScripts = cleanUpScripts;
	}

	/**
	 * Set flag to cleanup generated data.
	 * @param cleanUpData
	 */
	public void setCleanUpData(boolean cleanUpData) {
		this.cleanUpData = cleanUpData;
	}

	public int getAnimationDelay() {
		return animationDelay;
	}

	public void setAnimationDelay(int animationDelay) {
		this.animationDelay = animationDelay;
	}

	public double getSizeRatio() {
		return sizeRatio;
	}

	public void setSizeRatio(double sizeRatio) {
		this.sizeRatio = sizeRatio;
	}

	public void setPalette(String palette) {
		this.palette = palette;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Return script file.
	 */
	public String getScriptFile() {
		return scriptFile;
	}

	/**
	 * Class for describing series to add to plot.
	 * 
	 */
	public static class GnuplotSeries {

		public static final int TYPE_HEAT_MATRIX = 1;

		/**
		 * File holding data to be included in plot.
		 */
		public String dataFile;

		/**
		 * Type of matrix to be filed.
		 * See TYPE_* constants.
		 */
		public int type = TYPE_HEAT_MATRIX;

		/**
		 * Label to describe series.
		 */
		public String legendLabel = "";
	}

}
