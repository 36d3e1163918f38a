/*
 * Extracts a zip archive into an output folder, which it creates first. Each entry's path is
 * resolved and checked to lie inside that folder. Folder entries only create directories, while
 * file entries are streamed to disk through one shared buffer. The method returns the paths of the
 * written files in archive order.
 */
package com.mitaren.general;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipReader {

	public static List<String> unzip(String zipFile, String outputFolder) throws Exception {
		
		byte[] buffer = new byte[2048];
		FileInputStream fis = new FileInputStream(zipFile);
		ZipInputStream zis = new ZipInputStream(fis);

		//create output directory if not exists
		Utils.makeOutputFolderStructure(outputFolder);
		try {
			// The canonical form resolves ".." and links, so an entry such as "../x" resolves
			// outside baseDir and is rejected below.
			File baseDir = new File(outputFolder).getCanonicalFile();
			//get the zipped file list entry
			ZipEntry ze = zis.getNextEntry();
			List<String> filePaths = new ArrayList<>();

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = new File(outputFolder + "/" + fileName);
				if (!newFile.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
					throw new IOException("Zip entry [" + fileName + "] is outside of the output folder [" + outputFolder + "]");
				}
			
				if (ze.isDirectory()) {
					// a folder entry only makes its folder; the files in it are entries of their own
					newFile.mkdirs();
					ze = zis.getNextEntry();
					continue;
				}
				// Paths are listed as built from outputFolder, not in canonical form, and folder
				// entries are never listed.
				filePaths.add(outputFolder + "/" + fileName);
				
				FileOutputStream fos = null;
				try {
					// Creates parent folders because an archive may list a file before its folder,
					// or have no folder entries at all.
					newFile.getParentFile().mkdirs();
					fos = new FileOutputStream(newFile);             
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
				ze = zis.getNextEntry();
				
			}

			return filePaths;
		} finally {
			// Closing the zip stream also closes the underlying file stream.
			zis.close();
			
			
		}
	}
}
