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
	 * @return Negative value if <tt>o1</tt> preceeds <tt>o2</tt>.
	 * @return Positive value if <tt>o1</tt> succeeds <tt>o2</tt>.
	 */
	public int compare(Object o1, Object o2) {
		// Null sorts before any collection, and two nulls are equal.
		if (o1 == null) {
			if (o2 == null)
				return 0;
			return -1;
		}
		if (o2 == null)
			return 1;
		Iterator it1 = ((Collection) o1).iterator();
		Iterator it2 = ((Collection) o2).iterator();
		while (it1.hasNext() && it2.hasNext()) {
			// Elements of the first collection must be Comparable with those of the second, else a
			// ClassCastException is thrown.
			int comparison = ((Comparable) it1.next()).compareTo(it2.next());
			if (comparison != 0)
				return comparison;
		}
		// When all paired elements are equal, the longer collection sorts after the shorter one.
		if (it1.hasNext())
			return 1;
		if (it2.hasNext())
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
