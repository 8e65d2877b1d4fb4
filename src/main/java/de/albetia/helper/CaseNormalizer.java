/*
 * Lets Normalizer users treat strings case-insensitively, with normalization, equality and a hash
 * that agree with one another.
 */
package de.albetia.helper;

import de.albetia.util.Normalizer;

import java.io.Serializable;

class CaseNormalizer implements Normalizer, Serializable {
	static final long serialVersionUID = 4101335384816583470L;

	public Object normalize(Object value) {
		String string = (String) value;
		if (string == null)
			return null;
		return StringHelper.normalizeCase(string);
	}

	public int hashCode(Object value) {
		if (value == null)
			return 0;
		String string = (String) value;
		int h = 0;
		int i = 0, l = string.length();
		// Folding each char through upper and then lower case matches the per-char rule of
		// equalsIgnoreCase, so strings that compare equal get equal hashes.
		while (i < l)
			h = 31 * h
					+ Character.toLowerCase(Character.toUpperCase(string
							.charAt(i++)));
		return h;
	}

	public boolean equal(Object a, Object b) {
		return ((String) a).equalsIgnoreCase((String) b);
	}

	/**
	 * All instances behave the same, so they are all equal and share one constant hash.
	 */
	public boolean equals(Object obj) {
		return obj instanceof CaseNormalizer;
	}

	public int hashCode() {
		return 1;
	}
}
