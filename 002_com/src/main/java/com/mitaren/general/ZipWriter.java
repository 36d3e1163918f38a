package com.mitaren.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipWriter {
	
	public static void zip(List<String> inFile, String outFilename, boolean flatten) throws Exception {
		zip(inFile, new File(outFilename), flatten);
	}
	
	
	public static void zip(List<String> inFile, File outFile, boolean flatten) throws IOException {
		zip(inFile, null, outFile, flatten);
	}
	
	/**
	 * 
	 * @param inFile
	 * @param inStreams If not null, content for the file is coming from the streams. Otherwise, 
	 * inFile contains the location of the file on the system.
	 * @param outputName
	 * @param flatten
	 * @throws IOException
	 */
	public static void zip(List<String> inFile, List<InputStream> inStreams, File outputName, boolean flatten) throws IOException {

		byte[] buffer = new byte[2048];
		FileOutputStream fos = new FileOutputStream(outputName);
		ZipOutputStream zos = new ZipOutputStream(fos);
			
		try {

			for (int i=0; i<inFile.size(); i++) {
				InputStream fis;
				if (inStreams != null) {
					// The streams are matched to inFile by index; the entry name always comes from
					// inFile.
					fis = inStreams.get(i);
				} else {
					fis = new FileInputStream(inFile.get(i));
				}
			
				try {

					String name = inFile.get(i);
					if (flatten) {
						//remove any folder information
						String[] pathParts = name.split("/");
						name = pathParts[pathParts.length-1];
					}
					
					ZipEntry ze= new ZipEntry(name);
					zos.putNextEntry(ze);
	
					int len;
					while ((len = fis.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
	
				} finally {
					if (fis != null) {
						fis.close();
					}
				}	
			}
		} finally {
			// Closing the zip stream also closes the underlying file stream and writes the archive
			// directory.
			zos.close();
		}
		
		
	}

}
