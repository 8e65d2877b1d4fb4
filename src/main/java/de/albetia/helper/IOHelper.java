package de.albetia.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper class to simplify some input/output tasks.
 */
public final class IOHelper {
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	private IOHelper() {
		super();
	}

	/**
	 * Reads the complete contents of a file into a byte array.
	 * 
	 * @param filename
	 *            Name of the file to read.
	 * @return Byte array with the file contents.
	 * @exception IOException
     *                Error reading the file.
	 */
	public static byte[] readFile(String filename) throws IOException {
		File file = new File(filename);
		FileInputStream inputStream = new FileInputStream(file);
		try {
			long size = file.length();
			// Arrays are indexed by int, so files longer than Integer.MAX_VALUE bytes are
			// rejected.
			if (size <= Integer.MAX_VALUE) {
				byte[] data = new byte[(int) size];
				// A single read call must deliver the whole file. A short read is reported as an
				// error and not retried.
				if (inputStream.read(data) == size)
					return data;
				throw new IOException("Error while reading the file '" + filename + "'");
			}
			throw new IOException("The file '" + filename + "' is too big");
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Writes a byte array into a file.
	 * 
	 * @param filename
	 *            Name of the file to write to.
	 * @param data
	 *            Byte array with the file contents.
	 * @exception IOException
     *                Error writing the file.
	 */
	public static void writeFile(String filename, byte[] data)
			throws IOException {
		FileOutputStream outputStream = new FileOutputStream(filename);
		try {
			outputStream.write(data);
		} finally {
			outputStream.close();
		}
	}

	/**
	 * Reads a complete stream and returns all bytes in a byte array.
	 * 
	 * @param stream Stream to read from.
	 * @return Read bytes.
	 * @exception IOException
     *      Error reading stream.
	 */
	public static byte[] readStream(InputStream stream) throws IOException {
		// Every chunk reallocates and copies all bytes read so far, so the cost grows
		// quadratically with the stream length. The stream is left open.
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE], data = null;
		int bytesRead, bytesCopied = -1;
		while ((bytesRead = stream.read(buffer)) != -1) {
			if (data == null) {
				data = new byte[bytesRead];
				System.arraycopy(buffer, 0, data, 0, bytesRead);
				bytesCopied = bytesRead;
			} else {
				byte[] dataOld = data;
				data = new byte[bytesCopied + bytesRead];
				System.arraycopy(dataOld, 0, data, 0, bytesCopied);
				System.arraycopy(buffer, 0, data, bytesCopied, bytesRead);
				dataOld = null;
				bytesCopied += bytesRead;
			}
		}
		// An empty stream yields a zero-length array, never null.
		if (data == null)
			data = new byte[0];
		return data;
	}
}
