/*
 * Counts ints per key on top of a caller-supplied map, storing only values that differ from the
 * default, so an absent key reads as the default and size and iterator cover only non-default
 * keys.
 */
package de.albetia.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * To each object an integer value (0 is default) can be assigned.
 *  
 */
public class IntegerMap implements Serializable {

  // The version number for this class
  static final long serialVersionUID = 4669590352979226574L;

  private final int DefaultValue;

  private final Map BaseMap;
  
  /**
   * The given map is kept as is, not copied, so outside changes to it show here; its values must
   * be Integer or get throws ClassCastException.
   */
  public IntegerMap(Map baseMap, int defaultValue) {
    this.BaseMap = baseMap;
    this.DefaultValue = defaultValue;
  }
  
  public IntegerMap() {
    this(new HashMap(), 0);
  }

  public int get(Object key) {
    Integer value = (Integer) this.BaseMap.get(key);
    if (value == null)
      return this.DefaultValue;
    return value.intValue();
  }

  public int increment(Object key) {
    return this.add(key, 1);
  }

  public int decrement(Object key) {
    return this.add(key, -1);
  }

  /**
   * With default 0 and a stored 1, add(key, -1) yields 0 and removes the entry, so contains then
   * returns false; the sum wraps silently on int overflow.
   */
  public int add(Object key, int value) {
    int result = this.get(key) + value;
    if (result == this.DefaultValue)
      this.BaseMap.remove(key);
    else
      this.BaseMap.put(key, new Integer(result));
    return result;
  }

  public void set(Object key, int value) {
    if (value == this.DefaultValue)
      this.BaseMap.remove(key);
    else
      this.BaseMap.put(key, new Integer(value));
  }

  public boolean contains(Object key) {
    return this.BaseMap.containsKey(key);
  }

  public Iterator iterator() {
    return this.BaseMap.keySet().iterator();
  }
  
  public int size() {
    return this.BaseMap.size();
  }
  
  /**
   * Returns the underlying map.
   */
  public Map getBaseMap() {
    return this.BaseMap;
  }
  
}
