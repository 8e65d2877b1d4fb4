package de.albetia.diplomacy.map;

import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * country with owner name, start supply centers, home supply centers and start units.
 **/
public final class Country extends Person {
	/** serial version id */
	private static final long serialVersionUID = -509793978857256896L;

	/** name (to ensure readability of old binary saves) */
	private String Name;
	/** abbreviation (to ensure readability of old binary saves) */
	private String Abbreviation;
	/** country color (to ensure readability of old binary saves) */
	private Color Color;

	/** name of owner */
	String OwnerName;

	/** start supply center list */
	TreeSet StartCenters = new TreeSet();
	/** home supply center list */
	TreeSet HomeCenters = new TreeSet();
	/** units list */
	TreeSet StartUnits = new TreeSet();

	/** ToString:Owner */
	public final static int TOSTRING_OWNER = 0x08;

	/** empty constructor (only in the same package) **/
	Country() {
	}

	/** write */
	void write(PrintWriter out) throws IOException {
		// super.Abbreviation and super.Color are the fields inherited from Person, not the private
		// fields of the same name declared here.
		out.println("\t<COUNTRY" + " Name=\"" + StringHelper.toXML(super.getName()) + "\""
				+ " Abbreviation=\"" + StringHelper.toXML(super.Abbreviation) + "\""
				+ " OwnerName=\"" + StringHelper.toXML(OwnerName) + "\"" + " Color=\""
				+ SwingHelper.getString(super.Color) + "\"" + "/>");
	}

	/** get Owner Name */
	public String getOwnerName() {
		return OwnerName;
	}

	/** get start supply center list */
	public SortedSet getStartCenters() {
		return Collections.unmodifiableSortedSet(StartCenters);
	}

	/** get start unit list */
	public SortedSet getStartUnits() {
		return Collections.unmodifiableSortedSet(StartUnits);
	}

	/**
	 * return country owner in a string format - items: list (0x01) |
	 * HTML (0x02) | CSS (0x04) | TOSTRING_OWNER
	 **/
	public String toString(int items) {
		// The owner name replaces the country only when TOSTRING_OWNER is set and the list bit
		// 0x01 is not. Every other case uses the Person format.
		if ((items & TOSTRING_OWNER) != 0 && (items & 0x01) == 0) {
			if ((items & TOSTRING_HTML) != 0) {
				// When both HTML and CSS are set, a class built from the lowercased abbreviation
				// is used instead of the inline darker color.
				if ((items & TOSTRING_CSS) != 0) {
					// css
					return "<span class=\"color-"
							+ super.Abbreviation.toLowerCase() + "\">"
							+ StringHelper.toXML(OwnerName) + "</span>";
				}
				// style
				return "<span style=\"color:"
						+ SwingHelper.getString(super.Color.darker()) + "\">"
						+ StringHelper.toXML(OwnerName) + "</span>";
			}
			return OwnerName;
		}
		return super.toString(items);
	}

	private void readObject(ObjectInputStream stream)
			throws IOException, ClassNotFoundException {
		// init
		stream.defaultReadObject();

		// A stream that stored name, abbreviation and color only in this class's private fields
		// leaves the inherited fields null, so the values are copied up.
		if (getName() == null) {
			setName(Name);
		}
		if (super.Abbreviation == null) {
			super.Abbreviation = Abbreviation;
		}
		if (super.Color == null) {
			super.Color = Color;
		}

		// Deserialization skips field initializers, so a stream without HomeCenters would leave it
		// null.
		if (HomeCenters == null) {
			HomeCenters = new TreeSet();
		}
	}
}
