package de.albetia.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An object output stream that reports the number of written instances of a
 * class to a progress monitor. Writing ends with an IOException when the
 * monitor is canceled.
 * 
 */
public class ProgressObjectOutputStream extends ObjectOutputStream {

	private ModalProgressMonitor Monitor;

	private Class Counted;

	private int Count;

	private int Written;

	/**
	 * @param monitor
	 *        The monitor, may be <code>null</code>
	 * @param out
	 *        The stream to write to
	 * @param counted
	 *        The class whose instances are counted
	 * @param count
	 *        The number of instances that will be written
	 */
	public ProgressObjectOutputStream(ModalProgressMonitor monitor, OutputStream out, Class counted, int count) throws IOException {
		super(out);
		this.Monitor = monitor;
		this.Counted = counted;
		this.Count = count;
		enableReplaceObject(true);
	}

	protected Object replaceObject(Object obj) throws IOException {
		if (Monitor != null) {
			if (Monitor.isCanceled())
				throw new IOException("Canceled");
			if (Counted.isInstance(obj))
				Monitor.setProgress(++Written, Count);
		}
		return obj;
	}
}
