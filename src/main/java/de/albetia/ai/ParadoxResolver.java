package de.albetia.ai;

import java.util.List;
import java.util.Set;

/**
 * Decides a group of decisions that depend on each other and have no single
 * consistent solution.
 * 
 */
public interface ParadoxResolver {

	/**
	 * Sets the values of a group of decisions.
	 * 
	 * @param decisions
	 *        The decisions of the group
	 * @param valueMaps
	 *        The consistent assignments of the group (none or several), as
	 *        ValueMaps
	 * @param values
	 *        The values found so far; receives the values of the group
	 */
	void evaluate(Set decisions, List valueMaps, ValueMap values);
}
