package de.albetia.util;

import java.io.Serializable;

/**
 * A normalizer for the identity. Object equality is based on ==. For all
 * objects two objects are considered equal if the objects are identical.
 * 
 */
class IdentityNormalizer extends AbstractNormalizer implements Serializable {

	static final long serialVersionUID = 6239173329705669627L;

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.albetia.util.Normalizer#normalize(Object)
	 */
	public Object normalize(Object value) {
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		// Instances hold no state, so any two compare equal and all share hash code 1, including
		// deserialized copies.
		return obj instanceof IdentityNormalizer;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return 1;
	}
}
