package de.albetia.ai;

import java.util.Collection;

/**
 * A decision with an integer value within a fixed range. Its value depends
 * on the values of other decisions, its input. Decisions are identified by
 * their identity.
 * 
 */
public abstract class Decision {

	/**
	 * Computes the value of this decision from the values of its input.
	 * 
	 * @param values
	 *        The values of the other decisions
	 * @return The value, between {@link #getMinValue()} and
	 *         {@link #getMaxValue()}
	 */
	public abstract int evaluate(ValueMap values);

	/**
	 * Returns the smallest value of the decision.
	 */
	public abstract int getMinValue();

	/**
	 * Returns the largest value of the decision.
	 */
	public abstract int getMaxValue();

	/**
	 * Returns the decisions that {@link #evaluate(ValueMap)} reads.
	 */
	public abstract Collection getInput();
}
