package de.albetia.ai;

import java.util.IdentityHashMap;

/**
 * The values of decisions.
 * 
 */
public class ValueMap {

	private IdentityHashMap Values;

	public ValueMap() {
		Values = new IdentityHashMap();
	}

	/**
	 * Creates a copy of a value map.
	 */
	public ValueMap(ValueMap values) {
		Values = new IdentityHashMap(values.Values);
	}

	/**
	 * Returns the value of a decision. A decision without a value yet counts
	 * as its minimum value.
	 */
	public int get(Decision decision) {
		Integer value = (Integer) Values.get(decision);
		return value == null ? decision.getMinValue() : value.intValue();
	}

	public void set(Decision decision, int value) {
		Values.put(decision, new Integer(value));
	}

	void remove(Decision decision) {
		Values.remove(decision);
	}
}
