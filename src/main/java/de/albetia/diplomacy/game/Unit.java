package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.StringHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * unit - may be placed on the map
 **/
public final class Unit implements Comparable, Serializable {
	/** serial version id */
	private static final long serialVersionUID = -8986009389437801919L;

	/** Country */
	private Country Country;
	/** SubProvince */
	private SubProvince SubProvince;
	/** Retreats or Null if not dislodged*/
	private TreeSet Retreats;

	/** ToString: List */
	public final static int TOSTRING_LIST = 0x01;
	/** ToString: Short Version Without Country Owner and Unit Type */
	public final static int TOSTRING_SHORT = 0x02;
	/** ToString: Country */
	public final static int TOSTRING_COUNTRY = 0x04;
	/** ToString: Retreats */
	public final static int TOSTRING_RETREATS = 0x08;
	/** ToString: Judge */
	public final static int TOSTRING_JUDGE = 0x10;
	/** ToString: HTML */
	public final static int TOSTRING_HTML = 0x20;
	/** ToString: CSS */
	public final static int TOSTRING_CSS = 0x40;

	/**
	 * external constructor
	 **/
	public Unit(Country country, SubProvince sub) {
		// parameter check
		if (country == null || sub == null) {
			// Both values are required because every other method dereferences them unchecked.
			throw new NullPointerException();
		}

		// set parameter
		this.Country = country;
		this.SubProvince = sub;

		// set default parameter
		this.Retreats = null;
	}

	/**
	 * retreat constructor
	 **/
	public Unit(Country country, SubProvince sub, Collection retreats) {
		// call primary constructor
		this(country, sub);

		// parameter check
		if (retreats.isEmpty()) {
			// A dislodged unit needs at least one retreat, so an empty collection is rejected.
			throw new IllegalArgumentException();
		}
		// set retreats, test coherence, without dup
		Retreats = new TreeSet();
		for (Iterator it = retreats.iterator(); it.hasNext();) {
			SubProvince to = (SubProvince) it.next();
			if (to == null) {
				throw new NullPointerException();
			}
			// SubProvince here is the field already set by this(...), so each destination must be
			// reachable by a move from the unit's own location.
			if (!SubProvince.canMoveTo(to)) {
				throw new IllegalArgumentException("Cannot retreat from "
						+ sub + " to " + to);
			}
			// detect duplicates
			if (Retreats.contains(to)) {
				throw new IllegalArgumentException();
			}
			Retreats.add(to);
		}
	}

	/**
	 * external add retreats
	 **/
	void addRetreat(SubProvince to) {
		// parameter check
		if (to == null) {
			throw new NullPointerException();
		}

		// don't waste memory for units without a retreat
		if (Retreats == null) {
			// The set is created when the first retreat is added; from then on isDislodged reports
			// true.
			Retreats = new TreeSet();
		}

		// add location, test coherence, without dup
		if (!SubProvince.canMoveTo(to)) {
			throw new IllegalArgumentException("Cannot retreat from "
					+ SubProvince + " to " + to);
		}
		// detect duplicates
		if (Retreats.contains(to)) {
			throw new IllegalArgumentException();
		}
		Retreats.add(to);
	}

	/** get coutry (cannot change) */
	public Country getCountry() {
		return Country;
	}

	/** get subprovince (cannot change) */
	public SubProvince getSubProvince() {
		return SubProvince;
	}

	/** get dislodged info (cannot change) */
	public boolean isDislodged() {
		// A non-null retreat set is the only marker of a dislodged unit.
		return (Retreats != null);
	}

	/** get retreat option list of a dislodged unit (cannot change) */
	public SortedSet getRetreats() {
		// A unit that is not dislodged has no retreat set, so this call throws
		// NullPointerException; check isDislodged first.
		return Collections.unmodifiableSortedSet(Retreats);
	}

	/** check is a fleet */
	public boolean isFleet() {
		return SubProvince.isSea();
	}

	// compare methods

	/** equals */
	public boolean equals(Object o) {
		// Equality follows compareTo, so units with the same country and location but different
		// retreats are not equal.
		return (o == this || (o instanceof Unit && compareTo(o) == 0));
	}

	/** comparable */
	public int compareTo(Object o) {
		// cast
		Unit other = (Unit) o;

		// compare Country
		int first = Country.compareTo(other.Country);
		// Units sort by country, then location, then retreat options.
		if (first != 0) {
			return first;
		}

		// compare SubProvince
		int sec = SubProvince.compareTo(other.SubProvince);
		if (sec != 0) {
			return sec;
		}

		// compare retreat
		return CollectionHelper.COLLECTION_ORDER.compare(Retreats,
				other.Retreats);
	}

	/** hash code */
	public int hashCode() {
		// Retreats are left out. This still agrees with equals, because equal units always share
		// country and sub-province.
		return Country.hashCode() * 13 + SubProvince.hashCode();
	}

	/**
	 * return unit in a string format - items:
	 * TOSTRING_JUDGE | TOSTRING_LIST | TOSTRING_SHORT | TOSTRING_COUNTRY | TOSTRING_RETREATS | TOSTRING_HTML | TOSTRING_CSS
	 **/
	public String toString(int items) {
		StringBuffer out = new StringBuffer();

		if ((items & TOSTRING_JUDGE) != 0) {
			if ((items & (TOSTRING_LIST | TOSTRING_SHORT)) == 0) {
				// The article belongs only to the sentence form, not to list or short output.
				out.append("The ");
			}
		}

		// country (flags of the country string format)
		if ((items & TOSTRING_COUNTRY) != 0) {
			// Unit and Country use different bits for HTML and CSS (0x20/0x40 here, 0x02/0x04
			// there), so the flags are translated instead of passed through. Only the list bit
			// 0x01 is the same in both.
			int countryFlags = 0;
			// The short form shows the country in list style; the full non-list form shows the
			// owner name.
			if ((items & TOSTRING_SHORT) != 0) {
				countryFlags |= TOSTRING_LIST;
			} else if ((items & TOSTRING_LIST) == 0) {
				countryFlags |= Country.TOSTRING_OWNER;
			}
			if ((items & TOSTRING_HTML) != 0) {
				// country HTML flag
				countryFlags |= Country.TOSTRING_HTML;
			}
			if ((items & TOSTRING_CSS) != 0) {
				// country CSS flag
				countryFlags |= Country.TOSTRING_CSS;
			}

			out.append(Country.toString(countryFlags));
			if ((items & TOSTRING_LIST) != 0) {
				out.append(": ");
			} else {
				out.append(" ");
			}
		}

		// sub-province / unit-type
		if ((items & TOSTRING_SHORT) != 0) {
			// abbreviation
			if (SubProvince.isSea()) {
				// The unit type is not stored: a unit on a sea sub-province is a fleet, otherwise
				// an army.
				out.append("F ");
			} else {
				out.append("A ");
			}
			String abb = SubProvince.getAbbreviation();
			if ((items & TOSTRING_HTML) != 0) {
				out.append(StringHelper.toXML(abb));
			} else {
				out.append(abb);
			}
		} else {
			String txt;
			if ((items & TOSTRING_LIST) != 0) {
				if (SubProvince.isSea()) {
					out.append("Fleet ");
				} else {
					out.append("Army ");
				}

				// display name
				txt = SubProvince.toString();
			} else {
				txt = SubProvince.getUnitText();
			}
			// out name
			if ((items & TOSTRING_HTML) != 0) {
				out.append(StringHelper.toXML(txt));
			} else {
				out.append(txt);
			}
		}

		// retreats
		if (Retreats != null && (items & TOSTRING_RETREATS) != 0) {
			// The first retreat is written without a separator. Short form gives "F abb [r1, r2]",
			// the long form "... can retreat to X or Y".
			Iterator it = Retreats.iterator();

			if ((items & TOSTRING_SHORT) != 0) {
				out.append(" [");

				// abbreviation
				String abb = ((SubProvince) it.next()).getAbbreviation();
				if ((items & TOSTRING_HTML) != 0) {
					out.append(StringHelper.toXML(abb));
				} else {
					out.append(abb);
				}
				while (it.hasNext()) {
					// separator
					out.append(", ");

					// abbreviation
					abb = ((SubProvince) it.next()).getAbbreviation();
					if ((items & TOSTRING_HTML) != 0) {
						out.append(StringHelper.toXML(abb));
					} else {
						out.append(abb);
					}
				}
				out.append("]");
			} else {
				out.append(" can retreat to ");
				// retreats
				String label = it.next().toString();
				if ((items & TOSTRING_HTML) != 0) {
					out.append(StringHelper.toXML(label));
				} else {
					out.append(label);
				}
				while (it.hasNext()) {
					// separator
					out.append(" or ");
					// display name
					label = it.next().toString();
					if ((items & TOSTRING_HTML) != 0) {
						out.append(StringHelper.toXML(label));
					} else {
						out.append(label);
					}
				}
			}
		}

		if ((items & TOSTRING_JUDGE) != 0) {
			// sentence end
			out.append(".");
		}

		return out.toString();
	}

	/** default string representation: toString(TOSTRING_LIST | TOSTRING_COUNTRY | TOSTRING_RETREATS) **/
	public String toString() {
		return toString(TOSTRING_LIST | TOSTRING_COUNTRY | TOSTRING_RETREATS);
	}
}
