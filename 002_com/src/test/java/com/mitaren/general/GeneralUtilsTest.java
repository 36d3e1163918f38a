/*
 * Tests general utilities: ZipWriter and ZipReader round trips and folder handling, file2String
 * decoding, MultiThreadJob results and failures, and JavaScriptEngine with textual and/or. It also
 * covers MathUtils and MzUtils formulas, command-line parameter lookup, Galaxy string unescaping,
 * and Utils.execCommand failures and timeouts. Each test builds its inputs in temporary files or
 * folders and checks exact outputs or error messages.
 */
package com.mitaren.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class GeneralUtilsTest {

	@Test
	public void zipRoundTripAndEntryOutsideTheFolder() throws Exception {
		File folder = Files.createTempDirectory("zip").toFile();
		File data = new File(folder, "a.txt");
		Files.writeString(data.toPath(), "alpha");
		// With true, the entry lands as a.txt directly under the output folder, as the next
		// assertion checks.
		ZipWriter.zip(Arrays.asList(data.getPath()), folder + "/flat.zip", true);
		List<String> files = ZipReader.unzip(folder + "/flat.zip", folder + "/out");
		assertEquals(Arrays.asList(folder + "/out/a.txt"), files);
		assertEquals("alpha", Files.readString(new File(files.get(0)).toPath()));

		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder + "/evil.zip"));
		// An entry name that climbs out with '..' must be refused before anything is written,
		// which the escaped.txt check below confirms.
		zip.putNextEntry(new ZipEntry("../escaped.txt"));
		zip.write("x".getBytes());
		zip.close();
		try {
			ZipReader.unzip(folder + "/evil.zip", folder + "/out");
			fail("an entry outside the output folder is refused");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("is outside of the output folder"));
		}
		assertTrue(!new File(folder, "escaped.txt").exists());

		// folder entries make folders, and a file's folder is made even without its entry
		zip = new ZipOutputStream(new FileOutputStream(folder + "/folders.zip"));
		for (String name : new String[] { "sub/", "sub/b.txt", "deep/c.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			// Folder entries get no bytes; each file's content is its own name, which the last
			// assertion reads back.
			zip.write(name.endsWith("/") ? new byte[0] : name.getBytes());
		}
		zip.close();
		// The result lists only files, in entry order; sub/ is made but not listed, and deep/ is
		// made without an entry of its own.
		assertEquals(Arrays.asList(folder + "/in/sub/b.txt", folder + "/in/deep/c.txt"), ZipReader.unzip(folder + "/folders.zip", folder + "/in"));
		assertEquals("deep/c.txt", Files.readString(new File(folder, "in/deep/c.txt").toPath()));
	}

	@Test
	public void multiByteCharacterAcrossReads() throws Exception {
		// 2047 one-byte characters and then a two-byte é put the character's bytes at positions
		// 2047 and 2048, so a read that splits at 2048 bytes must not decode each chunk on its
		// own.
		String text = "a".repeat(2047) + "\u00e9";
		assertEquals(text, Utils.file2String(new ByteArrayInputStream(text.getBytes())));
	}

	/**
	 * Keeps its result inside itself, so the test reads the results back from the tasks that
	 * getResults returns; a negative value makes run throw.
	 */
	static class Square implements Runnable {
		int value;
		int result;

		Square(int value) {
			this.value = value;
		}

		public void run() {
			if (value < 0) {
				throw new IllegalArgumentException("negative");
			}
			result = value * value;
		}
	}

	@Test
	public void multiThreadJobResultsAndFailure() throws Exception {
		MultiThreadJob job = new MultiThreadJob();
		for (int i = 1; i <= 4; i++) {
			job.submitTask(new Square(i));
		}
		int sum = 0;
		for (Runnable task : job.getResults()) {
			sum += ((Square) task).result;
		}
		// 1 + 4 + 9 + 16 = 30.
		assertEquals(30, sum);

		MultiThreadJob failing = new MultiThreadJob();
		failing.submitTask(new Square(-1));
		try {
			failing.getResults();
			fail("a failed task is rethrown");
		} catch (ExecutionException e) {
			// The task's exception comes back as the cause of the ExecutionException.
			assertEquals("negative", e.getCause().getMessage());
		}
	}

	@Test
	public void javaScriptWithTextualOperators() throws Exception {
		assertEquals(Boolean.TRUE, JavaScriptEngine.evalScript("(1 < 2)and(2 < 3) or false"));
		// x is bound to 7, so 7 > 2 and 7 < 5 is false.
		assertEquals(Boolean.FALSE, JavaScriptEngine.evalScript("x > 2 and x < 5",
				new JavaScriptEngine.ObjectNameMapping(7, "x")));
	}

	@Test
	public void mathAndMassToCharge() {
		// A plain geometric mean of {0, 3} would be 0, so the expected 1 shows that zeros are not
		// taken as they are.
		assertEquals(1.0, MathUtils.getGeometricMean(new double[] { 0, 3 }), 1e-9);
		assertEquals(1.0, MathUtils.getCorrelation(new double[] { 1, 2, 3 }, new double[] { 2, 4, 6 }, true), 1e-9);
		// With false, the perfectly anti-correlated pair gives 0, not -1.
		assertEquals(0.0, MathUtils.getCorrelation(new double[] { 1, 2, 3 }, new double[] { 6, 4, 2 }, false), 0);
		// Mean 4 and sample SD 2, so (x - 4) / 2 gives -1, 0 and 1.
		assertArrayEquals(new double[] { -1, 0, 1 }, MathUtils.autoscale(new double[] { 2, 4, 6 }, true, MathUtils.STDEV_SAMPLE), 1e-9);
		// The population variance is (4 + 0 + 4) / 3 = 8/3.
		assertEquals(Math.sqrt(8.0 / 3), MathUtils.getStandardDeviation(new double[] { 2, 4, 6 }, MathUtils.STDEV_POPULATION), 1e-9);
		CustomDescriptiveStatistics statistics = new CustomDescriptiveStatistics();
		statistics.addValue(2);
		statistics.addValue(4);
		// Mean 3 and sample SD sqrt(2), so (5 - 3) / sqrt(2) = sqrt(2).
		assertEquals(Math.sqrt(2), MathUtils.getStandardScore(5, statistics), 1e-9);
		// 5 choose 2 = 10.
		assertEquals(10, MathUtils.getCombination(5, 2));

		// The m/z at charge 2 is (MH+ + proton) / 2, because MH+ already carries one proton;
		// getMhp below undoes getMzValues at charge 3.
		assertEquals((1001.0073 + MzUtils.PROTON_MASS) / 2, MzUtils.getMzValues(1001.0073, new int[] { 2 })[0], 1e-9);
		assertEquals(1001.0073, MzUtils.getMhp(MzUtils.getMzValues(1001.0073, new int[] { 3 })[0], 3), 1e-9);
		// 2 × 501.007276466812 minus two proton masses gives a neutral mass of 1000.
		assertEquals(1000.0, MzUtils.getMass(501.007276466812, 2), 1e-9);
	}

	@Test
	public void commandLineParameters() {
		String[] args = { "-input", "a.txt", "-n", "-5", "-flag", "true" };
		assertEquals("a.txt", Utils.getCmdParameter(args, "input", true));
		// The token after -n starts with '-', so n counts as having no value and the optional
		// lookup gives an empty string, just like a missing name.
		assertEquals("", Utils.getCmdParameter(args, "n", false));
		assertEquals("", Utils.getCmdParameter(args, "absent", false));
		assertTrue(Utils.getBooleanCmdParameter(args, "flag", true));
		for (String name : new String[] { "n", "absent" }) {
			try {
				Utils.getCmdParameter(args, name, true);
				fail("a required parameter without a value is an error");
			} catch (RuntimeException e) {
				assertTrue(e.getMessage().startsWith("Expected parameter"));
			}
		}
		// Each Galaxy token maps back to one character, for example __gt__ to > and __ob__ to [.
		assertEquals("^>[a-z]{2}|'x' & $1\\", Utils.unescapeGalaxyString("^__gt____ob__a-z__cb____oc__2__cc__PIPE__sq__x__sq__ AMP DOLLAR1SLASH"));
	}

	@Test
	public void commandsThatFail() throws Exception {
		assertEquals(0, Utils.execCommand("true", null, true, 5000).exitValue());
		// The last execCommand argument is the timeout in milliseconds, and the message shows it
		// in whole seconds, so 200 ms reads as [0].
		String[][] cases = { { "ls /nonexistent-folder", "Script did not succeed: Error: ls: cannot access" },
				{ "false", "Script did not succeed: Error in sub-process: " },
				{ "sleep 5", "Script did not succeed: Command timed-out after [0] seconds" } };
		for (String[] command : cases) {
			try {
				Utils.execCommand(command[0], null, true, 200);
				fail(command[0] + " fails");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith(command[1]));
			}
		}
		// a timed-out command is stopped
		File folder = Files.createTempDirectory("timeout").toFile();
		File script = new File(folder, "late.sh");
		// The script creates done only after a second; checking 1.5 s later shows the process was
		// stopped at the timeout rather than left to finish.
		Files.writeString(script.toPath(), "sleep 1\ntouch " + folder + "/done\n");
		try {
			Utils.execCommand("sh " + script, null, true, 200);
			fail("the command times out");
		} catch (Exception e) {
			Thread.sleep(1500);
			assertTrue(!new File(folder, "done").exists());
		}
		// a token in the error output lets it pass
		Utils.execCommand("ls /nonexistent-folder", "No such file", true, 5000);
	}
}
