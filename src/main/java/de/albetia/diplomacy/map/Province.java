package de.albetia.diplomacy.map;

import de.albetia.helper.SerializationHelper;
import de.albetia.helper.StringHelper;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A province
 * @see SubProvince
 */
public final class Province implements Comparable, Serializable {
	private static final long serialVersionUID = -1658458110243961590L;

	private String   Name;
	String Abbreviation;
	Country NoCenter;
	boolean         Sea;
	TreeSet         SubProvinces = new TreeSet();
	transient Point2D         Position;
	transient GeneralPath       Polygon = new GeneralPath();
	boolean         Center;
	int SummaryOrder;
	int Special;        // one of the SPECIAL_* values
	            // railway and gateway provinces keep their
	            //   connections in SpecialSubProvinces
	List            SpecialSubProvinces;
	List            SpecialProvinces;
	Country SpecialCountry;    // owner of the railway

	/**
	 * Cached hash of Name; 0 means not yet computed. It is transient, so a deserialized Province
	 * recomputes it on first use.
	 */
	private transient int HashCode;

	public static final Comparator SUMMARY_CENTER_ORDER = new SummaryComparator();
	public static final int SPECIAL_NORMAL = 0;
	public static final int SPECIAL_RAILWAY = 1;
	public static final int SPECIAL_GATEWAY = 2;
	public static final int SPECIAL_COASTALCONVOY = 3;

	Province() {}

	void write(MapData mapData, PrintWriter writer) throws IOException {
		String special;
		switch (Special) {
			case SPECIAL_NORMAL:
				special = "";
				break;
			case SPECIAL_RAILWAY:
				special = " Special=\"Railway\"";
				break;
			case SPECIAL_GATEWAY:
				special = " Special=\"Gateway\"";
				break;
			case SPECIAL_COASTALCONVOY:
				special = " Special=\"CoastalConvoy\"";
				break;
			default:
				assert (false) : "Unknown Special value";
				special = "";
				break;
		}
		writer.println("\t<PROVINCE Name=\"" + Name + "\" Sea=\"" + (Sea ? "yes" : "no") + "\"" + special + ">");
		writer.println("\t\t<NAME Name=\"" + Abbreviation + "\"/>");
		// Writes every alias mapped to this Province once. Aliases equal to Name or Abbreviation,
		// ignoring case, are skipped. Sea aliases are upper-cased and land aliases title-cased.
		for (Iterator it = mapData.ProvinceNames.keySet().iterator(); it.hasNext();) {
			String name = (String) it.next();
			if (
			  mapData.ProvinceNames.get(name) == this
			  && !name.equalsIgnoreCase(Name)
			  && !name.equalsIgnoreCase(Abbreviation)) {
				writer.println("\t\t<NAME Name=\"" + (Sea ? name.toUpperCase() : StringHelper.toTitleCase(name)) + "\"/>");
			}
		}
		if (Center) {
			Country startC = null;
			Country homeC = null;
			// If several countries list this center, the last one in Countries is the one written.
			for (Iterator it = mapData.Countries.iterator(); it.hasNext(); ) {
				Country c = (Country) it.next();
				if (c.StartCenters.contains(this))
					startC = c;
				if (c.HomeCenters.contains(this))
					homeC = c;
			}
			writer.println("\t\t<CENTER"
				+ " Order=\"" + SummaryOrder + "\""
				+ (startC == null ? "" : " StartCenter=\"" + startC.getAbbreviation() + "\"")
				+ (homeC == null ? "" : " HomeCenter=\"" + homeC.getAbbreviation() + "\"")
				+ (NoCenter == null ? "" : " NoCenter=\"" + NoCenter.getAbbreviation() + "\"")
				+ "/>");
		}
		for (Iterator it = SubProvinces.iterator(); it.hasNext();)
			((SubProvince) it.next()).write(mapData, writer);
		MapData.write(writer, Polygon, "\t\t", (Sea ? "sea" : "land"));
		writer.println("\t</PROVINCE>");
	}

	/** Returns the name of this Province */
	public String getName() {
		return Name;
	}

	void setName(String name) {
		Name = name;
		// Clears the cached hash, since it is derived from Name.
		HashCode = 0;
	}

	/** Returns the abbreviation of this Province */
	public String getAbbreviation() {
		return Abbreviation;
	}

	/** Returns true, if this Province is a sea Province */
	public boolean isSea() {
		return Sea;
	}

	/** Returns true, if this Province is a center. */
	public boolean isCenter() {
		return Center;
	}

	/** Returns true, if this Province is a center for country c */
	public boolean isCenter(Country c) {
		// With NoCenter unset, every non-null country counts and a null c returns false.
		return Center && c != NoCenter;
	}

	/** Returns all coasts of this province. */
	public SortedSet getSubProvinces() {
		return Collections.unmodifiableSortedSet(SubProvinces);
	}

	/** Returns the coast of this province specified by <code>name</code>.
	 *
	 * @throws IllegalArgumentException the coast is unknown
	 * @see #getSubProvince(int)
	 */
	public SubProvince getSubProvince(String coast) throws IllegalArgumentException {
		return getSubProvince(Coast.getCoast(coast));
	}

	/** Returns the subprovince of the given coast.
	 *
	 * @throws IllegalArgumentException the coast is unknown
	 * @see Coast
	 */
	public SubProvince getSubProvince(int coast) throws IllegalArgumentException {
		// Linear scan over the coasts; throws once the iterator runs out without a match.
		Iterator it = SubProvinces.iterator();
		while (true) {
			if (!it.hasNext())
				throw new IllegalArgumentException("Unknown subprovince '" + Name + Coast.getCoastName(coast) + "'");
			SubProvince sub = (SubProvince) it.next();
			if (sub.CoastType == coast)
				return sub;
		}
	}

	public boolean hasSubProvince(int coast) {
		Iterator it = SubProvinces.iterator();
		while (true) {
			if (!it.hasNext())
				return false;
			SubProvince sub = (SubProvince) it.next();
			if (sub.CoastType == coast)
				return true;
		}
	}

	/**
	 * Returns null when point lies outside Polygon. Otherwise returns the SubProvince whose
	 * Position is nearest. On equal distance the earlier one in SubProvinces order is kept.
	 */
	SubProvince getSubProvince(Point2D point) {
		if (!Polygon.contains(point))
			return null;
		SubProvince ret = null;
		for (Iterator it = SubProvinces.iterator(); it.hasNext();) {
			SubProvince sub = (SubProvince) it.next();
			if (ret != null && !(point.distance(ret.Position) > point.distance(sub.Position)))
				continue;
			ret = sub;
		}
		return ret;
	}

	/**
	 * Like the method above, but only among SubProvinces whose isSea() equals sea. Returns null if
	 * none qualifies.
	 */
	SubProvince getSubProvince(Point2D point, boolean sea) {
		if (!Polygon.contains(point))
			return null;
		SubProvince ret = null;
		for (Iterator it = SubProvinces.iterator(); it.hasNext();) {
			SubProvince sub = (SubProvince) it.next();
			if (sub.isSea() != sea)
				continue;
			if (ret == null || point.distance(ret.Position) > point.distance(sub.Position))
				ret = sub;
		}
		return ret;
	}

	/** Returns the list of the connections (SubProvinces) of this railway
	 * @throws IllegalArgumentException if this isn't a railway Province
	 */
	public List getRailway() {
		if (Special != SPECIAL_RAILWAY)
			throw new IllegalArgumentException(this + " isn't a railway");
		return SpecialSubProvinces;
	}

	/** Returns the Country owning the railway
	 * @throws IllegalArgumentException if this isn't a railway Province
	 */
	public Country getRailwayOwner() {
		if (Special != SPECIAL_RAILWAY)
			throw new IllegalArgumentException(this + " isn't a railway");
		return SpecialCountry;
	}

	/** Returns the part of the railway from subA to subB, in travel order
	 * (without subA, with subB) */
	public List getRailway(SubProvince subA, SubProvince subB) {
		if (Special != SPECIAL_RAILWAY)
			throw new IllegalArgumentException(this + " isn't a railway");
		int startpos = SpecialSubProvinces.indexOf(subA);
		if (startpos == -1)
			throw new IllegalArgumentException("");
		int endpos = SpecialSubProvinces.indexOf(subB);
		// The forward direction returns a view backed by SpecialSubProvinces. E.g. for [A,B,C,D],
		// A to C gives [B,C], while D to B copies [B,C] and reverses it to [C,B]. subA equal to
		// subB gives an empty list.
		if (startpos <= endpos)
			return SpecialSubProvinces.subList(startpos + 1, endpos + 1);
		List ret = new ArrayList(SpecialSubProvinces.subList(endpos, startpos));
		Collections.reverse(ret);
		return Collections.unmodifiableList(ret);
	}

	/** Returns the Province of the first entry of this gateway
	 * @throws IllegalArgumentException if this isn't a gateway Province
	 */
	public Province getGatekeeper() {
		if (Special != SPECIAL_GATEWAY)
			throw new IllegalArgumentException(this + " isn't a gateway");
		// Gateway layout in SpecialSubProvinces: index 0 is the gatekeeper, indexes 1 and 2 are
		// the two sides.
		return ((SubProvince) SpecialSubProvinces.get(0)).getProvince();
	}

	/** Returns the Province at the indicated entrance.
	 * parameter <code>side</code> must be either 0 or 1
	 * @throws IllegalArgumentException if this isn't a gateway Province
	 */
	public Province getGatewaySide(int side) {
		if (Special != SPECIAL_GATEWAY)
			throw new IllegalArgumentException(this + " isn't a gateway");
		if (side != 0 && side != 1)
			throw new IllegalArgumentException("Illegal side value " + side);
		return ((SubProvince) SpecialSubProvinces.get(1 + side)).getProvince();
	}

	/** Returns the other side of this gateway.
	 * @throws IllegalArgumentException if <code>side</code> isn't a side of this gateway
	 */
	public Province getGatewaySide(Province side) {
		if (Special != SPECIAL_GATEWAY)
			throw new IllegalArgumentException(this + " isn't a gateway");
		Province sideA = ((SubProvince) SpecialSubProvinces.get(1)).getProvince();
		Province sideB = ((SubProvince) SpecialSubProvinces.get(2)).getProvince();
		// Sides are matched by identity, not by equals.
		if (side == sideA)
			return sideB;
		if (side == sideB)
			return sideA;
		throw new IllegalArgumentException(side + " isn't a side of the gateway " + this);
	}

	/** @return returns one of SPECIAL_NORMAL, SPECIAL_RAILWAY, SPECIAL_GATEWAY
	 * or SPECIAL_COASTALCONVOY
	 */
	public int getSpecial() {
		return Special;
	}

	/** Returns a collection of Provinces this special Province has a relation to.
	 * @return a list of Provinces, empty if there are none.
	 */
	public Collection getSpecialProvinces() {
		return (SpecialProvinces == null) ? Collections.EMPTY_LIST : SpecialProvinces;
	}

	/** Returns true, if <code>Special</code> equals SPECIAL_RAILWAY. */
	public boolean isRailway() { 
		if (Special == SPECIAL_RAILWAY)
			return true;
		return false;
	}

	/** Returns true, if <code>Special</code> equals SPECIAL_GATEWAY. */
	public boolean isGateway() {
		if (Special == SPECIAL_GATEWAY)
			return true;
		return false;
	}

	/** Returns true, if <code>Special</code> equals SPECIAL_COASTALCONVOY. */
	public boolean coastalConvoy() {
		if (Special == SPECIAL_COASTALCONVOY)
			return true;
		return false;
	}

	public boolean equals(Object other) {
		if (other == this || ((other instanceof Province) && compareTo(other) == 0))
			return true;
		return false;
	}

	public int compareTo(Object other) {
		// Names compare ignoring case, so equals is case-insensitive too. hashCode must normalize
		// case to stay consistent with it.
		return Name.compareToIgnoreCase(((Province) other).Name);
	}

	public int hashCode() {
		if (HashCode == 0)
			HashCode = StringHelper.CASE_NORMALIZER.hashCode(Name);
		return HashCode;
	}

	public String toString() {
		return Name;
	}

	////// SERIALIZATION //////

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Position and Polygon are transient and are written after the default fields. readObject
		// must read them back in the same order.
		out.defaultWriteObject();
		SerializationHelper.writePoint2D(out, Position);
		SerializationHelper.writeGeneralPath(out, Polygon);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Position = SerializationHelper.readPoint2D(in);
		Polygon = SerializationHelper.readGeneralPath(in);
	}

}
/* end of file Province.java */
