package de.albetia.diplomacy.map;

import de.albetia.helper.StringHelper;

import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * Immutable Phase representation
 */
public final class Phase implements Cloneable, Comparable, Serializable {
	private static final long serialVersionUID = -3693797359417197392L;

	// Bit flags for the Flags member
	private static final int RETREAT = 1;
	/**
	 * Valid Flags values are 0 (spring movement), 1 (spring retreat), 4 (fall movement), 5 (fall
	 * retreat) and 6 (winter adjustment). compareTo relies on this numeric order matching the
	 * order of play within a year.
	 */
	private static final int ADJUSTMENT = 2;
	private static final int FALL = 4;

	/** Year of this Phase (>=0) */
	private int Year;
	/** Bitmask of the Phase flags */
	private int Flags;

	/** Minimum value Year may have */
	public final int MIN_YEAR = 0;
	/** Maximum value Year may have */
	public final int MAX_YEAR = 9999;

	/**
	 * Instantiates a new Phase object.
	 *
	 * @param year year
	 * @param fall if set, its a Phase in the fall, otherwise in the spring (must
	 * be set to true if <CODE>adjustment</CODE> is set!)
	 * @param retreat if set, its the retreat Phase of a year (may not be set if
	 * <CODE>adjustment</CODE> is set!)
	 * @param adjustment if set, its a winter Phase, the adjustment Phase of a year
	 * (may not be set if <CODE>retreat</CODE> is set!)
	 * @throws IllegalArgumentException if the given year is not between <CODE>MIN_YEAR</CODE>
	 * and <CODE>MAX_YEAR</CODE> or the combination of <CODE>fall</CODE>,
	 * <CODE>retreat</CODE> and <CODE>adjustment</CODE> is invalid
	 * @see #MIN_YEAR
	 * @see #MAX_YEAR
	 */
	public Phase(int year, boolean fall, boolean retreat, boolean adjustment) throws IllegalArgumentException {
		// Adjustment implies fall and excludes retreat, so this constructor can only produce the
		// five Flags values listed above.
		if (year < MIN_YEAR || year > MAX_YEAR || (!fall && adjustment) || (retreat && adjustment))
			throw new IllegalArgumentException();
		Year = year;
		Flags = 0;
		if (fall)
			Flags += FALL;
		if (retreat)
			Flags += RETREAT;
		if (adjustment)
			Flags += ADJUSTMENT;
	}

	/**
	 * Convenience constructor. Creates a new Phase object.
	 *
	 * @param name phase name
	 * @throws IllegalArgumentException is thrown when the phase name string isn't
	 * a recognized phase string
	 */
	public Phase(String name) throws IllegalArgumentException {
		if (name == null)
			throw new NullPointerException();
		name = StringHelper.normalizeIgnoreCase(name);
		try {
			String phase;
			// Full season names are tested before the one-letter forms, because "spring" also
			// starts with "s" and would otherwise leave "pring..." as the remainder. "winter" sets
			// only FALL; the adjustment flag comes from the type suffix.
			Flags = 0;
			// Get season
			if (name.startsWith("spring"))
				phase = name.substring("spring".length());
			else if (name.startsWith("fall")) {
				phase = name.substring("fall".length());
				Flags += FALL;
			} else if (name.startsWith("winter")) {
				phase = name.substring("winter".length());
				Flags += FALL;
			} else if (name.startsWith("s"))
				phase = name.substring("s".length());
			else if (name.startsWith("f")) {
				phase = name.substring("f".length());
				Flags += FALL;
			} else if (name.startsWith("w")) {
				phase = name.substring("w".length());
				Flags += FALL;
			} else
				throw new IllegalArgumentException();
			// Get year and phase type
			String year;
			// Full type words are tested first. Only if none matches is one trailing "x" dropped
			// and a single letter read; e.g. "f1901r" gives year "1901" with FALL and RETREAT.
			if (phase.endsWith("movement"))
				year = phase.substring(0, phase.length() - "movement".length());
			else if (phase.endsWith("retreat")) {
				year = phase.substring(0, phase.length() - "retreat".length());
				Flags += RETREAT;
			} else if (phase.endsWith("build")) {
				year = phase.substring(0, phase.length() - "build".length());
				Flags += ADJUSTMENT;
			} else if (phase.endsWith("adjustment")) {
				year = phase.substring(0, phase.length() - "adjustment".length());
				Flags += ADJUSTMENT;
			} else {
				if (phase.endsWith("x"))
					phase = phase.substring(0, phase.length() - "x".length());
				if (phase.endsWith("m"))
					year = phase.substring(0, phase.length() - "m".length());
				else if (phase.endsWith("r")) {
					year = phase.substring(0, phase.length() - "r".length());
					Flags += RETREAT;
				} else if (phase.endsWith("b")) {
					year = phase.substring(0, phase.length() - "b".length());
					Flags += ADJUSTMENT;
				} else if (phase.endsWith("a")) {
					year = phase.substring(0, phase.length() - "a".length());
					Flags += ADJUSTMENT;
				} else
					throw new IllegalArgumentException();
			}
			// An adjustment is always in the fall, as in the other constructor.
			if ((Flags & (FALL + ADJUSTMENT)) == ADJUSTMENT)
				throw new IllegalArgumentException();
			// String year to number
			year = StringHelper.normalize(year);
			// Integer.parseInt accepts a leading minus, so "-0" would otherwise pass the range
			// check as year 0.
			if (year.startsWith("-"))
				throw new IllegalArgumentException();
			Year = Integer.parseInt(year);
			if (Year < MIN_YEAR || Year > MAX_YEAR)
				throw new IllegalArgumentException();
		}
		catch (RuntimeException ex) {
			// Every failure surfaces as one IllegalArgumentException. That includes a
			// NumberFormatException from parseInt and the explicit throws above.
			throw new IllegalArgumentException("Unknown phase");
		}
	}

	/** Returns the year of this Phase */
	public int getYear() {
		return Year;
	}

	/** Returns whether this Phase is in the spring */
	public boolean isSpring() {
		if ((Flags & FALL) == 0)
			return true;
		return false;
	}

	/** Returns whether this Phase is in the fall */
	public boolean isFall() {
		if ((Flags & FALL) != 0)
			return true;
		return false;
	}

	/** Returns whether this Phase is a movement Phase */
	public boolean isMovement() {
		if ((Flags & (RETREAT + ADJUSTMENT)) == 0)
			return true;
		return false;
	}

	/** Returns whether this Phase is a retreat Phase */
	public boolean isRetreat() {
		if ((Flags & RETREAT) != 0)
			return true;
		return false;
	}

	/** Returns whether this Phase is a adjustment phase */
	public boolean isAdjustment() {
		if ((Flags & ADJUSTMENT) != 0)
			return true;
		return false;
	}

	/** checks whether <CODE>other</CODE> can be the next Phase after
	 * <CODE>this</CODE>
	 *
	 * @param other Phase to test
	 * @return true, if the two Phases can be in that order
	 */
	public boolean canSucceed(Phase other) {
		// Accepted pairs: any fall phase to next year's spring movement; a fall movement or
		// retreat to the same year's adjustment; any spring phase to the same year's fall
		// movement; a movement to the retreat of the same season. A null other throws
		// NullPointerException.
		if (((getYear() + 1 == other.getYear()) && isFall() && other.isSpring() && other.isMovement())
		    || (
		      getYear() == other.getYear()
		      && (
		        (isFall() && !isAdjustment() && other.isFall() && other.isAdjustment())
		        || (isSpring() && other.isFall() && other.isMovement())
		        || (isMovement() && other.isRetreat() && (isSpring() == other.isSpring()))
		      )
		    )
		  ) {
			return true;
		}
		return false;
	}

	/** Returns the next phase after this phase
	 * @param retreatsDone if set and this is a movement phase, the new phase is
	 * the retreat phase of the same season
	 * @param hasBuilds if set and the new phase would otherwise be the movement
	 * phase of the next year, the new phase is the adjustment phase of this year
	 */
	public Phase getSuccessor(boolean retreatsDone, boolean hasBuilds) {
		// Taken for an adjustment phase, which leads to next spring. Also taken for a movement
		// with retreatsDone set, which leads to the retreat of the same season. At year 9999 there
		// is no next year, so the constructor throws IllegalArgumentException.
		if (!(isMovement() && !retreatsDone) && !isRetreat()) {
			if (isMovement())
				return new Phase(getYear(), isFall(), true, false);
			else
				return new Phase(getYear() + 1, false, false, false);
		}
		// Reached only after a retreat, or after a movement without retreatsDone.
		if (isSpring())
			return new Phase(getYear(), true, false, false);
		if (hasBuilds)
			return new Phase(getYear(), true, false, true);
		return new Phase(getYear() + 1, false, false, false);
	}

	/** Returns a clone of this Phase */
	protected Object clone() {
		return new Phase(Year, isFall(), isRetreat(), isAdjustment());
	}

	public boolean equals(Object other) {
		if (other == this || ((other instanceof Phase) && compareTo(other) == 0))
			return true;
		return false;
	}

	public int compareTo(Object other) {
		Phase that = (Phase) other;
		// Years lie in 0..9999 and Flags in 0..6, so neither subtraction can overflow.
		if (Year != that.Year)
			return Year - that.Year;
		return Flags - that.Flags;
	}

	public int hashCode() {
		// Flags stay below 8, so distinct phases get distinct hashes; e.g. Fall 1901 Retreat gives
		// 1901*8+5 = 15213.
		return (Year * 8) + Flags;
	}

	public String toString() {
		String result;
		// Adjustment is tested first because adjustment phases also carry the FALL flag.
		if (isAdjustment())
			result = "Winter ";
		else if (isSpring())
			result = "Spring ";
		else
			result = "Fall ";
		result = result + Year;
		if (isMovement())
			result = result + " Movement";
		else if (isRetreat())
			result = result + " Retreat";
		else
			result = result + " Adjustment";
		return result;
	}

	public String toShortString() {
		String result;
		if (isAdjustment())
			result = "W";
		else if (isSpring())
			result = "S";
		else
			result = "F";
		try {
			// Pads to four digits, e.g. year 5 gives "S0005M". The letters match short forms the
			// String constructor accepts.
			result += new DecimalFormat("0000").format(Year);
		} catch (IllegalArgumentException ex) {}
		if (isMovement())
			result += "M";
		else if (isRetreat())
			result += "R";
		else
			result += "A";
		return result;
	}

}
/* end of file Phase.java */
