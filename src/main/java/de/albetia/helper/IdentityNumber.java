/*
 * Gives each instance a distinct long number in creation order, so instances can be ordered by
 * identity and keep that order across serialization. Live instances are tracked weakly in Numbers
 * and counted in Total, under the class lock that the static synchronized methods also take.
 * Writing may compact the numbers to 0..n-1 while no stream is registered. Reading maps the
 * writer's numbers into ranges newly allocated from Next, kept per input stream.
 */
package de.albetia.helper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

public final class IdentityNumber implements Comparable, Serializable {
	private static final long serialVersionUID = -1224698053884004113L;

	private static final int RENUMBER_THRESHOLD = 4;

	/**
	 * This object is written with every instance. A reader gets a fresh copy of it only after the
	 * output stream is reset, which tells the reader to drop its ranges.
	 */
	private static final Object ResetDetector = new Boolean(false);

	private static long Next = 0;
	private static long Total = 0;
	private static LinkedList Numbers = new LinkedList();
	/**
	 * Keys are the streams seen so far. Because the map is weak, an entry goes away once its
	 * stream is garbage collected.
	 */
	private static WeakHashMap OutputStreams = new WeakHashMap();
	private static WeakHashMap InputStreams = new WeakHashMap();

	private static class InputStreamData {
		private static final int EXPECTED_RANGES = 1;
		private static class Range {
			long To;
			long Offset;
		}

		private Object ResetDetector = null;
		private ArrayList Ranges = new ArrayList(EXPECTED_RANGES);
		
		void testReset(Object resetDetector) {
			if (ResetDetector != resetDetector) {
				ResetDetector = resetDetector;
				Ranges.clear();
			}
		}

		// Maps a number from the writing side into a locally allocated range.
		long translateNumber(long number, long nextOut) {
			// Ranges are kept in rising order of To, so a number belongs to the first range whose
			// To exceeds it. Example: the first nextOut of 10 allocates 100..109, so number 3 maps
			// to 103. A later nextOut of 15 allocates 110..114 with offset 100, so number 12 maps
			// to 112.
			Range range = null;
			for (int j = 0, s = Ranges.size(); j < s; j++) {
				range = (Range) Ranges.get(j);
				if (number < range.To)
					return range.Offset + number;
			}
			long offset;
			if (range == null)
				offset = allocRange(nextOut);
			else
				offset = allocRange(nextOut - range.To) - range.To;
			range = new Range();
			range.To = nextOut;
			range.Offset = offset;
			Ranges.add(range);
			return offset + number;
		}
	}

	private static synchronized long allocLong() {
		return Next ++;
	}

	private static synchronized long allocRange(long size) {
		Next += size;
		return Next - size;
	}

	private long Number;

	private IdentityNumber() {
		super();
		synchronized (getClass()) {
			Total ++;
		}
	}

	protected void finalize() throws Throwable {
		synchronized (getClass()) {
			Total --;
			// Cleared references are purged once the list holds at least twice as many entries as
			// there are live instances.
			if (Numbers.size() >= 2 * Total) {
				Iterator it = Numbers.iterator();
				while (it.hasNext()) {
					if (((WeakReference) it.next()).get() == null)
						it.remove();
				}
			}
		}
	}

	public static synchronized IdentityNumber create() {
		IdentityNumber result = new IdentityNumber();
		result.Number = allocLong();
		Numbers.add(new WeakReference(result));
		return result;
	}

	public int compareTo(Object o) {
		// The lock is needed because compaction in writeObject can rewrite Number.
		synchronized (getClass()) {
			return MathHelper.sgn(Number - ((IdentityNumber) o).Number);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		long nextOut;
		synchronized (getClass()) {
			if (! OutputStreams.containsKey(out)) {
				// Compact the numbering while no stream is in use.
				if (Next >= RENUMBER_THRESHOLD * Total
				&& OutputStreams.isEmpty()
				&& InputStreams.isEmpty()) {
					IdentityNumber[] array = new IdentityNumber[Numbers.size()];
					int j = 0;
					Iterator it = Numbers.iterator();
					while (it.hasNext()) {
						IdentityNumber ident = (IdentityNumber) ((WeakReference) it.next()).get();
						if (ident == null)
							it.remove();
						else
							array[j ++] = ident;
					}
					// Sorting before numbering keeps the relative order of the live instances.
					Arrays.sort(array, 0, j);
					Next = 0;
					while (Next < j) {
						array[(int) Next].Number = Next;
						Next ++;
					}
				}
				OutputStreams.put(out, null);
			}
			// The writer's current bound is sent so that translateNumber on the reading side knows
			// how large a range to allocate.
			nextOut = Next;
		}

		out.writeObject(ResetDetector);
		out.writeLong(nextOut);
		out.writeLong(Number);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		InputStreamData data;
		synchronized (getClass()) {
			data = (InputStreamData) InputStreams.get(in);
			if (data == null) {
				data = new InputStreamData();
				InputStreams.put(in, data);
			}
		}

		data.testReset(in.readObject());

		long nextOut = in.readLong();
		Number = data.translateNumber(in.readLong(), nextOut);

		synchronized (getClass()) {
			// Deserialization skips this class's constructor, so the count and the weak tracking
			// are done here instead.
			Total ++;
			Numbers.add(new WeakReference(this));
		}
	}
}
