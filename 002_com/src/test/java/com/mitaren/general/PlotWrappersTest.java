/*
 * Checks that RWrapper and GnuplotWrapper really produce image files by running each plot and
 * comparing the first bytes of the written file with an image-format signature. Data series are
 * written to temporary files with Utils.string2file and then attached to series objects. The R
 * test reuses one wrapper for three plots, so the plot type and z-score flag set before the last
 * call affect only that call.
 */
package com.mitaren.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * R (with vioplot) and gnuplot draw the plots.
 */
public class PlotWrappersTest {

	private static void assertImage(String file, String signature) throws Exception {
		byte[] start = Arrays.copyOf(Files.readAllBytes(new File(file).toPath()), signature.length());
		assertArrayEquals(signature.getBytes("ISO-8859-1"), start);
	}

	private static RWrapper.RSeries rSeries(String data, String label) throws Exception {
		RWrapper.RSeries series = new RWrapper.RSeries();
		series.dataFile = Utils.string2file(data);
		series.legendLabel = label;
		return series;
	}

	@Test
	public void rScatterAndViolinPlots() throws Exception {
		String folder = Files.createTempDirectory("rplots").toString();
		RWrapper rWrapper = new RWrapper(folder, folder, "R");
		List<RWrapper.RSeries> points = Arrays.asList(rSeries("1 2\n2 4\n3 5\n", "first"), rSeries("1 1\n2 3\n", "second"));
		// Only the second series is switched to a line, so one scatter plot mixes the two kinds of
		// series.
		points.get(1).type = RWrapper.RSeries.TYPE_LINE;
		String scatter = rWrapper.plotSeries(points, "Scatter", "x", "y");
		assertImage(scatter, "\u0089PNG");
		// plotSeries is expected to delete each series data file once the plot has been drawn.
		assertTrue(!new File(points.get(0).dataFile).exists());

		// The two distributions have unequal sizes (five values and three), so the plot must
		// handle groups of different lengths.
		String violin = rWrapper.boxPlotSeries(Arrays.asList(rSeries("1\n2\n3\n4\n9\n", "a"), rSeries("2\n2\n3\n", "b")),
				"Distributions", "remark", false, 0, true, "group", "value");
		assertImage(violin, "\u0089PNG");

		// a distribution with z-score colouring and a boundary series, which has no data
		rWrapper.setPlotType(RWrapper.PLOT_TYPE_DISTRIBUTION);
		rWrapper.showZscoreColoring = true;
		RWrapper.RSeries boundary = new RWrapper.RSeries();
		boundary.type = RWrapper.RSeries.TYPE_BOUNDARY;
		boundary.boundaryType = 'v';
		boundary.boundaryEnd = 4;
		assertImage(rWrapper.plotSeries(Arrays.asList(rSeries("1 2\n3 5\n4 4\n", "sample"), boundary), "Distribution", "x", "y"), "\u0089PNG");
	}

	private static GnuplotWrapper.GnuplotSeries heatSeries(String label) throws Exception {
		GnuplotWrapper.GnuplotSeries series = new GnuplotWrapper.GnuplotSeries();
		series.dataFile = Utils.string2file("1 2 3\n4 5 6\n7 8 9\n");
		series.legendLabel = label;
		return series;
	}

	@Test
	public void gnuplotHeatMaps() throws Exception {
		String folder = Files.createTempDirectory("heatmaps").toString();
		GnuplotWrapper gnuplot = new GnuplotWrapper(folder, folder, "gnuplot");
		String png = gnuplot.plotHeatMap(Arrays.asList(heatSeries("one")), "x", "y", 0, 10, 0, 2, 0, 2);
		assertTrue(png.endsWith(".png"));
		assertImage(png, "\u0089PNG");
		// With two series the wrapper writes a GIF instead of a PNG, checked both by the returned
		// extension and by the GIF8 signature.
		String gif = gnuplot.plotHeatMap(Arrays.asList(heatSeries("one"), heatSeries("two")), "x", "y", 0, 10, 0, 2, 0, 2);
		assertTrue(gif.endsWith(".gif"));
		assertImage(gif, "GIF8");
	}
}
