package de.albetia.util;

/**
 * Abstract implementation of a normalizer. This class simplifies the
 * implementation of normalizers. Only the {@link #normalize(Object)} method
 * must be implemented.
 * 
 */
public abstract class AbstractNormalizer implements Normalizer {

    /*
     * (non-Javadoc)
     * 
     * @see de.albetia.util.Normalizer#normalize(Object)
     */
    public abstract Object normalize(Object value);

    /*
     * (non-Javadoc)
     * 
     * @see de.albetia.util.Normalizer#hashCode(java.lang.Object)
     */
    public int hashCode(Object value) {
        // Null is hashed as 0 without calling normalize, so normalize never sees null from here.
        if (value == null)
            return 0;
        // normalize must return non-null for non-null input. Objects that are equal here get the
        // same hash, because both methods compare normalized forms.
        return normalize(value).hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see de.albetia.util.Normalizer#equal(java.lang.Object, java.lang.Object)
     */
    public boolean equal(Object value1, Object value2) {
        // Two nulls are equal; null and non-null never are.
        if (value1 == null) {
            if (value2 == null)
                return true;
            else
                return false;
        }
        if (value2 == null)
            return false;
        return normalize(value1).equals(normalize(value2));
    }

}
