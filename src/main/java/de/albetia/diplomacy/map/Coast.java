package de.albetia.diplomacy.map;

import de.albetia.helper.StringHelper;

/**
 * contains sub-coast information and util functions.
 */
public class Coast {
	/** type of such coast (and default) **/
	public static final int LAND = 0;
	/** type of such coast **/
	public static final int SEA = 1;
	/** type of such coast **/
	public static final int EAST = 2;
	/** type of such coast **/
	public static final int NORTH = 3;
	/** type of such coast **/
	public static final int SOUTH = 4;
	/** type of such coast **/
	public static final int WEST = 5;

	/** the minimum coast value beside LAND and SEA (all other values greater) **/
	public static final int COAST_MIN = EAST;
	/** the maximum coast value beside LAND and SEA (all other values less) **/
	public static final int COAST_MAX = WEST;

	/** private + unused constructor (static class - only static members) */
	private Coast() {
	}

	/**
	 * parse String for a coast $name
	 * @throws IllegalArgumentException if unknown coast
	 */
	public static int getCoast(String name) throws IllegalArgumentException {
		// $name: normalize
		name = StringHelper.normalizeIgnoreCase(name).intern();

		// run over all possible $names
		if (name == "mv") {
			// The == tests compare references. They only work because the normalized name was
			// interned above and string literals are interned too; without intern() every lookup
			// would fail.
			return LAND;
		} else if (name == "xc") {
			return SEA;
		} else if (name == "nc" || name == "north coast") {
			return NORTH;
		} else if (name == "sc" || name == "south coast") {
			return SOUTH;
		} else if (name == "wc" || name == "west coast") {
			return WEST;
		} else if (name == "ec" || name == "east coast") {
			return EAST;
		} else {
			// Any unrecognized name is rejected instead of falling back to LAND.
			throw new IllegalArgumentException("Unknown coast");
		}
	}

	/**
	 * get the coast name
	 * <ul>
	 * <li> SEA,LAND: "" - empty string
	 * <li> EAST,NORTH,SOUTH,WEST: " (east coast)", " (north coast)", " (south coast)", " (west coast)"
	 * </ul>
	 */
	public static String getCoastName(int coast)
			throws IllegalArgumentException {
		// get coast name
		if (coast == LAND || coast == SEA) {
			// LAND and SEA give an empty suffix, so callers can append the result unconditionally.
			// The other names start with a space: name + getCoastName(NORTH) gives "name (north
			// coast)".
			return "";
		} else if (coast == NORTH) {
			return " (north coast)";
		} else if (coast == SOUTH) {
			return " (south coast)";
		} else if (coast == WEST) {
			return " (west coast)";
		} else if (coast == EAST) {
			return " (east coast)";
		} else {
			// Only the six constants 0 to 5 are valid.
			throw new IllegalArgumentException("Illegal coast");
		}
	}

	/**
	 * get the coast short name
	 * <ul>
	 * <li> SEA,LAND: "" - empty string
	 * <li> EAST,NORTH,SOUTH,WEST: "(ec)", "(nc)", "(sc)", "(wc)"
	 * </ul>
	 */
	public static String getCoastShortName(int coast)
			throws IllegalArgumentException {
		// get coast name
		if (coast == LAND || coast == SEA) {
			// Unlike getCoastName, there is no leading space here.
			return "";
		} else if (coast == NORTH) {
			return "(nc)";
		} else if (coast == SOUTH) {
			return "(sc)";
		} else if (coast == WEST) {
			return "(wc)";
		} else if (coast == EAST) {
			return "(ec)";
		} else {
			throw new IllegalArgumentException("Illegal coast");
		}
	}

	/**
	 * get the coast abbreviation
	 * <ul>
	 * <li> SEA,LAND: "mv" | "xc"
	 * <li> EAST,NORTH,SOUTH,WEST: "ec" | "nc" | "sc" | "wc"
	 * </ul>
	 */
	public static String getCoastAbbreviation(int coast)
			throws IllegalArgumentException {
		// get coast name
		if (coast == LAND) {
			// These are exactly the short forms getCoast accepts, so
			// getCoast(getCoastAbbreviation(c)) returns c for all six values.
			return "mv";
		} else if (coast == SEA) {
			return "xc";
		} else if (coast == NORTH) {
			return "nc";
		} else if (coast == SOUTH) {
			return "sc";
		} else if (coast == WEST) {
			return "wc";
		} else if (coast == EAST) {
			return "ec";
		} else {
			throw new IllegalArgumentException("Illegal coast");
		}
	}
}
