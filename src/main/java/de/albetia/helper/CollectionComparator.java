package de.albetia.helper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Compares two {@link Collection} instances whose elements implement the
 * interface {@link Comparable}.
 */
class CollectionComparator implements Comparator, Serializable {
	private static final long serialVersionUID = -6592213981534219603L;

	/**
	 * @see Comparator#compare(Object, Object)
	 * @return Zero if equal.
	 * @return Negative value if <tt>arg0</tt> preceeds <tt>arg1</tt>.
	 * @return Positive value if <tt>arg0</tt> succeeds <tt>arg1</tt>.
	 */
	public int compare(Object arg0, Object arg1) {
		// Null sorts before any collection, and two nulls are equal.
		if (arg0 == null) {
			if (arg1 == null)
				return 0;
			return -1;
		}
		if (arg1 == null)
			return 1;
		Collection coll1 = (Collection) arg0;
		Collection coll2 = (Collection) arg1;
		Iterator i1 = coll1.iterator();
		Iterator i2 = coll2.iterator();
		while (i1.hasNext() && i2.hasNext()) {
			// Elements of the first collection must be Comparable with those of the second, else a
			// ClassCastException is thrown.
			int comparison = ((Comparable) i1.next()).compareTo(i2.next());
			if (comparison != 0)
				return comparison;
		}
		// When all paired elements are equal, the longer collection sorts after the shorter one.
		if (i1.hasNext())
			return 1;
		if (i2.hasNext())
			return -1;
		return 0;
	}

	public boolean equals(Object obj) {
		return obj instanceof CollectionComparator;
	}

	public int hashCode() {
		return 1;
	}
}
