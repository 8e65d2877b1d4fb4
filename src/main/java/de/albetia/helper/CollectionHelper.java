package de.albetia.helper;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.SortedSet;

/**
 * Helper class to simplify some {@link Collection} tasks.
 */
public final class CollectionHelper {
	/**
	 * Marks an exhausted iterator in compare(). It is distinct from every element, including null.
	 */
	private static final Object NO_ELEMENT = new Object();

	/**
	 * Default comparator for collections. It compares only collections
	 * instances whose elements implement the interface {@link Comparable}. The
	 * elements of both collections are compared pairwise in iteration order.
	 * The collection whose element in a pair is smaller preceeds the other. If
	 * all elements of the shorter collection are equal to elements of the other
	 * collection the shorter collection preceeds the longer one.
	 */
	public static final Comparator COLLECTION_ORDER = new CollectionComparator();

	private CollectionHelper() {
		super();
	}

	/**
	 * Returns the object in the given set that matches the given object. The
	 * given object may be an instance of any class having a compatible compare
	 * function to the compare function of the given set.
	 * 
	 * @param set
	 *            Set to search.
	 * @param key
	 *            Object to search for.
	 * @return Matching object.
	 * @exception NoSuchElementException
	 *                No object matches the given object.
	 */
	public static Object get(SortedSet set, Object key)
			throws NoSuchElementException {
		// The contains check guarantees that the tail set starts with the stored element equal to
		// key, which may be another instance or class than key.
		if (set.contains(key))
			return set.tailSet(key).first();
		throw new NoSuchElementException();
	}

	/**
	 * Returns the object in the given set that matches the given object. The
	 * given object may be an instance of any class having a compatible compare
	 * function to the compare function of the given set.
	 * 
	 * @param set
	 *            Set to search.
	 * @param key
	 *            Object to search for.
	 * @return Matching object.
	 * @exception NoSuchElementException
	 *                No object matches the given object.
	 */
	public static Object getSynchronized(SortedSet set, Object key)
			throws NoSuchElementException {
		// Locks on the set itself, the same lock that Collections.synchronizedSortedSet wrappers
		// use, so contains and tailSet see one state.
		synchronized (set) {
			if (set.contains(key))
				return set.tailSet(key).first();
			throw new NoSuchElementException();
		}
	}

	/**
	 * Adds all elements from one collection to another.
	 * 
	 * @param dest
	 *            Collection to fill.
	 * @param src
	 *            Collection to append to <tt>dest</tt>.
	 * @param cls
	 *            Class the element need to implement.
	 * @return The filled collection <tt>dest</tt>.
	 */
	public static Collection addAll(Collection dest, Collection src, Class cls) {
		Object element;
		for (Iterator it = src.iterator(); it.hasNext();) {
			element = it.next();
			if (cls.isInstance(element)) {
				// A duplicate makes add return false and aborts the copy. Elements added before
				// the failure stay in dest.
				if (!dest.add(element))
					throw new IllegalArgumentException("Element specified more than once");
			} else
				throw new ClassCastException("Element is not an instance of " + cls.getName());
		}
		return dest;
	}

	/**
	 * Adds all keys and values from one map to another.
	 * 
	 * @param dest
	 *            Map to fill.
	 * @param src
	 *            Map to copy to <tt>dest</tt>.
	 * @param cls1
	 *            Class the keys need to implement.
	 * @param cls2
	 *            Class the values need to implement.
	 * @return The filled map <tt>dest</tt>.
	 */
	public static Map putAll(Map dest, Map src, Class cls1, Class cls2) {
		Object key, value;
		Map.Entry entry;
		for (Iterator it = src.entrySet().iterator(); it.hasNext();) {
			entry = (Map.Entry) it.next();
			key = entry.getKey();
			value = entry.getValue();
			if (!cls1.isInstance(key))
				throw new ClassCastException("Key is not an instance of " + cls1.getName());
			if (!cls2.isInstance(value))
				throw new ClassCastException("Value is not an instance of " + cls2.getName());
			// A non-null previous value means the key was present. The new value has already
			// replaced it when the exception is thrown. A key previously mapped to null is not
			// detected.
			if (dest.put(key, value) != null)
				throw new IllegalArgumentException("Key specified more than once");
		}
		return dest;
	}

	/**
	 * Returns the index of the given object in a {@link SortedSet}.
	 * 
	 * @param set
	 *            Set to search.
	 * @param key
	 *            Object to search for.
	 * @return Index of the object in the set.
	 */
	public static int getIndex(SortedSet set, Object key) {
		// Counts the elements strictly less than key. If key is absent this is its insertion
		// position, e.g. set {2, 5, 9} and key 6 give 2.
		return set.headSet(key).size();
	}

	/**
	 * Returns the index of the given key in a {@link SortedMap}.
	 * 
	 * @param map
	 *            Map to search.
	 * @param key
	 *            Key to search for.
	 * @return Index of the key in the map.
	 */
	public static int getIndex(SortedMap map, Object key) {
		// Counts the keys strictly less than key, so an absent key gives its insertion position.
		return map.headMap(key).size();
	}

	/**
	 * Returns the first of a collection.
	 * 
	 * @param coll
	 *            Collection to examine.
	 * @return The first of a collection.
	 * @exception NoSuchElementException
	 *                Collection is empty.
	 */
	public static Object getFirst(Collection coll)
			throws NoSuchElementException {
		if (coll.size() == 0)
			throw new NoSuchElementException();
		return coll.iterator().next();
	}

	/**
	 * Returns the element at position <tt>index</tt> of a collection.
	 * 
	 * @param coll
	 *            Collection to examine.
	 * @param index
	 *            Index of an element in the collection.
	 * @return The element at position <tt>index</tt>.
	 * @exception NoSuchElementException
	 *                Collection does not contain so many elements.
	 */
	public static Object get(Collection coll, int index)
			throws NoSuchElementException {
		if (index < 0 || coll.size() <= index)
			throw new NoSuchElementException();
		Iterator it = coll.iterator();
		Object last = null;
		// Post-decrement runs the loop index + 1 times, so index 0 returns the first element and
		// index 2 reads three.
		while (index-- >= 0)
			last = it.next();
		return last;
	}

	/**
	 * Returns the last key less than the last key.
	 * 
	 * @param map
	 *            Collection to examine.
	 * @return The last key less than the last key.
	 * @exception NoSuchElementException
	 *                Collection contains at most one element.
	 */
	public static Object getBeforeLastKey(SortedMap map)
			throws NoSuchElementException {
		// headMap excludes the last key. A map with one entry leaves that view empty and its
		// lastKey throws, and an empty map throws at the inner lastKey.
		return map.headMap(map.lastKey()).lastKey();
	}

	/**
	 * Returns the last of a collection.
	 * 
	 * @param coll
	 *            Collection to examine.
	 * @return The last of a collection.
	 * @exception NoSuchElementException
	 *                Collection is empty.
	 */
	public static Object getLast(Collection coll)
			throws NoSuchElementException {
		if (coll.size() == 0)
			throw new NoSuchElementException();
		Iterator it = coll.iterator();
		Object last = null;
		// Walks the whole collection, so the cost is linear in its size.
		while (it.hasNext())
			last = it.next();
		return last;
	}

	/**
	 * Compares two collections looking for equal elements.
	 * 
	 * @param coll1
	 *            First collection to compare.
	 * @param coll2
	 *            Second collection to compare.
	 * @param inColl1 Elements of first collection which are not in second collection.
	 * @param inColl2 Elements of second collection which are not in first collection.
	 * @param cmp Comparator to compare the element's keys.
	 */
	public static void compare(
			Collection coll1, Collection coll2, 
			Collection inColl1, Collection inColl2, 
			Comparator cmp) {
		// Merge walk: both collections must iterate in ascending order under cmp, or natural order
		// when cmp is null. Equal pairs are dropped and the rest is sorted into inColl1 or
		// inColl2. Example: {1, 3, 5} and {3, 4} give inColl1 {1, 5} and inColl2 {4}.
		int comparisonResult;
		Object element1, element2;
		Iterator iterator1, iterator2;

		iterator1 = coll1.iterator();
		if (iterator1.hasNext())
			element1 = iterator1.next();
		else
			element1 = NO_ELEMENT;
		iterator2 = coll2.iterator();
		if (iterator2.hasNext())
			element2 = iterator2.next();
		else
			element2 = NO_ELEMENT;
		while (!(element1 == NO_ELEMENT || element2 == NO_ELEMENT)) {
			if (cmp != null)
				comparisonResult = cmp.compare(element1, element2);
			else
				comparisonResult = ((Comparable) element1)
						.compareTo(element2);
			if (comparisonResult < 0)
				inColl1.add(element1);
			if (comparisonResult > 0)
				inColl2.add(element2);
			// Equal elements advance both iterators, so each match consumes one element per side.
			// Duplicates therefore pair off one by one: {3, 3} against {3} leaves one 3 in
			// inColl1.
			if (comparisonResult <= 0) {
				if (iterator1.hasNext())
					element1 = iterator1.next();
				else
					element1 = NO_ELEMENT;
			}
			if (comparisonResult >= 0) {
				if (iterator2.hasNext())
					element2 = iterator2.next();
				else
					element2 = NO_ELEMENT;
			}
		}
		// Whatever remains after the other side is exhausted has no partner and is copied
		// unchanged.
		if (element1 != NO_ELEMENT) {
			inColl1.add(element1);
			while (iterator1.hasNext())
				inColl1.add(iterator1.next());
		}
		if (element2 != NO_ELEMENT) {
			inColl2.add(element2);
			while (iterator2.hasNext())
				inColl2.add(iterator2.next());
		}
	}
}
