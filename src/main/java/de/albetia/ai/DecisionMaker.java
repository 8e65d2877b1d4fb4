package de.albetia.ai;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a set of decisions that depend on each other. Decisions are
 * evaluated after their input. A group of decisions that depend on each other
 * in a cycle is solved by trying every assignment of its members; if there is
 * not exactly one consistent assignment, a {@link ParadoxResolver} decides.
 * 
 */
public class DecisionMaker {

	/** Index of each visited decision in the depth-first search. */
	private Map Index;

	/** Lowest index reachable from each decision on the stack. */
	private Map Low;

	private List Stack;

	private Map Inputs;

	private ValueMap Values;

	private ParadoxResolver Resolver;

	/**
	 * Evaluates the decisions.
	 * 
	 * @param decisions
	 *        The decisions; their input must be in the list too
	 * @param resolver
	 *        Decides groups without a single consistent assignment
	 * @return The value of every decision
	 */
	public ValueMap evaluate(List decisions, ParadoxResolver resolver) {
		Index = new IdentityHashMap();
		Low = new IdentityHashMap();
		Stack = new ArrayList();
		Inputs = new IdentityHashMap();
		Values = new ValueMap();
		Resolver = resolver;

		// getInput may set up the decisions, so it is called for all of them
		// before the first evaluate.
		for (Iterator i = decisions.iterator(); i.hasNext();) {
			Decision decision = (Decision) i.next();
			Inputs.put(decision, decision.getInput());
		}
		for (Iterator i = decisions.iterator(); i.hasNext();) {
			Decision decision = (Decision) i.next();
			if (!Index.containsKey(decision))
				visit(decision);
		}
		return Values;
	}

	/**
	 * Depth-first search for strongly connected groups (Tarjan). A group is
	 * complete when all its input has been evaluated, so it is evaluated at
	 * once.
	 */
	private void visit(Decision decision) {
		Integer index = new Integer(Index.size());
		Index.put(decision, index);
		Low.put(decision, index);
		Stack.add(decision);
		boolean cycle = false;

		for (Iterator i = ((Collection) Inputs.get(decision)).iterator(); i.hasNext();) {
			Decision input = (Decision) i.next();
			if (input == decision)
				cycle = true;
			if (!Index.containsKey(input)) {
				visit(input);
				lower(decision, (Integer) Low.get(input));
			} else if (Stack.contains(input)) {
				lower(decision, (Integer) Index.get(input));
			}
		}

		if (Low.get(decision).equals(index)) {
			// The members in the order of their visit, for a stable result.
			List group = new ArrayList();
			Decision member;
			do {
				member = (Decision) Stack.remove(Stack.size() - 1);
				group.add(0, member);
			} while (member != decision);

			if (group.size() == 1 && !cycle)
				Values.set(decision, decision.evaluate(Values));
			else
				solve(group);
		}
	}

	private void lower(Decision decision, Integer value) {
		if (value.intValue() < ((Integer) Low.get(decision)).intValue())
			Low.put(decision, value);
	}

	/**
	 * Tries every assignment of a group and keeps the consistent ones.
	 */
	private void solve(List members) {
		List consistent = new ArrayList();
		assign(members, 0, consistent);

		for (Iterator i = members.iterator(); i.hasNext();)
			Values.remove((Decision) i.next());

		if (consistent.size() == 1) {
			ValueMap solution = (ValueMap) consistent.get(0);
			for (Iterator i = members.iterator(); i.hasNext();) {
				Decision member = (Decision) i.next();
				Values.set(member, solution.get(member));
			}
		} else {
			Resolver.evaluate(new LinkedHashSet(members), consistent, Values);
		}
	}

	private void assign(List members, int n, List consistent) {
		if (n == members.size()) {
			for (Iterator i = members.iterator(); i.hasNext();) {
				Decision member = (Decision) i.next();
				if (member.evaluate(Values) != Values.get(member))
					return;
			}
			consistent.add(new ValueMap(Values));
			return;
		}
		Decision member = (Decision) members.get(n);
		for (int value = member.getMinValue(); value <= member.getMaxValue(); value++) {
			Values.set(member, value);
			assign(members, n + 1, consistent);
		}
	}
}
