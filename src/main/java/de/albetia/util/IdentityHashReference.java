package de.albetia.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;

/**
 * 
 * Wraps an object or a weak object reference to supply a hash code and the
 * equals method based on the identity of the object (i.e. based on ==).
 * 
 * If the objects are weak references and the reference is cleared, the code of
 * the referent is equal to 0.
 * 
 */
public class IdentityHashReference implements Serializable {

	private static final long serialVersionUID = -3150115555033797381L;

	private Object Referent;

	/**
	 * Identity hash codes are not carried across serialization, so this is transient and
	 * recomputed in readObject.
	 */
	private transient int HashCode;

	public IdentityHashReference(Object referent) {
		this.Referent = referent;
		if (Referent instanceof Reference) {
			// A Reference hashes by its referent, so two references to one object hash alike. A
			// cleared reference hashes to 0. The hash is fixed here and does not change if the
			// reference is cleared later.
			HashCode = System.identityHashCode(((Reference) this.Referent).get());
		} else {
			HashCode = System.identityHashCode(Referent);
		}
	}

	public Object get() {
		return this.Referent;
	}

	public int hashCode() {
		return HashCode;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IdentityHashReference))
			return false;
		Object otherReferent = ((IdentityHashReference) obj).Referent;
		if (this.Referent == otherReferent)
			return true;
		// Two distinct Reference objects are equal only while both point to the same live object.
		if (this.Referent instanceof Reference && otherReferent instanceof Reference) {
			Object target = ((Reference) this.Referent).get();
			/* determine the referent of the this object */
			if (target == null)
				return false;
			/*
			 * check if the referent of the other object is the same object
			 */
			if (target == ((Reference) otherReferent).get())
				return true;
			else
				return false;
		}
		return false;
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		if (Referent instanceof Reference) {
			// Same rule as the constructor, applied to the deserialized referent.
			HashCode = System.identityHashCode(((Reference) this.Referent).get());
		} else {
			HashCode = System.identityHashCode(Referent);
		}
	}

}
