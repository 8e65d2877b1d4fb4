package de.albetia.util;

/**
 * Defines when two objects are considered equal, e.g. strings that differ
 * only in case. Used by {@link NormalizedMap} to compare its keys.
 * 
 */
public interface Normalizer {

    /**
     * Returns the normalized form of an object.
     */
    Object normalize(Object value);

    /**
     * Returns a hash code that is equal for objects that are equal under
     * {@link #equal(Object, Object)}.
     */
    int hashCode(Object value);

    /**
     * Returns <code>true</code> if both objects are equal after
     * normalization.
     */
    boolean equal(Object value1, Object value2);
}
