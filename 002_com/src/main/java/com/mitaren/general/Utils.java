package com.mitaren.general;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	
	/**
	 * Does nothing if the folder already exists; otherwise all missing parent folders are created
	 * too.
	 */
	public static void makeOutputFolderStructure(String outputDir) {
		File dir = new File(outputDir);
		if (!dir.exists()) {
			boolean created = dir.mkdirs();
			if (! created) {
				throw new IllegalArgumentException("Unable to create the output folder [" +outputDir +"]. " +
						"Check the user rigths to this folder.");
			}
		}
	}

	public static String replaceEnvironmentVariables(String str) {
	    Map<String, String> env = System.getenv();

	    Pattern p = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");
	    Matcher matcher = p.matcher(str);

	    while (matcher.find()) {

	        // The name is upper-cased before lookup, so ${home} reads the HOME variable.
	        String needed = matcher.group(1).toUpperCase();
	        String value = env.get(needed);
	        if (value == null) { // not found; replace with an empty string
	        	value = "";
	        } else {
	        	// quote backslashes and dollar signs, which replaceAll would otherwise
	        	// treat as escape characters and group references in the replacement
	        	value = Matcher.quoteReplacement(value);
	        }

	        // The matcher keeps scanning the original string, while every occurrence of this
	        // placeholder is replaced at once in str. A placeholder that appears again is
	        // therefore already gone, and the later match changes nothing.
	        str = Pattern.compile(Pattern.quote(matcher.group(0))).matcher(str).replaceAll(value);
	    }

	    return str;
	}

	
	/**
	 * Execute a command
	 * @param cmd The command to execute
	 * @param token An output token that can be used to escape exceptions, for instance
	 * if the specified token appears in the commands error output
	 * @param waitUntilFinished Whether the method should wait until the
	 * execution has finished, or just return immediately (the latter might make
	 * sense for commands that take a long time)
	 * @param timeoutInMS Timeout in milliseconds; no timeout if not positive
	 * @return The underlying process
	 * @throws Exception
	 */
	public static Process execCommand(String cmd, String token, 
			boolean waitUntilFinished, int timeoutInMS) throws Exception {
		Process proc = null;
		try {
			// With waitUntilFinished false the loop never runs, so no output is checked and the
			// process is returned while still running.
			proc = Runtime.getRuntime().exec(cmd, null, null);
			
			boolean stop = false;
			
			String allStdErrors = "";
			String allStdOuts = "";
			String line = null;
			int rVal = 0;
			int totalWaited = 0;
			int poll = 50;
			while (!stop && waitUntilFinished) {
				
				if (waitUntilFinished) {
					Thread.sleep(poll);
				}
				// Counts only the sleep intervals, not the time spent reading output, so the real
				// elapsed time can exceed the timeout.
				totalWaited += poll;

				try {
					//see if the process has exited yet
					rVal = proc.exitValue();
					stop = true;
				} catch(IllegalThreadStateException e) {
					//process has not finished yet
				}

				InputStream errorStream = proc.getErrorStream();
				// Only the bytes already available are read, so a poll never blocks on a stream
				// that has no data yet.
				int len = errorStream.available();
				if (len > 0) {
					byte[] dst = new byte[len];
					errorStream.read(dst, 0, dst.length);
					line = new String(dst);
					allStdErrors += line;
				}
				
				InputStream inputStream = proc.getInputStream();
				len = inputStream.available();
				if (len > 0) {
					byte[] dst = new byte[len];
					inputStream.read(dst, 0, dst.length);
					line = new String(dst);
					allStdOuts += line;
				}
				
				// With timeoutInMS 1000 and a 50 ms poll, this throws on the 21st poll, when
				// totalWaited is 1050.
				if (!stop && timeoutInMS > 0 && totalWaited > timeoutInMS) {
					proc.destroy();
					throw new Exception("Command timed-out after [" +(timeoutInMS/1000) +"] seconds. " +
							"Last observed output: " +allStdErrors +"\n" +allStdOuts);
					
				}				
			}

			// Any non-blank stderr output fails the command unless the token appears in it.
			if (allStdErrors.trim().length() > 0 && 
					(token == null || ! allStdErrors.contains(token))) {
				throw new Exception("Error: " +allStdErrors);				
			}
			//or errors?
			if (allStdOuts.toLowerCase().contains("error") || rVal != 0) {
				// A nonzero exit code or the word "error" in stdout, in any case, fails the
				// command unless the token appears in stdout or stderr.
				if (token == null) {
					throw new RuntimeException("Error in sub-process: " +allStdOuts);
				} else {
					if (!allStdErrors.contains(token) && !allStdOuts.contains(token)) {
						//if the token is not contained in the error output, rise an exception
						throw new Exception("Error in sub-process: " +allStdOuts);						
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including the timeout, is rethrown as a plain Exception carrying only
			// the message; the original type and stack trace are dropped.
			throw new Exception("Script did not succeed: " + e.getMessage());
		}

		return proc;

	}
	
	public static boolean isWindows() {
		 
		String os = System.getProperty("os.name").toLowerCase();
		//windows
	    return (os.indexOf( "win" ) >= 0); 
	 
	}
	
	
	/**
	 * Returns the value of an expected command line parameter
	 * @param args		The command line arguments
	 * @param paramName	The name of the parameter (without the initial "-")
	 * @param required	Whether this parameter is required
	 * @return			The value of the parameter or an empty string, if not specified
	 */

	public static String getCmdParameter(String[] args, String paramName, boolean required) {
		// Only the first occurrence of the flag is used.
		for (int i=0; i<args.length; i++) {
			String arg = args[i];
			if (arg.equals("-"+paramName)) {
				//we have a match
				String value = "";
				if (i+1<args.length) {
					value = args[i+1];
				}
				// A following value that starts with "-" is taken as the next flag, so "-n -5"
				// gives no value for n.
				if (required && (value.trim().length()==0 || value.startsWith("-"))) {
					System.err.println("Parameter value expected for " +arg);
					throw new RuntimeException("Expected parameter value not found: " +arg);
				}
				if (value.trim().length()==0 || value.startsWith("-")) {
					//take that as no supplied value.
					value = "";
					
				}
				return value;
			}
		}
		if (required) {
			System.err.println("Parameter -" +paramName +" expected " );
			throw new RuntimeException("Expected parameter not found: " +paramName);
		}
		return "";
	}
	/**
	 * Returns the value of an expected boolean parameter
	 * @param args		The command line arguments
	 * @param paramName	The name of the parameter (without the initial "-")
	 * @param required	Whether this parameter is required
	 * @return			The value of the parameter or false, if not specified
	 */
	public static boolean getBooleanCmdParameter(String[] args, String paramName, boolean required) {
		String params = Utils.getCmdParameter(args, paramName, required);
		return params.equalsIgnoreCase("true");
	}

	public static <T> String listToString(List<T> list, String delimiter) {
		String s = "";
		for (T t : list) {
			s += t.toString() + delimiter;
		}
		return s;
	}

	public static String printMatrix(double[][] a, String name, 
			boolean makeUnique) throws IOException {
		return printMatrix(a, name, makeUnique, 2, " ");
	}

	public static String printMatrix(double[][] a, String name, 
			boolean makeUnique, String delimiter) throws IOException {
		return printMatrix(a, name, makeUnique, 2, delimiter);
	}

	public static String printMatrix(byte[][] a, String name, 
			boolean makeUnique) throws IOException {
		return printMatrix(a, name, makeUnique, 3, " ");
	}
	/**
	 * 
	 * @param name			The name of the output file
	 * @param makeUnique	Whether the name of the output file should be made unique
	 * @param deleteNullRows Whether rows that contain NaN values should be skipped in the output (and not printed)
	 * @param arrays		The lists, each printed as one column
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static String printLists(String name, boolean makeUnique, boolean deleteNullRows, List<Double>... arrays) throws IOException {
		//bring in matrix form an print
		double[][] matrix = new double[arrays[0].size()][arrays.length];
		// The rows are sized by the first list. A longer list overruns them, and a shorter one
		// leaves zeros.
		for (int i=0; i<arrays.length; i++) {			
			List<Double> arr = arrays[i];
			for (int j=0; j<arr.size(); j++) {
				// Once a row is nulled for a NaN, later columns skip it, so it stays null.
				if (matrix[j] != null) {
					matrix[j][i] = arrays[i].get(j);
					if (deleteNullRows && arrays[i].get(j).isNaN()) {
						matrix[j] = null;
					}
				}			
			}
		}
		return printMatrix(matrix, name, makeUnique, 2, " ", true);
	}

	private static String printMatrix(Object[] a, String name, 
			boolean makeUnique, int arrayType, String delimiter) throws IOException {
		return printMatrix(a, name, makeUnique, arrayType, delimiter, false);		
	}
	
	/**
	 * Print given array to file.
	 * @param a				The array
	 * @param name			The name of the output file (will be located in the temp folder)
	 * @param makeUnique	Whether the name of the output file should be made unique
	 * @param arrayType		The array type: 2 for double, 3 for byte
	 * @param delimiter		The delimiter between array cells
	 * @param deleteNullRows Whether rows that contain null values should be skipped in the output (and not printed)
	 * @return				The name (including path) of the created file
	 * @throws IOException
	 */
	private static String printMatrix(Object[] a, String name, 
			boolean makeUnique, int arrayType, String delimiter, boolean deleteNullRows) throws IOException {		
		
		String tempDir= (System.getProperty("java.io.tmpdir") +'/');
		String filename = tempDir+"matrix_log_" +name;
		if (makeUnique) {
			filename += UUID.randomUUID().toString();
		}

		FileWriter writer = new FileWriter(filename);
		try {
			for (int i=0; i<a.length; i++) {
				if (a[i] != null || ! deleteNullRows) {
					// arrayType 2 casts rows to double[]; any other value casts them to byte[].
					if (arrayType == 2) {
						double[] arr =  (double[]) a[i];
						for (int j=0; j<arr.length; j++) {
							writer.write(arr[j]+delimiter);
						}
					} else {
						byte[] arr =  (byte[]) a[i];
						for (int j=0; j<arr.length; j++) {
							writer.write(arr[j]+delimiter);
						}
					}
					writer.write("\n");
				}
				
			}
		
			return filename;
		} finally {
			writer.close();
		}
	}
	
	public static String printArray(double[] a, String name, 
			boolean makeUnique) throws IOException {		
		double[][] b = new double[1][];
		b[0] = a;
		// A single row with "\n" as the delimiter writes one value per line.
		return printMatrix(b, name, makeUnique, "\n");
		
	}
	
	public static long getNrLinesInFile(String filename) throws IOException {
		File timeListFile = new File(filename);
		
		LineNumberReader  lnr = new LineNumberReader(new FileReader(timeListFile));
		try {
			// The count is the number of line terminators, so a last line without a terminator is
			// not counted.
			lnr.skip(Long.MAX_VALUE);
			return lnr.getLineNumber();
		} finally {
			lnr.close();
		}
	}
	
	/**
	 * Returns the number of CPU cores to use on the executing machine
	 * (the number of available processors, minus about 20%)
	 * @return
	 */
	public static int getNrAvailableCPUCores() {
		int procs = Runtime.getRuntime().availableProcessors();
		
		// Integer division: 8 cores gives base 0 and returns 8; 16 gives base 1 and returns 14.
		// Below 10 cores nothing is subtracted.
		int base = procs /10;
		return procs - 2*base;
	}

	public static String replaceAtLocation(String str, int index, String replace){     
		StringBuilder sb = new StringBuilder(str);
		// Replaces exactly one character, so index must be less than str's length.
		return sb.substring(0, index) + replace + sb.substring(index + 1);


	} 

	public static String[] getListOfSubstrings(String string, int substringLength) {
		Map<String, String> tempMap = new HashMap<String, String>();
		// The length must be strictly greater, so a string of exactly substringLength gives an
		// empty array. For "abcd" and 2 the result is ab, bc and cd, deduplicated, in no fixed
		// order.
		if(string.length() > substringLength){
			int start = 0; int end = substringLength;
			do {
				tempMap.put(string.substring(start , end), "");
				start++;
				end ++;
			} while (end<=string.length());
		}
		
		return tempMap.keySet().toArray(new String[]{});
	}
	
	public static String getStackTraceString(Throwable e) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		e.printStackTrace(printWriter);
		return writer.toString();
	}
	
	public static String getStackTraceString(Throwable e, int maxLines) {
		String s = getStackTraceString(e);
		String shorterS = "";
		// The output has at most maxLines lines, each ending with "\n".
		String[] lines = s.split("\\n");
		for (int i=0; i<lines.length && i<maxLines; i++) {
			shorterS += lines[i] +"\n";
		}		
		return shorterS;
	}

	public static boolean arrayContains(String[] a, String s) {
		for (String str: a) {
			if (str.equals(s)) {
				return true;
			}
		}
		return false;
	}

	public static boolean arrayContains(double[] arr, double i) {
		for (double d: arr) {
			if (d == i) {
				return true;
			}
		}
		return false;
	}
	
	public static String getStringOfSameChar(char c, int length) {
		String st = "";
		
		for (int i=0; i<length; i++) {
			st += c;
		}
		
		return st;
	}

	public static void copyFile(File from, File to) throws Exception {
		InputStream in = null;
		try {
			in = new FileInputStream(from);
			copyFile(in, to);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	public static void copyFile(InputStream from, File to) throws Exception {
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buf = new byte[1024];
			int len;
			while ((len = from.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			from.close();
			if (out != null) {
				out.close();
			}
		}
	}
			
	public static void renameFile(String from, String to) {
        // File (or directory) to be moved
        File file = new File(from);
        if (!file.exists()) {
            throw new RuntimeException("Given file " + from + " does not exist");
        }

        // Destination file
        File dest = new File(to);

        // Move file to destination
        boolean success = file.renameTo(dest);
        
        if (!success) {
        	//maybe the destination already existed...try to delete and then 
        	//rename again
        	if (dest.delete()) {
                success = file.renameTo(new File(to));
        	}
        	if (!success) {
        		// File was not successfully moved
                throw new RuntimeException("Could not rename file: " + from + " to: " + to);
        	}
        } 
	}
	
	public static String unescapeGalaxyString(String str)
	{
		// The replacements run in this order. PIPE, SLASH, DOLLAR and AMP are matched as plain
		// words anywhere in the text. The SLASH replacement writes a single backslash.
		return str
			.replaceAll("__ob__", "[")
			.replaceAll("__cb__", "]")
			.replaceAll("__oc__", "{")
			.replaceAll("__cc__", "}")
			.replaceAll("__sq__", "'")
			.replaceAll("__gt__", ">")
			.replaceAll("__lt__", "<")
			.replaceAll("PIPE", "|")
			.replaceAll("SLASH", "\\\\")
			.replaceAll("DOLLAR", Matcher.quoteReplacement("$"))
			.replaceAll("AMP", "&");
	}
	
	public static String escapeStringForR(String str)
	{
		// "\!" first becomes "!", and only then are the remaining backslashes turned into "_".
		return str
			.replaceAll("\\\\!", "!")
			.replaceAll("\\\\", "_");
	}

	public static String file2String(InputStream inStream) throws IOException {
		String str="";
		try {
	        int len;
	        byte[] buffer = new byte[2048];
	        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        while ((len=inStream.read(buffer)) != -1) {
	        	// Bytes are decoded once, at the end, with the platform default charset, so a
	        	// character split between two reads stays whole. The stream is always closed.
	        	bytes.write(buffer,0,len);
	        } 		
	        str = bytes.toString();
		} finally {
			inStream.close();
		}
	        return str;
	}
	
	public static String string2file(String str) throws IOException {
		String tmpPath= (System.getProperty("java.io.tmpdir") +'/');
		String fileName=UUID.randomUUID().toString();
		String filePath = tmpPath+fileName;
		FileWriter w=new FileWriter(filePath);
		
		try {
			w.write(str);
			new File(filePath).deleteOnExit();
			return filePath;
		} finally {
			w.close();
		}
	}
	
	public static String[] file2StringArray(InputStream inStream, boolean hasTabs, boolean rejectEmpty) throws IOException {
		String str = file2String(inStream);
		// A "\r" before each "\n" stays in the line unless hasTabs trims it.
		String []arr = str.split("\\n");
		
		//removing spaces and counting the empty lines
		int nrEmpty = 0;
		for (int i=0; i<arr.length; i++) {
			if (hasTabs) {
				arr[i] = arr[i].trim();
			}
			if (arr[i].length() == 0) {
				nrEmpty++;
			}
		}
		
		if (!rejectEmpty) {
			//no need to check for empty lines
			return arr;
		}
		String []retArr = null;
		
		//if all lines are empty, null is returned
		if (nrEmpty<arr.length) {
			int s = 0;
			retArr = new String[arr.length-nrEmpty];
			for (int i=0; i<arr.length; i++) {
				if (arr[i].length()>0) {
					retArr[s++] = arr[i];
				}
			}
		}
		
		return retArr;
	}

	public static Object getFieldValueByName(Object obj, String name) throws Exception {
		Method method = obj.getClass().getMethod(name);
		return method.invoke(obj);
	}	

	public static int[] intSplit(String str, String separator) {
		String[] arr = str.split(separator);
		int[] intArr = new int[arr.length];
		for (int i=0; i<arr.length; i++) {
			intArr[i] = Integer.parseInt(arr[i]);
		}
		return intArr;
	}

	/**
	 * Every value is followed by a comma, trailing comma included; getDoubleArray accepts this
	 * because split drops trailing empty strings.
	 */
	public static String doubleArray2CSVString(double[] values) {
		String retVal = "";
		for (double v: values) {
			retVal += v +",";
		}
		return retVal;
	}
	
	public static double[] getDoubleArray(String str) {
		String[] arr = str.split(",");
		double[] doubleArr = new double[arr.length];
		for (int i=0; i<arr.length; i++) {
			doubleArr[i] = Double.parseDouble(arr[i]);
		}
		return doubleArr;
	}

	public static String mergeSubSequence(String subSequence, String
			sequence) {
		// Only the first occurrence is used; the surrounding parts get "}" and "{" at the join
		// only when they are not empty.
		String before = sequence.substring(0, sequence.indexOf(subSequence));
		String after = sequence.substring(sequence.indexOf(subSequence) + 
				subSequence.length());
		
		if(before.length() >0) before+="}";
		if(after.length() >0) after = "{" + after;

		String mergedSeq = before + subSequence + after;

		return mergedSeq;
	}
	
	public static Map<String, String> listToMap(List<?> list) {
		Map<String, String> map = new HashMap<String, String>();
		for (Object c : list) {
			map.put(c.toString(), "");
		}
		return map;
	}

	public static Map<Object, Object> listToLinkedHashMap(List<?> list) {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		for (Object c : list) {
			map.put(c, c);
		}
		return map;
	}

	public static List<String> mapValuesToUniqueList(Map<?,?> map) {
		Map<String, String> tempmap = new HashMap<>();

		for(Object val:map.values()){
			tempmap.put(val.toString(), "");
		}

		return new ArrayList<>(tempmap.keySet());
	}

	public static List<Object> mapValuesToUniqueListOfObjects(Map<?,?> map) {
		Map<String, Object> tempmap = new HashMap<>();

		for(Object val:map.values()){
			// Values are deduplicated by their toString; for equal strings the value seen last is
			// kept.
			tempmap.put(val.toString(), val);
		}

		return new ArrayList<Object>(tempmap.values());
	}

	public static Map<String, List<String>> invertMap(Map<String, String> map) {
		Map<String, List<String>> invMap = new HashMap<>();
		for (String s : map.keySet()) {
			String keyV = map.get(s);
			
			List<String> l = invMap.get(keyV);
			if (l == null) {
				l = new ArrayList<>();
				invMap.put(keyV,l);
			}
			l.add(s);
		}
		
		return invMap;
	}

	/**
	 * Whether the specified array contains only 0s, or contains any NaN
	 * @param arr
	 * @return
	 */
	public static boolean allZerosOrNaN(double[] arr) {
		boolean nonZeroFound = false;
		for (double d : arr) {
			// A NaN anywhere returns true at once; an empty array also returns true.
			if (Double.isNaN(d)) {
				return true;
			}
			if (d != 0) {
				nonZeroFound = true;
			}
		}
		if (nonZeroFound) {
			return false;
		}
		return true;
	}

	public static String getNewTempFile() {
		String tempFile = (System.getProperty("java.io.tmpdir") +'/')+UUID.randomUUID().toString();
		return tempFile;
	}
	public static String getNewTempFile(boolean deleteOnExit) {
		String tempFile = getNewTempFile();
		if (deleteOnExit)
			new File(tempFile).deleteOnExit();
		return tempFile;
	}

	
	public static String getTempFileFromResource(String resourceName, boolean createAsExecutable) throws Exception {
        InputStream inStream = (Utils.class.getResourceAsStream(resourceName));

        try {
        	String outputName = (System.getProperty("java.io.tmpdir") +'/')+UUID.randomUUID().toString();
        	// copyFile already closes inStream; the finally closes it a second time.
        	copyFile(inStream, new File(outputName));
        	File tempFile = new File(outputName); 
			tempFile.setExecutable(createAsExecutable);

			//the file is automatically deleted when the application finishes
			tempFile.deleteOnExit();
        	
        	return outputName;
        } finally {
        	inStream.close();
        }
	}

	public static void deployFromResource(String folder, String[] files) throws Exception {
		for (int i = 0; i < files.length; i++) {
			InputStream inStream = (Utils.class.getResourceAsStream(folder + "/" + files[i]));
			String file = files[i];
	        try {
	        	String tempDir= (System.getProperty("java.io.tmpdir") +'/');
	        	// The file is written directly under the temp folder with its own name,
	        	// overwriting any file already there.
	        	String outputName = tempDir+file;
	        	copyFile(inStream, new File(outputName));
	        } finally {
	        	inStream.close();
	        }
		}
	}

}
