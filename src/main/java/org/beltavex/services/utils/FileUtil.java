/*
 * Extracts a zip archive into a directory entry by entry. Each entry is resolved against the
 * directory and canonicalised, and the first one outside it ends extraction with an IOException,
 * keeping the files written before it.
 */
package org.beltavex.services.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	/**
	 * unzips the archive into dir; an entry that would land outside dir stops it.
	 */
	public static void inflate(File zip, String dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			// The trailing separator makes a sibling such as "/out2/x" fail the prefix test for
			// "/out".
			String root = new File(dir).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				if (!f.getCanonicalPath().startsWith(root))
					throw new IOException(entry.getName() + " is outside " + dir);
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					in.transferTo(out);
				}
			}
		}
	}
}
