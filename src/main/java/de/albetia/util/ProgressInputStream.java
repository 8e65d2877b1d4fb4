package de.albetia.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reports the bytes read from a stream to a progress monitor. Reading ends
 * with an IOException when the monitor is canceled.
 * 
 */
public class ProgressInputStream extends FilterInputStream {

	private ModalProgressMonitor Monitor;

	private long Length;

	private long Read;

	/**
	 * @param monitor
	 *        The monitor, may be <code>null</code>
	 * @param in
	 *        The stream to read
	 * @param length
	 *        The number of bytes that the stream holds
	 */
	public ProgressInputStream(ModalProgressMonitor monitor, InputStream in, long length) {
		super(in);
		this.Monitor = monitor;
		this.Length = length;
	}

	public int read() throws IOException {
		int b = super.read();
		count(b < 0 ? 0 : 1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		count(n);
		return n;
	}

	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		count(skipped);
		return skipped;
	}

	private void count(long n) throws IOException {
		if (Monitor == null)
			return;
		if (Monitor.isCanceled())
			throw new IOException("Canceled");
		if (n > 0) {
			Read += n;
			Monitor.setProgress(Read, Length);
		}
	}
}
