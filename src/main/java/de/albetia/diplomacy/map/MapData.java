package de.albetia.diplomacy.map;

import de.albetia.diplomacy.game.Order;
import de.albetia.diplomacy.game.Unit;
import de.albetia.helper.SerializationHelper;
import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;
import de.albetia.util.NormalizedMap;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Diplomacy board description. Holds all provinces, countries, and other data about a Diplomacy board and how to display it.
 */
public final class MapData implements Serializable, Comparable {

	/* Static members */
	/** Serialization ID */
	private static final long serialVersionUID = -2707707097808842511L;
	/** Standard font */
	private static final Font FONT = new Font("Dialog", Font.PLAIN, 12);
	/** Dimensions of a unit without the ball around it */
	private static final double UNIT_SIZE = 12.0;
	/** Dimensions of a unit icon */
	private static final double UNIT_ICON_WIDTH = 13.0;
	private static final double UNIT_ICON_HEIGHT = 11.0;
	/** Dimensions for displaying arrow heads */
	private static final double ARROW_HEAD_LENGTH = 10.0;
	private static final double ARROW_HEAD_WIDTH = 8.0;
	/** Map colors */
	public static final Color COLOR_LAND = Color.white;
	public static final Color COLOR_SEA = new Color(183, 211, 255);
	public static final Color COLOR_NEUTRAL = Color.gray;
	public static final Color COLOR_TEXT = Color.black;
	private static final Color COLOR_MOVE = Color.red;
	private static final Color COLOR_SUPPORT = Color.green;
	private static final Color COLOR_CONVOY = Color.blue;
	private static final Color COLOR_BUILD = Color.orange;
	private static final Color COLOR_REMOVE = Color.black;

	/** See {@link #HomeCentersType} */
	public static final int HOME_CENTERS_START = 1;
	public static final int HOME_CENTERS_SPECIAL = 2;
	public static final int HOME_CENTERS_ALL = 3;
	public static final int HOME_CENTERS_PHASE = 4;

	/** Popular maps */
	public static final String NAME_1897 = "1897";
	public static final String NAME_1898 = "1898";
	public static final String NAME_ASIA = "Asia";
	public static final String NAME_BRITAIN = "Britain";
	public static final String NAME_CHAOS = "Chaos";
	public static final String NAME_COLONIAL = "Colonial";
	public static final String NAME_COLONIAL96 = "Colonial96";
	public static final String NAME_CROWDED = "Crowded";
	public static final String NAME_CROWDED_1898 = "Crowded_1898";
	public static final String NAME_FLEET_ROME = "Fleet_Rome";
	public static final String NAME_HUNDRED_1 = "H31";
	public static final String NAME_HUNDRED_2 = "H32";
	public static final String NAME_SAILHO = "SailHo";
	public static final String NAME_SAILHO2 = "SailHo2";
	public static final String NAME_SAILHO_CROWDED = "SailHo_Crowded";
	public static final String NAME_SHIFT_AROUND = "Shift_Around";
	public static final String NAME_SHIFT_LEFT = "Shift_Left";
	public static final String NAME_SHIFT_RIGHT = "Shift_Right";
	public static final String NAME_STANDARD = "Standard";

	/** Army and fleet icon shapes */
	private static final GeneralPath PATH_ARMY;
	private static final GeneralPath PATH_ARMY_SHADOW;
	private static final GeneralPath PATH_FLEET;
	private static final GeneralPath PATH_FLEET_SHADOW;
	static {
		// PATH_ARMY
		GeneralPath path = new GeneralPath();
		// Each icon shape lies in the 13x11 box given by UNIT_ICON_WIDTH and UNIT_ICON_HEIGHT,
		// with the origin at its top left. drawUnit translates to that corner before filling.
		path.moveTo(0.0f, 0.0f);
		path.lineTo(9.0f, 0.0f);
		path.lineTo(9.0f, 1.0f);
		path.lineTo(1.0f, 1.0f);
		path.lineTo(1.0f, 10.0f);
		path.lineTo(8.0f, 10.0f);
		path.lineTo(8.0f, 11.0f);
		path.lineTo(0.0f, 11.0f);
		path.closePath();
		path.moveTo(10.0f, 0.0f);
		path.lineTo(12.0f, 0.0f);
		path.lineTo(12.0f, 2.0f);
		path.lineTo(13.0f, 2.0f);
		path.lineTo(13.0f, 6.0f);
		path.lineTo(12.0f, 7.0f);
		path.lineTo(12.0f, 10.0f);
		path.lineTo(13.0f, 10.0f);
		path.lineTo(13.0f, 11.0f);
		path.lineTo(9.0f, 11.0f);
		path.lineTo(9.0f, 10.0f);
		path.lineTo(10.0f, 10.0f);
		path.lineTo(10.0f, 7.0f);
		path.lineTo(9.0f, 6.0f);
		path.lineTo(9.0f, 2.0f);
		path.lineTo(10.0f, 2.0f);
		path.closePath();
		PATH_ARMY = path;
		// PATH_ARMY_SHADOW
		path = new GeneralPath();
		path.moveTo(9.0f, 0.0f);
		path.lineTo(10.0f, 0.0f);
		path.lineTo(10.0f, 11.0f);
		path.lineTo(8.0f, 11.0f);
		path.lineTo(8.0f, 10.0f);
		path.lineTo(9.0f, 9.0f);
		path.lineTo(9.0f, 7.0f);
		path.lineTo(8.0f, 6.0f);
		path.lineTo(8.0f, 2.0f);
		path.lineTo(9.0f, 1.0f);
		path.closePath();
		PATH_ARMY_SHADOW = path;
		// PATH_FLEET
		path = new GeneralPath();
		path.moveTo(0.0f, 0.0f);
		path.lineTo(13.0f, 0.0f);
		path.lineTo(13.0f, 8.0f);
		path.lineTo(12.0f, 8.0f);
		path.lineTo(12.0f, 1.0f);
		path.lineTo(1.0f, 1.0f);
		path.lineTo(1.0f, 9.0f);
		path.lineTo(0.0f, 9.0f);
		path.closePath();
		path.moveTo(0.0f, 10.0f);
		path.lineTo(3.0f, 10.0f);
		path.lineTo(3.0f, 9.0f);
		path.lineTo(4.0f, 9.0f);
		path.lineTo(4.0f, 8.0f);
		path.lineTo(5.0f, 8.0f);
		path.lineTo(5.0f, 7.0f);
		path.lineTo(6.0f, 7.0f);
		path.lineTo(6.0f, 8.0f);
		path.lineTo(7.0f, 8.0f);
		path.lineTo(7.0f, 6.0f);
		path.lineTo(8.0f, 6.0f);
		path.lineTo(8.0f, 7.0f);
		path.lineTo(9.0f, 7.0f);
		path.lineTo(9.0f, 8.0f);
		path.lineTo(10.0f, 8.0f);
		path.lineTo(10.0f, 9.0f);
		path.lineTo(13.0f, 9.0f);
		path.lineTo(12.0f, 11.0f);
		path.lineTo(0.0f, 11.0f);
		path.closePath();
		PATH_FLEET = path;
		// PATH_FLEET_SHADOW
		path = new GeneralPath();
		path.moveTo(0.0f, 9.0f);
		path.lineTo(2.0f, 9.0f);
		path.lineTo(5.0f, 6.0f);
		path.lineTo(7.0f, 6.0f);
		path.lineTo(7.0f, 5.0f);
		path.lineTo(8.0f, 5.0f);
		path.lineTo(11.0f, 8.0f);
		path.lineTo(13.0f, 8.0f);
		path.lineTo(13.0f, 9.0f);
		path.lineTo(3.0f, 10.0f);
		path.lineTo(0.0f, 10.0f);
		path.closePath();
		PATH_FLEET_SHADOW = path;
	}

	/** The name of the map */
	private String Name;
	/** The game start phase */
	Phase StartPhase;
	/** The map author */
	String MapBy;
	/** The variant author */
	String VariantBy;
	/** Any comments about the variant */
	String Comment;

	/** All provinces */
	TreeSet Provinces = new TreeSet();
	/** Points to the Provinces by their normalized names */
	Map ProvinceNames = new TreeMap();

	/** All countries */
	TreeSet Countries = new TreeSet();
	/** Points to the Countries by their normalized names */
	HashMap CountryNames = new HashMap();

	/** Type of home center definition (See HOME_CENTERS_*) */
	int HomeCentersType;
	/** Phase used when HomeCentersType == HOME_CENTERS_PHASE */
	Phase HomeCentersPhase;

	/** Cached set of all supply centers */
	private transient SortedSet Centers;

	/** Rendering data */
	transient Rectangle2D Bounds = null;
	transient GeneralPath SeaPolygons = new GeneralPath();
	transient GeneralPath LandPolygons = new GeneralPath();
	transient GeneralPath NeutralPolygons = new GeneralPath();
	transient GeneralPath NormalPaths = new GeneralPath();
	transient GeneralPath ThickPaths = new GeneralPath();

	/** Normalized hash code */
	private transient int HashCode;

	/**
	 * Constructs an empty MapData. Instances are created by {@link #read}.
	 */
	private MapData() {
	}

	/**
	 * Gets the name of this map
	 * 
	 * @return immutable object
	 */
	public String getName() {
		return Name;
	}

	/**
	 * Sets the name of this map
	 * 
	 * @param name
	 *          new name
	 */
	void setName(String name) {
		Name = name;
		// Clears the cached hash code so it is recomputed from the new name.
		HashCode = 0;
	}

	/**
	 * Gets the game start phase
	 * 
	 * @return immutable object
	 */
	public Phase getStartPhase() {
		return StartPhase;
	}

	/**
	 * Gets the map author
	 * 
	 * @return immutable object
	 */
	public String getMapBy() {
		return MapBy;
	}

	/**
	 * Gets the variant author
	 * 
	 * @return immutable object
	 */
	public String getVariantBy() {
		return VariantBy;
	}

	/**
	 * Gets any comments about the variant
	 * 
	 * @return immutable object
	 */
	public String getComment() {
		return Comment;
	}

	/**
	 * Gets a sorted list of all countries
	 * 
	 * @return set of {@link Country} objects
	 */
	public SortedSet getCountries() {
		return Collections.unmodifiableSortedSet(Countries);
	}

	/**
	 * Gets a sorted list of all persons
	 * 
	 * @return set of {@link Person} objects
	 */
	public SortedSet getPersons() {
		// A new set on each call, so adding MASTER and OBSERVER does not change Countries.
		SortedSet persons = new TreeSet(Countries);
		persons.add(Country.MASTER);
		persons.add(Country.OBSERVER);
		return Collections.unmodifiableSortedSet(persons);
	}

	/**
	 * Gets a sorted list of all provinces
	 * 
	 * @return set of {@link Province} objects
	 */
	public SortedSet getProvinces() {
		return Collections.unmodifiableSortedSet(Provinces);
	}

	/**
	 * Gets a sorted list of all supply centers
	 * 
	 * @return set of {@link Province} objects
	 */
	public SortedSet getCenters() {
		// Built once and cached. Provinces must not change after the first call. The field is
		// transient, so it is rebuilt after deserialisation.
		if (Centers == null) {
			// Works on a clone, so removing non-centres leaves Provinces untouched.
			TreeSet ts = (TreeSet) Provinces.clone();
			for (Iterator i = ts.iterator(); i.hasNext();)
				if (!((Province) i.next()).isCenter())
					i.remove();
			Centers = Collections.unmodifiableSortedSet(ts);
		}
		return Centers;
	}

	/**
	 * Parses an XML definition of a map
	 * 
	 * @param file
	 *          file to parse
	 * @return constructed MapData object
	 * @throws SAXException
	 *           if a parsing error occurs
	 * @throws IOException
	 *           if a I/O error occurs
	 */
	public static MapData read(File file) throws SAXException, IOException {
		// Turns the file into a "file:" URI for the SAX parser.
		return read("file:" + file.getAbsolutePath());
	}

	/**
	 * Parses an XML definition of a map
	 * 
	 * @param uri
	 *          URI to parse
	 * @return constructed MapData object
	 * @throws SAXException
	 *           if a parsing error occurs
	 * @throws IOException
	 *           if a I/O error occurs
	 */
	public static MapData read(String uri) throws SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Validation makes the parser check the document against its DTD. MapParser, as error
		// handler, receives the validation errors.
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		XMLReader reader;
		try {
			reader = factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException ex) {
			throw new SAXException(ex);
		}
		MapData md = new MapData();
		MapParser mp = new MapParser(md);
		reader.setContentHandler(mp);
		reader.setErrorHandler(mp);
		try {
			reader.parse(uri);
		} catch (SAXParseException ex) {
			// Adds the URI, line and column to the message.
			throw new SAXException(uri + ", line " + ex.getLineNumber() + ", column " + ex.getColumnNumber() + ": " + StringHelper.getMessage(ex));
		}
		return md;
	}

	/**
	 * Writes a XML definition for this map
	 * 
	 * @param os
	 *          stream to write
	 * @throws IOException
	 *           if a I/O error occurs
	 */
	public void write(OutputStream os) throws IOException {
		// The encoding matches the XML declaration written below. The stream is flushed but not
		// closed; the caller owns it.
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(os, "ISO-8859-1")));
		out.println("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
		out.println("<!DOCTYPE MAP SYSTEM \"Map.dtd\">");
		out.println();
		String hc;
		switch (HomeCentersType) {
			case HOME_CENTERS_START:
				hc = "Start";
				break;
			case HOME_CENTERS_SPECIAL:
				hc = "Special";
				break;
			case HOME_CENTERS_ALL:
				hc = "All";
				break;
			case HOME_CENTERS_PHASE:
				hc = HomeCentersPhase.toShortString();
				break;
			// An unknown type throws after the header lines have already gone into the buffer.
			default:
				throw new IllegalStateException("Illegal value for HomeCentersType");
		}
		out.println("<MAP" + " Name=\"" + Name + "\"" + " Start=\"" + StartPhase.toShortString() + "\"" + " HomeCenters=\"" + hc + "\""
				+ (MapBy == null ? "" : " MapBy=\"" + MapBy + "\"") + (VariantBy == null ? "" : " VariantBy=\"" + VariantBy + "\"")
				+ (Comment == null ? "" : " Comment=\"" + Comment + "\"") + ">");
		for (Iterator i = Countries.iterator(); i.hasNext();)
			((Country) i.next()).write(out);
		for (Iterator i = Provinces.iterator(); i.hasNext();)
			((Province) i.next()).write(this, out);
		// Rendering layers are written after countries and provinces, in the same order paint
		// fills them.
		write(out, SeaPolygons, "\t", "sea");
		write(out, LandPolygons, "\t", "land");
		write(out, NeutralPolygons, "\t", "neutral");
		write(out, NormalPaths, "\t", "normal");
		write(out, ThickPaths, "\t", "thick");
		out.println("</MAP>");
		out.flush();
	}

	/**
	 * Write a polygon to a stream
	 * 
	 * @param writer
	 *          stream to write
	 * @param path
	 *          path to write
	 * @param indentation
	 *          prefix of each written line
	 * @param whose
	 *          value of the Type attribute
	 * @throws IOException
	 *           if a I/O error occurs
	 */
	static void write(PrintWriter writer, GeneralPath path, String indentation, String whose) throws IOException {
		// Turns each subpath into one PATH element whose X/Y is the MoveTo point, followed by
		// LINETO children. Curves and quads are rejected, so only polygons can be written.
		boolean isPOpen = false;
		boolean isMoveTo = false;
		int vertices = 0;
		double curX = Double.NaN, curY = Double.NaN, prevX = Double.NaN, prevY = Double.NaN;
		double[] coords = new double[6];
		for (PathIterator i = path.getPathIterator(new AffineTransform()); !i.isDone(); i.next()) {
			switch (i.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				// A new MoveTo ends any open PATH. A MoveTo with no following LineTo writes
				// nothing.
				if (isPOpen) {
					writer.println(indentation + "</PATH>");
					isPOpen = false;
				}
				prevX = coords[0];
				prevY = coords[1];
				isMoveTo = true;
				break;
			case PathIterator.SEG_LINETO:
				// The PATH element is opened only at the first LineTo, so a MoveTo directly
				// followed by a close fails instead of writing an empty element. isMoveTo is never
				// reset, so a LineTo after a close opens a new PATH at the same start point, which
				// matches the path's current point after closing.
				if (!isPOpen) {
					if (!isMoveTo)
						throw new IllegalArgumentException("Expected MoveTo segment");
					writer.println(indentation + "<PATH X=\"" + prevX + "\" Y=\"" + prevY + "\" Type=\"" + whose + "\">");
					isPOpen = true;
					vertices = 0;
				} else if (coords[0] == curX && coords[1] == curY)
					// Skip duplicate points
					break;
				// The duplicate check applies only inside an open PATH. curX/curY start as NaN,
				// which never compares equal, so the first LineTo of a path is never skipped.
				writer.println(indentation + "\t<LINETO X=\"" + coords[0] + "\" Y=\"" + coords[1] + "\"/>");
				curX = coords[0];
				curY = coords[1];
				vertices++;
				break;
			case PathIterator.SEG_CLOSE:
				if (!isPOpen) {
					if (!isMoveTo)
						throw new IllegalArgumentException("Expected MoveTo segment");
					throw new IllegalArgumentException("Expected LineTo segment");
				}
				// A closed PATH needs at least two distinct written vertices besides the start
				// point, which is what a triangle needs.
				if (vertices < 2)
					throw new IllegalArgumentException("Expected LineTo segment");
				// The closing edge is written as an explicit LINETO back to the start, unless the
				// last vertex already is the start.
				if (prevX != curX || prevY != curY)
					writer.println(indentation + "\t<LINETO X=\"" + prevX + "\" Y=\"" + prevY + "\"/>");
				writer.println(indentation + "</PATH>");
				isPOpen = false;
				break;
			default:
				throw new IllegalArgumentException("Unsupported segment type");
			}
		}
		// A trailing subpath without a close is still ended so the element is well formed.
		if (isPOpen)
			writer.println(indentation + "</PATH>");
	}

	/**
	 * Gets a country object by its abbreviation
	 * 
	 * @param name
	 *          abbreviation of the country
	 * @throws IllegalArgumentException
	 *           if the country does not exist
	 * @return matching object
	 */
	public Country getCountry(String name) throws IllegalArgumentException {
		Country c = (Country) CountryNames.get(StringHelper.normalizeIgnoreCase(name));
		if (c == null)
			throw new IllegalArgumentException("Unknown country '" + name + "'");
		return c;
	}

	/**
	 * Gets a country or a person object by its abbreviation
	 * 
	 * @param name
	 *          abbreviation of the person
	 * @throws IllegalArgumentException
	 *           if the person does not exist
	 * @return matching object
	 */
	public Person getPerson(String name) throws IllegalArgumentException {
		name = StringHelper.normalizeIgnoreCase(name);
		Country c = (Country) CountryNames.get(name);
		// Countries are found first. Master and observer are matched against the normalised input
		// by name or abbreviation, ignoring case. The exception reports the normalised string.
		if (c != null)
			return c;
		else if (name.equalsIgnoreCase(Person.MASTER.getName()) || name.equalsIgnoreCase(Person.MASTER.getAbbreviation()))
			return Person.MASTER;
		else if (name.equalsIgnoreCase(Person.OBSERVER.getName()) || name.equalsIgnoreCase(Person.OBSERVER.getAbbreviation()))
			return Person.OBSERVER;
		else
			throw new IllegalArgumentException("Unknown person '" + name + "'");
	}

	/**
	 * Gets a province object by its abbreviation
	 * 
	 * @param name
	 *          full name or long abbreviation of the province
	 * @return matching object
	 * @throws IllegalArgumentException
	 *           if the province does not exist
	 */
	public Province getProvince(String name) throws IllegalArgumentException {
		Province p = (Province) ProvinceNames.get(StringHelper.normalizeIgnoreCase(name));
		if (p == null)
			throw new IllegalArgumentException("Unknown province '" + name + "'");
		return p;
	}

	/**
	 * Gets all provinces whose names start with the given prefix
	 * 
	 * @param prefix
	 *          input string
	 * @return a sorted Map with Key=Name, Value=Province
	 */
	public Map getProvinces(String prefix) {
		// Case is normalised so the prefix matches the keys of ProvinceNames, and the SortedMap
		// cast relies on ProvinceNames being sorted; readObject turns a HashMap into a sorted map
		// for this reason.
		prefix = StringHelper.normalizeCase(prefix);

		// build end-String
		char[] ca = prefix.toCharArray();
		int i;
		for (i = ca.length - 1; i >= 0; i--)
			if (ca[i] != Character.MAX_VALUE) {
				ca[i]++;
				break;
			}
		// When no character can be raised, which includes the empty string, there is no finite
		// upper bound, so every key from prefix onward is returned. For the empty string that is the
		// whole map.
		if (i < 0)
			return ((SortedMap) ProvinceNames).tailMap(prefix);
		// The returned map is a live view of ProvinceNames, not a copy.
		return ((SortedMap) ProvinceNames).subMap(prefix, new String(ca, 0, i + 1));
	}

	/**
	 * Gets a sub-province object for a province
	 * 
	 * @param provinceName
	 *          province abbreviation
	 * @param coast
	 *          coast type
	 * @throws IllegalArgumentException
	 *           if the province does not exist or does not have the coast type
	 * @return matching object
	 */
	public SubProvince getSubProvince(String provinceName, int coast) throws IllegalArgumentException {
		return getProvince(provinceName).getSubProvince(coast);
	}

	/**
	 * Gets a sub-province object for a province
	 * 
	 * @param provinceName
	 *          province abbreviation
	 * @param coast
	 *          coast abbreviation
	 * @throws IllegalArgumentException
	 *           if the province does not exist or does not have the coast type
	 * @return matching object
	 */
	public SubProvince getSubProvince(String provinceName, String coast) throws IllegalArgumentException {
		return getProvince(provinceName).getSubProvince(coast);
	}

	/**
	 * Gets the sub-province at a specific point
	 * 
	 * @param parent
	 *          space where the map is displayed
	 * @param p
	 *          point in the coordinates of parent
	 * @return <code>null</code> if no sub-province was found
	 */
	public SubProvince getSubProvince(Rectangle2D parent, Point2D p) {
		// This is the inverse of getAffineTransform: a point in parent coordinates becomes a map
		// coordinate. With the example Bounds above, view point (100,50) gives map point (150,75).
		// The first province in sorted order that contains the point wins.
		p = new Point2D.Double((p.getX() - parent.getMinX()) * Bounds.getWidth() / parent.getWidth() + Bounds.getMinX(), (p.getY() - parent
				.getMinY())
				* Bounds.getHeight() / parent.getHeight() + Bounds.getMinY());
		for (Iterator i = Provinces.iterator(); i.hasNext();) {
			SubProvince sp = ((Province) i.next()).getSubProvince(p);
			if (sp != null)
				return sp;
		}
		return null;
	}

	/**
	 * Gets the sub-province at a specific point
	 * 
	 * @param parent
	 *          space where the map is displayed
	 * @param p
	 *          point in the coordinates of parent
	 * @param imaginaryRectangle
	 *          passed on to {@link Province#getSubProvince}
	 * @return <code>null</code> if no sub-province was found
	 */
	public SubProvince getSubProvince(Rectangle2D parent, Point2D p, boolean imaginaryRectangle) {
		// Same view-to-map conversion as the two-argument overload.
		p = new Point2D.Double((p.getX() - parent.getMinX()) * Bounds.getWidth() / parent.getWidth() + Bounds.getMinX(), (p.getY() - parent
				.getMinY())
				* Bounds.getHeight() / parent.getHeight() + Bounds.getMinY());
		for (Iterator i = Provinces.iterator(); i.hasNext();) {
			SubProvince sp = ((Province) i.next()).getSubProvince(p, imaginaryRectangle);
			if (sp != null)
				return sp;
		}
		return null;
	}

	/**
	 * Checks whether a point is over the unit of a sub-province
	 * 
	 * @param parent
	 *          space where the map is displayed
	 * @param p
	 *          point in the coordinates of parent
	 * @param sp
	 *          sub-province of the unit
	 * @param imaginaryRectangle
	 *          test against the icon rectangle instead of the circle
	 * @return <code>false</code> if no unit was found
	 */
	public boolean isOverUnit(Rectangle2D parent, Point2D p, SubProvince sp, boolean imaginaryRectangle) {
		// Converts to map coordinates so the test below can compare against sp.Position directly.
		p = new Point2D.Double((p.getX() - parent.getMinX()) * Bounds.getWidth() / parent.getWidth() + Bounds.getMinX(), (p.getY() - parent
				.getMinY())
				* Bounds.getHeight() / parent.getHeight() + Bounds.getMinY());
		if (imaginaryRectangle) {
			// The rectangle is the icon box that drawUnit paints. x is Position.x - 6 - 0.5 =
			// Position.x - 13/2, and y is Position.y - 6 + 0.5 = Position.y - 11/2.
			Rectangle2D r = new Rectangle2D.Double(sp.Position.getX() - UNIT_SIZE / 2 - 0.5, sp.Position.getY() - UNIT_SIZE / 2 + 0.5, UNIT_ICON_WIDTH,
					UNIT_ICON_HEIGHT);
			return r.contains(p);
		} else {
			// The circle test uses radius UNIT_SIZE / 2 = 6, the disc that drawUnit paints without
			// icons.
			if (sp.Position.distance(p) <= UNIT_SIZE / 2)
				return true;
			else
				return false;
		}
	}

	/**
	 * Creates a transformation from map coordinates to coordinates in an existing space
	 * 
	 * @param bounds
	 *          existing space
	 */
	private AffineTransform getAffineTransform(Rectangle2D bounds) {
		// This method should not rely on any existing AffineTransformation
		AffineTransform at = AffineTransform.getTranslateInstance(bounds.getMinX(), bounds.getMinY());
		// Builds view = (map - Bounds.min) * (target size / Bounds size) + target.min. The last
		// operation added is applied to points first. For example, with Bounds (100,50) 200x100
		// and a target of (0,0) 400x200, map point (150,75) maps to (100,50). Bounds starts as
		// null and must be set before any method that uses it.
		at.scale(bounds.getWidth() / Bounds.getWidth(), bounds.getHeight() / Bounds.getHeight());
		at.translate(-Bounds.getMinX(), -Bounds.getMinY());
		return at;
	}

	/**
	 * Gets the minimum Rectangle2D surrounding the given provinces
	 * 
	 * @param surrounding
	 *          Rectangle2D where the provinces reside in
	 * @param provinces
	 *          set of Province objects
	 * @return <code>null</code> if the set of provinces is empty
	 */
	public Rectangle getProvinceBounds(Rectangle2D surrounding, Collection provinces) {
		if (provinces.isEmpty())
			return null;

		Iterator it = provinces.iterator();
		Rectangle2D r = ((Province) it.next()).Polygon.getBounds2D();
		while (it.hasNext())
			r.add(((Province) it.next()).Polygon.getBounds2D());
		// Margins are added twice: 2 map units before transforming, then 3 view pixels after.
		// floor/ceil makes partly covered pixels count in full.
		Point2D a = new Point2D.Double(r.getMinX() - 2.0, r.getMinY() - 2.0);
		Point2D b = new Point2D.Double(r.getMaxX() + 2.0, r.getMaxY() + 2.0);

		// Transform to view coordinates
		AffineTransform at = getAffineTransform(surrounding);
		at.transform(a, a);
		at.transform(b, b);

		int minX = (int) Math.floor(a.getX()) - 3;
		int minY = (int) Math.floor(a.getY()) - 3;
		return new Rectangle(minX, minY, (int) Math.ceil(b.getX()) + 3 - minX, (int) Math.ceil(b.getY()) + 3 - minY);
	}

	/**
	 * Gets the minimum bounds surrounding an order
	 * 
	 * @param parent
	 *          graphics used to measure province names
	 * @param surrounding
	 *          space where the map is displayed
	 * @param o
	 *          order
	 * @return <code>null</code> if the order is not drawn
	 */
	public Rectangle getOrderBounds(Graphics parent, Rectangle2D surrounding, Order o) {
		// This rectangle is the union of the same shapes that paint draws for the order type, so
		// each case here must follow changes to the matching case in paint.
		if (o.getType() == Order.TYPE_WAIVE)
			return null;

		Province infoProvince = null;
		Rectangle2D r = new Rectangle2D.Double(o.getFirst().Position.getX(), o.getFirst().Position.getY(), 0.0, 0.0);
		switch (o.getType()) {
		case Order.TYPE_HOLD:
		case Order.TYPE_PROXY:
		case Order.TYPE_WAIVE:
			return null;
		case Order.TYPE_MOVE:
			// Arrow from first to second
			r.add(o.getFirst().Position);
			r.add(o.getSecond().Position);
			r.add(SwingHelper.getArrowHead(o.getFirst().Position, o.getSecond().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			break;
		case Order.TYPE_MOVECONVOY:
		// Requires at least two sub-provinces. With only one, sp1 stays null when the arrow head
		// is computed.
		case Order.TYPE_MOVEGATEWAY: {
			// Arrow along all sub-provinces
			Iterator it = o.getSubProvinces().iterator();
			SubProvince sp1 = null;
			SubProvince sp2 = (SubProvince) it.next();
			while (it.hasNext()) {
				sp1 = sp2;
				sp2 = (SubProvince) it.next();
				r.add(sp1.Position);
				r.add(sp2.Position);
			}
			r.add(SwingHelper.getArrowHead(sp1.Position, sp2.Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			break;
		}
		case Order.TYPE_SUPPORTHOLD: {
			// Line from first ending 8 units before second
			double dist = o.getSecond().Position.distance(o.getFirst().Position);
			// Equal positions give dist 0. Skipping that case avoids dividing by f = 0.
			if (dist != 0.0) {
				double x = o.getFirst().Position.getX();
				double y = o.getFirst().Position.getY();
				double x1 = o.getSecond().Position.getX();
				double y1 = o.getSecond().Position.getY();
				// The end point is the second position moved 8 units toward the first. For
				// example, first (0,0) and second (40,0) give f = 5 and an end x of 40 + (0 - 40)
				// / 5 = 32. The 6x6 box around that point is the dot drawn there.
				double f = dist / 8.0;
				r.add(x, y);
				r.add(x1 + (x - x1) / f, y1 + (y - y1) / f);
				r.add(new Rectangle2D.Double(x1 + (x - x1) / f - 3.0, y1 + (y - y1) / f - 3.0, 6.0, 6.0));
			}
			break;
		}
		case Order.TYPE_SUPPORTMOVE:
			r.add((new QuadCurve2D.Double(o.getFirst().Position.getX(), o.getFirst().Position.getY(), o.getSecond().Position.getX(), o.getSecond().Position
					.getY(), o.getLast().Position.getX(), o.getLast().Position.getY())).getBounds2D());
			r.add(SwingHelper.getArrowHead(o.getSecond().Position, o.getLast().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			break;
		// Matches paint: a line to the midpoint of second/first, a curve bent through first to the
		// midpoint of first/last, then a line to last.
		case Order.TYPE_CONVOY:
		case Order.TYPE_GATEWAY: {
			double x = o.getSecond().Position.getX();
			double y = o.getSecond().Position.getY();
			double x1 = o.getFirst().Position.getX();
			double y1 = o.getFirst().Position.getY();
			double x2 = o.getLast().Position.getX();
			double y2 = o.getLast().Position.getY();
			r.add(x, y);
			r.add((x + x1) / 2, (y + y1) / 2);
			r.add((new QuadCurve2D.Double((x + x1) / 2, (y + y1) / 2, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2)).getBounds2D());
			r.add((x1 + x2) / 2, (y1 + y2) / 2);
			r.add(x2, y2);
			r.add(SwingHelper.getArrowHead(o.getFirst().Position, o.getLast().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			break;
		}
		case Order.TYPE_RETREAT:
			// When bit 1 of the result is clear, paint draws the unit at the second position, so
			// both the icon box and the circle are included.
			if ((o.getResult() & Order.RESULT_BOUNCE) == 0) {
				r.add(new Rectangle2D.Double(o.getSecond().Position.getX() - UNIT_ICON_WIDTH / 2, o.getSecond().Position.getY() - UNIT_ICON_HEIGHT / 2,
						UNIT_ICON_WIDTH, UNIT_ICON_HEIGHT));
				r.add(new Rectangle2D.Double(o.getSecond().Position.getX() - UNIT_SIZE / 2, o.getSecond().Position.getY() - UNIT_SIZE / 2, UNIT_SIZE,
						UNIT_SIZE));
			}
			r.add(o.getFirst().Position);
			r.add(o.getSecond().Position);
			r.add(SwingHelper.getArrowHead(o.getFirst().Position, o.getSecond().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			infoProvince = o.getSecond().getProvince();
			break;
		case Order.TYPE_DISBAND: {
			double x = o.getFirst().Position.getX();
			double y = o.getFirst().Position.getY();
			// Covers the cross whose arms reach UNIT_SIZE / 2 in each direction, as in paint.
			r.add(x - UNIT_SIZE / 2, y - UNIT_SIZE / 2);
			r.add(x + UNIT_SIZE / 2, y + UNIT_SIZE / 2);
			infoProvince = o.getFirst().getProvince();
			break;
		}
		case Order.TYPE_BUILD: {
			double x = o.getFirst().Position.getX();
			double y = o.getFirst().Position.getY();
			// The star of arrow heads reaches a full UNIT_SIZE from the centre in every direction.
			r.add(x - UNIT_SIZE, y - UNIT_SIZE);
			r.add(x + UNIT_SIZE, y + UNIT_SIZE);
			infoProvince = o.getFirst().getProvince();
			break;
		}
		case Order.TYPE_REMOVE: {
			double x = o.getFirst().Position.getX();
			double y = o.getFirst().Position.getY();
			// d = sqrt(144 / 2) ≈ 8.49, so each diagonal arm of the cross is d * sqrt(2) = 12 =
			// UNIT_SIZE long.
			double d = Math.sqrt(UNIT_SIZE * UNIT_SIZE / 2);
			r.add(x - d, y - d);
			r.add(x + d, y + d);
			infoProvince = o.getFirst().getProvince();
			break;
		}
		case Order.TYPE_MOVERAILWAY: {
			// Arrow along the railway
			Iterator i = o.getSecond().getProvince().getRailway(o.getFirst(), o.getLast()).iterator();
			SubProvince sp1 = null;
			// The railway iterator must yield at least one sub-province. Otherwise sp1 stays null
			// when the arrow head is computed.
			SubProvince sp2 = o.getFirst();
			while (i.hasNext()) {
				sp1 = sp2;
				sp2 = (SubProvince) i.next();
				r.add(sp1.Position);
				r.add(sp2.Position);
			}
			r.add(SwingHelper.getArrowHead(sp1.Position, sp2.Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true).getBounds2D());
			break;
		}
		default:
			assert (false) : "Unknown order type";
			break;
		}

		// Transform to screen coordinates
		AffineTransform at = getAffineTransform(surrounding);
		// Adds the province abbreviation label. paint may draw it UNIT_SIZE lower when a unit sits
		// on the label point, so the box covers both positions.
		if (infoProvince != null) {
			Graphics2D g2 = (Graphics2D) parent.create();
			g2.setTransform(at);
			FontMetrics fm = g2.getFontMetrics(FONT);
			Rectangle2D b = fm.getStringBounds(infoProvince.Abbreviation, g2);
			double x = infoProvince.Position.getX() - b.getWidth() / 2;
			// paint draws the baseline at Position.y plus half the height of "A". Subtracting the
			// ascent gives the top of the text.
			double y = infoProvince.Position.getY() + fm.getStringBounds("A", g2).getHeight() / 2 - fm.getLineMetrics(infoProvince.Abbreviation, g2)
					.getAscent();
			r.add(x, y);
			r.add(x + b.getWidth(), y + b.getHeight() + UNIT_SIZE);
			g2.dispose();
		}

		Point2D a = new Point2D.Double(r.getMinX() - 2.0, r.getMinY() - 2.0);
		Point2D b = new Point2D.Double(r.getMaxX() + 2.0, r.getMaxY() + 2.0);
		at.transform(a, a);
		at.transform(b, b);

		int minX = (int) Math.floor(a.getX()) - 3;
		int minY = (int) Math.floor(a.getY()) - 3;
		return new Rectangle(minX, minY, (int) Math.ceil(b.getX()) + 3 - minX, (int) Math.ceil(b.getY()) + 3 - minY);
	}

	/**
	 * Get the type of home center definition See {@link #HomeCentersType}
	 */
	public int getHomeCentersType() {
		return HomeCentersType;
	}

	/**
	 * Gets the phase used for the home centers. See {@link #HomeCentersPhase}
	 * @throws IllegalStateException
	 *           if the home centers type is not HOME_CENTERS_PHASE
	 */
	public Phase getHomeCentersPhase() throws IllegalStateException {
		// The phase is only meaningful for HOME_CENTERS_PHASE.
		if (HomeCentersType != HOME_CENTERS_PHASE)
			throw new IllegalStateException("The home centers type is not HOME_CENTERS_PHASE");
		return HomeCentersPhase;
	}

	/**
	 * Gets a set of Province object representing the home centers of a Country See {@link #getHomeCentersType}
	 * 
	 * @param c
	 *          country
	 * @param centers
	 *          mapping of each center to a country
	 * @return an unmodifiable sorted set. The set can be empty but is never <code>null</code>.
	 */
	public SortedSet getHomeCenters(Country c, Map centers) {
		switch (HomeCentersType) {
		case HOME_CENTERS_START:
			// START and SPECIAL return read-only views of the country's own sets.
			return Collections.unmodifiableSortedSet(c.StartCenters);
		case HOME_CENTERS_SPECIAL:
			return Collections.unmodifiableSortedSet(c.HomeCenters);
		case HOME_CENTERS_ALL:
		case HOME_CENTERS_PHASE:
			// ALL and PHASE take the centres that the given mapping assigns to c. The comparison
			// is by identity, so c must be the same Country instance stored in the map.
			TreeSet ts = new TreeSet();
			for (Iterator i = centers.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				if (e.getValue() == c)
					ts.add(e.getKey());
			}
			return Collections.unmodifiableSortedSet(ts);
		default:
			throw new IllegalStateException("Illegal value for HomeCentersType");
		}
	}

	/**
	 * Returns true if the given Province is a home center as defined by HomeCentersType
	 * 
	 * @param c
	 *          country
	 * @param p
	 *          province
	 * @param centers
	 *          mapping of each center to a country
	 * @return <code>true</code> if p is a home center of c
	 */
	public boolean isHomeCenter(Country c, Province p, Map centers) {
		switch (HomeCentersType) {
		case HOME_CENTERS_START:
			return c.StartCenters.contains(p);
		case HOME_CENTERS_SPECIAL:
			return c.HomeCenters.contains(p);
		case HOME_CENTERS_ALL:
		case HOME_CENTERS_PHASE:
			// Same identity test as in getHomeCenters.
			if (centers.get(p) == c)
				return true;
			else
				return false;
		default:
			throw new IllegalStateException("Illegal value for HomeCentersType");
		}
	}

	/** Compares two maps by name, ignoring case */
	public boolean equals(Object o) {
		// Equality and ordering use the name only, ignoring case, so two maps with equal names are
		// equal whatever their content.
		if (o == this)
			return true;
		if (!(o instanceof MapData))
			return false;
		if (compareTo(o) != 0)
			return false;
		return true;
	}

	/** Compares two maps by name, ignoring case */
	public int compareTo(Object o) {
		// Throws ClassCastException for anything that is not a MapData.
		return Name.compareToIgnoreCase(((MapData) o).Name);
	}

	public int hashCode() {
		// Uses the case normaliser so names that differ only in case hash alike, matching equals.
		// 0 means not yet computed; setName resets it.
		if (HashCode == 0)
			HashCode = StringHelper.CASE_NORMALIZER.hashCode(Name);
		return HashCode;
	}

	/**
	 * Gets the map name
	 * 
	 * @return immutable string
	 */
	public String toString() {
		return Name;
	}

	/**
	 * Gets a summary of this MapData
	 */
	public String getDescription() {
		StringBuffer sb = new StringBuffer();

		// Start
		sb.append(Name);
		sb.append(" (");
		sb.append(StartPhase);
		sb.append(")\n");

		if (VariantBy != null) {
			sb.append("\n");
			sb.append("Author: ");
			sb.append(VariantBy);
			sb.append("\n");
		}

		if (MapBy != null) {
			sb.append("\n");
			sb.append("Electronic Map: ");
			sb.append(MapBy);
			sb.append("\n");
		}

		if (Comment != null) {
			sb.append("\n");
			sb.append("Comment");
			sb.append("\n\n");
			sb.append(StringHelper.wrapLines(Comment, 75));
			sb.append("\n");
		}

		return sb.toString();
	}

	/**
	 * Gets the color for an order
	 * 
	 * @param o
	 *          order
	 * @param cc
	 *          Colors the order like the country
	 */
	private Color getOrderColor(Order o, boolean cc) {
		Color c;
		switch (o.getType()) {
		case Order.TYPE_MOVE:
		case Order.TYPE_MOVECONVOY:
		case Order.TYPE_RETREAT:
		case Order.TYPE_MOVERAILWAY:
		case Order.TYPE_MOVEGATEWAY:
			c = COLOR_MOVE;
			break;
		case Order.TYPE_SUPPORTHOLD:
		case Order.TYPE_SUPPORTMOVE:
			c = COLOR_SUPPORT;
			break;
		case Order.TYPE_CONVOY:
		case Order.TYPE_GATEWAY:
			c = COLOR_CONVOY;
			break;
		default:
			// Order types not listed above always get COLOR_REMOVE, without country colour or
			// darkening.
			return COLOR_REMOVE;
		}
		// The country colour replaces the type colour before darkening, so coloured orders are
		// darkened too. Any result bit in 0xb7 (binary 10110111) darkens the colour; bits 3 and 6
		// do not.
		if (cc)
			c = o.getCountry().getColor();
		// Darken orders with an error result
		if ((o.getResult() & 0xb7) != 0)
			c = c.darker();
		return c;
	}

	/**
	 * Creates a PNG image of the map with an indexed color model built from the map and country colors.
	 * 
	 * @param width
	 *          width of the image
	 * @param height
	 *          height of the image
	 * @param mapping
	 *          mapping of each center to a country
	 * @param units
	 *          units to display
	 * @param orders
	 *          orders to display
	 * @param icons
	 *          create a user interface with icons
	 * @param colorOrders
	 *          colors each order like the issuing country
	 * @param names
	 *          display province names
	 * @param tintCenters
	 *          tint of the center color (0x00 <= tintCenters <= 0xFF)
	 * @return PNG data or <code>null</code> if the image could not be encoded
	 */
	public byte[] createPNG(int width, int height, Map mapping, Collection units, Collection orders, boolean icons, boolean colorOrders,
			boolean names, int tintCenters) {
		// The palette must hold every colour paint can produce in the call below. Duplicate
		// colours collapse into one map key.
		NormalizedMap nm = new NormalizedMap();
		nm.put(COLOR_LAND, null);
		nm.put(COLOR_SEA, null);
		nm.put(COLOR_NEUTRAL, null);
		nm.put(COLOR_TEXT, null);
		nm.put(COLOR_MOVE, null);
		nm.put(COLOR_SUPPORT, null);
		nm.put(COLOR_CONVOY, null);
		nm.put(COLOR_BUILD, null);
		nm.put(COLOR_REMOVE, null);
		// The unowned-centre tint paint uses, mixing COLOR_SEA with the same weight.
		nm.put(SwingHelper.mixColor(COLOR_LAND, COLOR_SEA, 255 - tintCenters), null);
		nm.put(COLOR_MOVE.darker(), null);
		nm.put(COLOR_SUPPORT.darker(), null);
		nm.put(COLOR_CONVOY.darker(), null);
		// Each country needs its plain colour for units and coloured orders, its centre tint, and
		// its darker shade for orders with error results.
		for (Iterator i = Countries.iterator(); i.hasNext();) {
			Country c = (Country) i.next();
			nm.put(c.getColor(), null);
			nm.put(SwingHelper.mixColor(COLOR_LAND, c.getColor(), 255 - tintCenters), null);
			nm.put(c.getColor().darker(), null);
		}

		// An 8-bit IndexColorModel holds at most 256 entries. 13 fixed colours plus 3 per country
		// fill it at 81 countries.
		byte r[] = new byte[nm.size()];
		byte g[] = new byte[nm.size()];
		byte b[] = new byte[nm.size()];
		int j = 0;
		for (Iterator i = nm.keySet().iterator(); i.hasNext();) {
			Color c = (Color) i.next();
			// Casting to byte stores 128–255 as negative values. IndexColorModel reads the bytes
			// as unsigned, so the colour is kept.
			r[j] = (byte) c.getRed();
			g[j] = (byte) c.getGreen();
			b[j] = (byte) c.getBlue();
			j++;
		}
		IndexColorModel icm = new IndexColorModel(8, nm.size(), r, g, b);

		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, icm);
		// No highlighting and no anti-aliasing, so paint produces no blended shades that are
		// missing from the palette.
		paint(bi.getGraphics(), new Rectangle2D.Double(0.0, 0.0, width, height), mapping, units, orders, null, icons, colorOrders, names, tintCenters,
				0, false, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			// ImageIO.write returns false when no PNG writer is available. Both failure cases are
			// logged and give null.
			if (!ImageIO.write(bi, "png", baos)) {
				Logger.getLogger("de.albetia").log(Level.SEVERE, "png file format not supported");
				return null;
			}
		} catch (IOException ex) {
			Logger.getLogger("de.albetia").log(Level.SEVERE, "Unexpected exception", ex);
			return null;
		}

		return baos.toByteArray();
	}

	/**
	 * Draws an image of a unit
	 * 
	 * @param parent
	 *          target
	 * @param p
	 *          center of the unit
	 * @param c
	 *          color
	 * @param fleet
	 *          <code>true</code> if the unit is a fleet, <code>false</code> it's an army
	 * @param icon
	 *          draw unit as an icon
	 */
	private static void drawUnit(Graphics2D parent, Point2D p, Color c, boolean fleet, boolean icon) {
		if (icon) {
			// The top-left corner of the icon box, centred on p.
			double px = p.getX() - UNIT_ICON_WIDTH / 2;
			double py = p.getY() - UNIT_ICON_HEIGHT / 2;
			parent.translate(px, py);
			parent.setColor(c);
			// The coloured body is inset by 1 on each side; the shadow and outline shapes then
			// paint over it.
			parent.fill(new Rectangle2D.Double(1, 1, UNIT_ICON_WIDTH - 2, UNIT_ICON_HEIGHT - 2));
			parent.setColor(COLOR_LAND);
			if (fleet)
				parent.fill(PATH_FLEET_SHADOW);
			else
				parent.fill(PATH_ARMY_SHADOW);
			parent.setColor(COLOR_TEXT);
			if (fleet)
				parent.fill(PATH_FLEET);
			else
				parent.fill(PATH_ARMY);
			// Undoes the translation so later drawing on parent uses map coordinates again.
			parent.translate(-px, -py);
		} else {
			// This branch leaves a 2-wide stroke and the unit colour set. Callers reset the stroke
			// and colour after drawing a unit.
			parent.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			parent.setColor(c);
			// The ring is inset by 1 so its 2-wide stroke stays within the UNIT_SIZE circle, the
			// same area the filled army disc covers.
			if (fleet)
				parent.draw(new Ellipse2D.Double(p.getX() - UNIT_SIZE / 2 + 1, p.getY() - UNIT_SIZE / 2 + 1, UNIT_SIZE - 2, UNIT_SIZE - 2));
			else
				parent.fill(new Ellipse2D.Double(p.getX() - UNIT_SIZE / 2, p.getY() - UNIT_SIZE / 2, UNIT_SIZE, UNIT_SIZE));
		}
	}

	/**
	 * Switches anti-aliasing
	 * 
	 * @param parent
	 *          target
	 * @param enable
	 *          <code>true</code> to enable anti-aliasing
	 */
	private void antiAliasing(Graphics2D parent, boolean enable) {
		if (enable) {
			parent.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			parent.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		} else {
			parent.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			parent.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}
	}

	/**
	 * Draws this map onto a Graphics object
	 * 
	 * @param parent
	 *          target
	 * @param surrounding
	 *          space where the target should be displayed in
	 * @param mapping
	 *          mapping of each center to a country
	 * @param units
	 *          units to display
	 * @param orders
	 *          orders to display
	 * @param highlighted
	 *          provinces to highlight
	 * @param icons
	 *          create a user interface with icons
	 * @param colorOrders
	 *          colors each order like the issuing country
	 * @param names
	 *          display province names
	 * @param tintCenters
	 *          tint of the center color (0x00 <= tintCenters <= 0xFF)
	 * @param tintProvinces
	 *          tint of the highlighted provinces (0x00 <= tintProvinces <= 0xFF)
	 * @param antiAliasUnits
	 *          anti-alias units
	 * @param antiAliasOrders
	 *          anti-alias orders, borders and names
	 */
	public void paint(Graphics parent, Rectangle2D surrounding, Map mapping, Collection units, Collection orders, Collection highlighted, boolean icons,
			boolean colorOrders, boolean names, int tintCenters, int tintProvinces, boolean antiAliasUnits, boolean antiAliasOrders) {
		float dash[] = { 3.0f, 3.0f };
		// Provinces whose unit or build/remove mark sits exactly on the province's label point.
		// Their names are drawn UNIT_SIZE lower.
		TreeSet updateBounds = new TreeSet();
		// Works on a copy, so clip, transform, hints and stroke changes do not reach the caller's
		// Graphics.
		Graphics2D g2d = (Graphics2D) parent.create();

		// Set clipping rectangle
		g2d.clip(surrounding);

		// Transform to view coordinates
		g2d.transform(getAffineTransform(surrounding));

		// Render the map, spec. the colors
		antiAliasing(g2d, false);

		// Province fills are drawn without anti-aliasing so edges get no blended shades. The
		// SeaPolygons, LandPolygons and NeutralPolygons layers are painted over them afterwards,
		// and the borders last.
		for (Iterator i = Provinces.iterator(); i.hasNext();) {
			Color c;
			Province p = (Province) i.next();
			// Without a mapping, centres use the plain sea or land colour. An unowned centre is
			// tinted from COLOR_SEA.
			if (p.isCenter() && mapping != null) {
				if (mapping.get(p) != null) {
					c = ((Country) mapping.get(p)).getColor();
				} else
					c = COLOR_SEA;
				c = SwingHelper.mixColor(COLOR_LAND, c, 255 - tintCenters);
			} else if (p.Sea)
				c = COLOR_SEA;
			else
				c = COLOR_LAND;
			// Highlighting is mixed in after the centre tint, so it darkens toward COLOR_TEXT
			// whatever the base colour is.
			if (highlighted != null && highlighted.contains(p))
				c = SwingHelper.mixColor(c, COLOR_TEXT, tintProvinces);
			g2d.setColor(c);
			g2d.fill(p.Polygon);
		}
		g2d.setColor(COLOR_SEA);
		g2d.fill(SeaPolygons);
		g2d.setColor(COLOR_LAND);
		g2d.fill(LandPolygons);
		g2d.setColor(COLOR_NEUTRAL);
		g2d.fill(NeutralPolygons);
		antiAliasing(g2d, antiAliasOrders);
		g2d.setColor(COLOR_NEUTRAL);
		g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(NormalPaths);
		g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(ThickPaths);

		// Display units
		if (units != null) {
			// Units are drawn before orders, so arrows appear over units.
			antiAliasing(g2d, antiAliasUnits);
			for (Iterator i = units.iterator(); i.hasNext();) {
				Unit u = (Unit) i.next();
				drawUnit(g2d, u.getSubProvince().Position, u.getCountry().getColor(), u.isFleet(), icons);
				// Only a unit placed at the province's own label point moves the name. Units on
				// other sub-province positions do not.
				if (u.getSubProvince().Position.equals(u.getSubProvince().getProvince().Position))
					updateBounds.add(u.getSubProvince().getProvince());
			}
		}

		// Display orders
		if (orders != null) {
			antiAliasing(g2d, antiAliasOrders);
			g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			// First pass: all orders except supports and convoys
			for (Iterator i = orders.iterator(); i.hasNext();) {
				Order o = (Order) i.next();
				g2d.setColor(getOrderColor(o, colorOrders));
				// Every order type must appear in this switch; an unknown type throws here. The
				// types skipped here are drawn in the second pass or not at all.
				switch (o.getType()) {
				case Order.TYPE_HOLD:
				case Order.TYPE_SUPPORTHOLD:
				case Order.TYPE_SUPPORTMOVE:
				case Order.TYPE_CONVOY:
				case Order.TYPE_PROXY:
				case Order.TYPE_WAIVE:
				case Order.TYPE_GATEWAY:
					break;
				case Order.TYPE_MOVE:
					g2d.draw(new Line2D.Double(o.getFirst().Position, o.getSecond().Position));
					g2d.fill(SwingHelper.getArrowHead(o.getFirst().Position, o.getSecond().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				case Order.TYPE_MOVECONVOY:
				case Order.TYPE_MOVEGATEWAY: {
					Iterator it = o.getSubProvinces().iterator();
					SubProvince sp1 = null;
					SubProvince sp2 = (SubProvince) it.next();
					while (it.hasNext()) {
						sp1 = sp2;
						sp2 = (SubProvince) it.next();
						g2d.draw(new Line2D.Double(sp1.Position, sp2.Position));
					}
					g2d.fill(SwingHelper.getArrowHead(sp1.Position, sp2.Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				}
				case Order.TYPE_RETREAT:
					if ((o.getResult() & Order.RESULT_BOUNCE) == 0) {
						drawUnit(g2d, o.getSecond().Position, o.getCountry().getColor(), o.getSecond().isSea(), icons);
						// drawUnit may leave a 2-wide stroke and the unit colour set, so both are
						// reset before the move arrow is drawn.
						g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						if (o.getSecond().Position.equals(o.getSecond().getProvince().Position))
							updateBounds.add(o.getSecond().getProvince());
					}
					g2d.setColor(getOrderColor(o, colorOrders));
					g2d.draw(new Line2D.Double(o.getFirst().Position, o.getSecond().Position));
					g2d.fill(SwingHelper.getArrowHead(o.getFirst().Position, o.getSecond().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				case Order.TYPE_DISBAND: {
					g2d.setColor(o.getCountry().getColor());
					double x = o.getFirst().Position.getX();
					double y = o.getFirst().Position.getY();
					double d = UNIT_SIZE / 2;
					g2d.draw(new Line2D.Double(x - d, y - d, x + d, y + d));
					g2d.draw(new Line2D.Double(x - d, y + d, x + d, y - d));
					if (o.getFirst().Position.equals(o.getFirst().getProvince().Position))
						updateBounds.add(o.getFirst().getProvince());
					break;
				}
				// Eight arrow heads at 45° steps. The diagonal tips use dd = 12 / sqrt(2) ≈ 8.49,
				// so they are also 12 from the centre.
				case Order.TYPE_BUILD: {
					// Star of arrow heads behind the new unit
					g2d.setColor(COLOR_BUILD);
					double x = o.getFirst().Position.getX();
					double y = o.getFirst().Position.getY();
					double d = UNIT_SIZE;
					double dd = Math.sqrt(d * d / 2.0);
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x, y + d), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x + dd, y + dd), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x + d, y), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x + dd, y - dd), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x, y - d), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x - dd, y - dd), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x - d, y), d, d, true));
					g2d.fill(SwingHelper.getArrowHead(new Point2D.Double(x, y), new Point2D.Double(x - dd, y + dd), d, d, true));
					drawUnit(g2d, o.getFirst().Position, o.getCountry().getColor(), o.getFirst().isSea(), icons);
					g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
					if (o.getFirst().Position.equals(o.getFirst().getProvince().Position))
						updateBounds.add(o.getFirst().getProvince());
					break;
				}
				case Order.TYPE_REMOVE: {
					g2d.setColor(COLOR_REMOVE);
					double x = o.getFirst().Position.getX();
					double y = o.getFirst().Position.getY();
					// Same cross size as the bounds in getOrderBounds: arms 12 long toward the
					// corners.
					double d = Math.sqrt(UNIT_SIZE * UNIT_SIZE / 2);
					g2d.draw(new Line2D.Double(x - d, y - d, x + d, y + d));
					g2d.draw(new Line2D.Double(x - d, y + d, x + d, y - d));
					if (o.getFirst().Position.equals(o.getFirst().getProvince().Position))
						updateBounds.add(o.getFirst().getProvince());
					break;
				}
				case Order.TYPE_MOVERAILWAY: {
					Iterator it = o.getSecond().getProvince().getRailway(o.getFirst(), o.getLast()).iterator();
					SubProvince sp1 = null;
					SubProvince sp2 = o.getFirst();
					while (it.hasNext()) {
						sp1 = sp2;
						sp2 = (SubProvince) it.next();
						g2d.draw(new Line2D.Double(sp1.Position, sp2.Position));
					}
					g2d.fill(SwingHelper.getArrowHead(sp1.Position, sp2.Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				}
				default:
					throw new IllegalStateException();
				}
			}

			// Second pass: supports and convoys, dashed when colored like the country
			if (colorOrders)
				g2d.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, dash, 0.0f));
			// Supports and convoys come after all other orders so they are drawn on top. The
			// dashed stroke is used only with colorOrders.
			for (Iterator i = orders.iterator(); i.hasNext();) {
				Order o = (Order) i.next();
				g2d.setColor(getOrderColor(o, colorOrders));
				switch (o.getType()) {
				case Order.TYPE_SUPPORTHOLD: {
					double dist = o.getSecond().Position.distance(o.getFirst().Position);
					if (dist != 0.0) {
						double x = o.getFirst().Position.getX();
						double y = o.getFirst().Position.getY();
						double x1 = o.getSecond().Position.getX();
						double y1 = o.getSecond().Position.getY();
						// Same shortened line as getOrderBounds: it ends 8 units before the
						// supported position, with a 6-wide dot there.
						double f = dist / 8.0;
						g2d.draw(new Line2D.Double(x, y, x1 + (x - x1) / f, y1 + (y - y1) / f));
						g2d.fill(new Ellipse2D.Double(x1 + (x - x1) / f - 3.0, y1 + (y - y1) / f - 3.0, 6.0, 6.0));
					}
					break;
				}
				case Order.TYPE_SUPPORTMOVE:
					g2d.draw(new QuadCurve2D.Double(o.getFirst().Position.getX(), o.getFirst().Position.getY(), o.getSecond().Position.getX(), o
							.getSecond().Position.getY(), o.getLast().Position.getX(), o.getLast().Position.getY()));
					g2d.fill(SwingHelper.getArrowHead(o.getSecond().Position, o.getLast().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				case Order.TYPE_CONVOY:
				case Order.TYPE_GATEWAY: {
					double x = o.getSecond().Position.getX();
					double y = o.getSecond().Position.getY();
					double x1 = o.getFirst().Position.getX();
					double y1 = o.getFirst().Position.getY();
					double x2 = o.getLast().Position.getX();
					double y2 = o.getLast().Position.getY();
					g2d.draw(new Line2D.Double(x, y, (x + x1) / 2, (y + y1) / 2));
					g2d.draw(new QuadCurve2D.Double((x + x1) / 2, (y + y1) / 2, x1, y1, (x1 + x2) / 2, (y1 + y2) / 2));
					g2d.draw(new Line2D.Double((x1 + x2) / 2, (y1 + y2) / 2, x2, y2));
					g2d.fill(SwingHelper.getArrowHead(o.getFirst().Position, o.getLast().Position, ARROW_HEAD_LENGTH, ARROW_HEAD_WIDTH, true));
					break;
				}
				default:
					break;
				}
			}
		}

		// Display names
		if (names) {
			antiAliasing(g2d, antiAliasOrders);
			g2d.setColor(COLOR_TEXT);
			g2d.setFont(FONT);
			for (Iterator i = Provinces.iterator(); i.hasNext();) {
				Province p = (Province) i.next();
				FontMetrics fm = g2d.getFontMetrics();
				double x = p.Position.getX() - fm.getStringBounds(p.Abbreviation, g2d).getWidth() / 2;
				double y = p.Position.getY() + fm.getStringBounds("A", g2d).getHeight() / 2;
				// Moves the name below a unit sitting on the label point so the two do not
				// overlap.
				if (updateBounds.contains(p))
					y += UNIT_SIZE;
				g2d.drawString(p.Abbreviation, (float) x, (float) y);
			}
		}
		g2d.dispose();
	}

	/**
	 * Copies the color of each Country from the matching country of another map
	 * 
	 * @param md
	 *          map with updated colours
	 */
	public void updateColors(MapData md) {
		for (Iterator i = Countries.iterator(); i.hasNext();) {
			Person p = (Country) i.next();
			try {
				p.Color = ((Person) md.getCountry(p.getAbbreviation())).Color;
			} catch (IllegalArgumentException ex) {
				// A country missing from md fails only when assertions are enabled. Otherwise it
				// keeps its current colour.
				assert (false) : "";
			}
		}
	}

	/** Assigns the province TSR to Russia */
	public void updateTSR() {
		// Only the Colonial map, matched ignoring case, has these TSR and R abbreviations.
		if (!Name.equalsIgnoreCase(NAME_COLONIAL))
			throw new IllegalArgumentException("Only Colonial map can be updated");
		getProvince("TSR").SpecialCountry = getCountry("R");
	}

	/*
	 * Custom serialization
	 */

	private void writeObject(ObjectOutputStream os) throws IOException {
		// Regular data
		os.defaultWriteObject();
		// Rendering data
		SerializationHelper.writeRectangle2D(os, Bounds);
		// Rendering data is written after the default fields. readObject must read it back in
		// exactly this order.
		SerializationHelper.writeGeneralPath(os, SeaPolygons);
		SerializationHelper.writeGeneralPath(os, LandPolygons);
		SerializationHelper.writeGeneralPath(os, NeutralPolygons);
		SerializationHelper.writeGeneralPath(os, NormalPaths);
		SerializationHelper.writeGeneralPath(os, ThickPaths);
	}

	/**
	 * Transient caches such as Centers and HashCode come back as null and 0 and are rebuilt on
	 * demand.
	 */
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {
		// Regular data
		is.defaultReadObject();
		// Rendering data
		Bounds = SerializationHelper.readRectangle2D(is);
		SeaPolygons = SerializationHelper.readGeneralPath(is);
		LandPolygons = SerializationHelper.readGeneralPath(is);
		NeutralPolygons = SerializationHelper.readGeneralPath(is);
		NormalPaths = SerializationHelper.readGeneralPath(is);
		ThickPaths = SerializationHelper.readGeneralPath(is);

		// Data without a home centers type gets one derived from the map name
		if (HomeCentersType == 0) {
			// A HomeCentersType of 0 is the int default, so the stream carried no type. The name
			// is compared with exact case here.
			if (Name.equals(NAME_CHAOS))
				HomeCentersType = HOME_CENTERS_ALL;
			else if (Name.equals(NAME_1898) || Name.equals(NAME_SHIFT_LEFT) || Name.equals(NAME_SHIFT_RIGHT)) {
				HomeCentersType = HOME_CENTERS_SPECIAL;
				// These lookups throw IllegalArgumentException if a country or province
				// abbreviation is missing from the map.
				Country a = getCountry("A");
				a.HomeCenters.add(getProvince("Vie"));
				a.HomeCenters.add(getProvince("Tri"));
				a.HomeCenters.add(getProvince("Bud"));
				Country e = getCountry("E");
				e.HomeCenters.add(getProvince("Lpl"));
				e.HomeCenters.add(getProvince("Lon"));
				e.HomeCenters.add(getProvince("Edi"));
				Country f = getCountry("F");
				f.HomeCenters.add(getProvince("Bre"));
				f.HomeCenters.add(getProvince("Par"));
				f.HomeCenters.add(getProvince("Mar"));
				Country g = getCountry("G");
				g.HomeCenters.add(getProvince("Kie"));
				g.HomeCenters.add(getProvince("Ber"));
				g.HomeCenters.add(getProvince("Mun"));
				Country i = getCountry("I");
				i.HomeCenters.add(getProvince("Ven"));
				i.HomeCenters.add(getProvince("Rom"));
				i.HomeCenters.add(getProvince("Nap"));
				Country r = getCountry("R");
				r.HomeCenters.add(getProvince("StP"));
				r.HomeCenters.add(getProvince("Sev"));
				r.HomeCenters.add(getProvince("War"));
				r.HomeCenters.add(getProvince("Mos"));
				Country t = getCountry("T");
				t.HomeCenters.add(getProvince("Con"));
				t.HomeCenters.add(getProvince("Ank"));
				t.HomeCenters.add(getProvince("Smy"));
			} else
				HomeCentersType = HOME_CENTERS_START;
		}

		// getProvinces(String) casts ProvinceNames to SortedMap, so a HashMap is replaced by an
		// unmodifiable sorted copy.
		if (ProvinceNames instanceof HashMap)
			ProvinceNames = Collections.unmodifiableSortedMap(new TreeMap(ProvinceNames));
	}

}
