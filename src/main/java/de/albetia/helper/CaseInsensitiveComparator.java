/*
 * Orders strings ignoring case by casting both arguments and delegating to
 * String.CASE_INSENSITIVE_ORDER.
 */
package de.albetia.helper;

import java.io.Serializable;
import java.util.Comparator;

class CaseInsensitiveComparator implements Comparator, Serializable {
	private static final long serialVersionUID = -8543287741999738349L;

	private CaseInsensitiveComparator() {
	}

	public int compare(Object a, Object b) {
		return String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
	}

	/**
	 * Deserialization swaps in the shared JDK comparator in place of this instance.
	 */
	public Object readResolve() {
		return String.CASE_INSENSITIVE_ORDER;
	}
}
