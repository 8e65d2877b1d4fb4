package de.albetia.util;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared through a {@link Normalizer}. The keys keep
 * the form in which they were first put.
 * 
 */
public class NormalizedMap extends AbstractMap implements Serializable {

	static final long serialVersionUID = -2489036414557253112L;

	private Normalizer Normalizer;

	/** Maps a normalized key to the entry with the original key. */
	private HashMap Entries = new HashMap();

	/**
	 * Creates a map that compares its keys with equals.
	 */
	public NormalizedMap() {
		this(new IdentityNormalizer());
	}

	public NormalizedMap(Normalizer normalizer) {
		this.Normalizer = normalizer;
	}

	public Object put(Object key, Object value) {
		Key k = new Key(Normalizer, key);
		Entry e = (Entry) Entries.get(k);
		if (e == null) {
			Entries.put(k, new Entry(key, value));
			return null;
		}
		return e.setValue(value);
	}

	public Object get(Object key) {
		Entry e = (Entry) Entries.get(new Key(Normalizer, key));
		return e == null ? null : e.getValue();
	}

	public boolean containsKey(Object key) {
		return Entries.containsKey(new Key(Normalizer, key));
	}

	public Object remove(Object key) {
		Entry e = (Entry) Entries.remove(new Key(Normalizer, key));
		return e == null ? null : e.getValue();
	}

	public int size() {
		return Entries.size();
	}

	public Set entrySet() {
		return new AbstractSet() {

			public Iterator iterator() {
				final Iterator it = Entries.entrySet().iterator();
				return new Iterator() {

					public boolean hasNext() {
						return it.hasNext();
					}

					public Object next() {
						return ((Map.Entry) it.next()).getValue();
					}

					public void remove() {
						it.remove();
					}
				};
			}

			public int size() {
				return Entries.size();
			}
		};
	}

	/**
	 * A key that hashes and compares through the normalizer of the map.
	 */
	private static class Key implements Serializable {

		static final long serialVersionUID = 3377850542379958817L;

		private Normalizer Normalizer;

		private Object Key;

		Key(Normalizer normalizer, Object key) {
			this.Normalizer = normalizer;
			this.Key = key;
		}

		public int hashCode() {
			return Normalizer.hashCode(Key);
		}

		public boolean equals(Object obj) {
			return obj instanceof Key && Normalizer.equal(Key, ((Key) obj).Key);
		}
	}

	private static class Entry extends AbstractMap.SimpleEntry {

		static final long serialVersionUID = -6041470291916806411L;

		Entry(Object key, Object value) {
			super(key, value);
		}
	}
}
