/*
 * Reads an input stream to its end into one byte array.
 */
package com.elredor.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamUtils {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] loadDataFromInputStream(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 only at the end of the stream, and each write copies only as many
			// bytes as that read returned.
			while ((read = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws.
			inputStream.close();
		}
	}
}
