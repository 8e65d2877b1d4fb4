/*
 * Builds a MapData from a SAX stream of map XML, filling countries, provinces, subprovinces, moves
 * and drawing paths as elements open and close. startElement keeps the province, subprovince and
 * path now being read in fields, so NAME, CENTER and COAST must sit inside a PROVINCE, MOVE after
 * a COAST, and LINETO after a PATH. Moves are only recorded during parsing and resolved in
 * endDocument, so a move may name a province declared later in the document. endDocument then
 * checks gateways, freezes the special lists and the name map, and computes the map bounds. Any
 * RuntimeException is rethrown as a SAXException, which ends the parse.
 */
package de.albetia.diplomacy.map;

import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class MapParser extends DefaultHandler
{

	//
	// Fields
	//

	// Global
	private MapData Map;

	// Province
	private Province Province;

	// SubProvince
	private SubProvince SubProvince;
	/**
	 * Target of the next LINETO: set by PATH either to the current province's polygon or to one of
	 * the map-wide paths.
	 */
	private GeneralPath Path;
	/**
	 * Kept until endElement so it can decide whether to close the path.
	 */
	private String PathType;
	/**
	 * Per-province flags, reset at each PROVINCE: Unit marks that a start unit was already placed,
	 * SeaCoast that a SEA subprovince was seen, RealCoast that a subprovince other than SEA or
	 * LAND was seen.
	 */
	private boolean Unit, SeaCoast, RealCoast;

	// Moves
	private LinkedList Moves = new LinkedList();

	//
	// Constructor
	//

	MapParser(MapData data)
	{
		// The parser fills this MapData in place and does not create its own.
		Map = data;
		// Null means no PROVINCE is open, which sends PATH elements to the map-wide paths.
		Province = null;
	}

	//
	// SAX Handler
	//

	//
	// List of handled elements:
	//
	// MAP
	// MAP.Name
	// MAP.Start
	// MAP.MapBy
	// MAP.VariantBy
	// MAP.Comment
	// MAP.HomeCenters (Start, Special, All, <adjustment phase>)
	//
	// COUNTRY
	// COUNTRY.Name (must be unique)
	// COUNTRY.Abbreviation (must be unique)
	// COUNTRY.OwnerName (must be unique)
	// COUNTRY.Color
	//
	// PROVINCE
	// PROVINCE.Name (must be unique)
	// PROVINCE.Sea (yes, no)
	// PROVINCE.Special (Railway(country), Gateway, CoastalConvoy)
	//
	// NAME
	// NAME.Name (must be unique)
	//
	// CENTER
	// CENTER.Order
	// CENTER.StartCenter
	// CENTER.HomeCenter
	// CENTER.NoCenter
	//
	// COAST
	// COAST.StartUnit
	// COAST.X
	// COAST.Y
	// COAST.Type
	//
	// MOVE
	// MOVE.Province
	// MOVE.Coast
	//
	// PATH
	// PATH.Type (land, sea, neutral, normal, thick)
	// PATH.X
	// PATH.Y
	//
	// LINETO
	// LINETO.X
	// LINETO.Y
	//

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// Missing attributes, bad numbers and the rule checks below all surface as
		// RuntimeExceptions and are wrapped at the end of this method.
		try
		{
			if (qName.equals("MAP"))
			{
				Map.setName(StringHelper.normalize(attributes.getValue("Name")));

				Map.StartPhase = new Phase(attributes.getValue("Start"));
				Map.MapBy = attributes.getValue("MapBy");
				Map.VariantBy = attributes.getValue("VariantBy");
				Map.Comment = attributes.getValue("Comment");

				String homeCenters = attributes.getValue("HomeCenters");
				// HomeCenters is required; without it this comparison throws and the parse stops.
				if (homeCenters.equals("Start"))
				{
					Map.HomeCentersType = MapData.HOME_CENTERS_START;
				}
				else if (homeCenters.equals("Special"))
				{
					Map.HomeCentersType = MapData.HOME_CENTERS_SPECIAL;
				}
				else if (homeCenters.equals("All"))
				{
					Map.HomeCentersType = MapData.HOME_CENTERS_ALL;
				}
				else
				{
					// Any other value is read as a phase name and must name an adjustment phase.
					Map.HomeCentersType = MapData.HOME_CENTERS_PHASE;
					Map.HomeCentersPhase = new Phase(homeCenters);
					if (Map.HomeCentersPhase.isAdjustment() == false)
					{
						throw new IllegalArgumentException("Homecenters must be an adjustment phase");
					}
				}
			}
			else if (qName.equals("COUNTRY"))
			{
				Country country = new Country();
				country.setName(StringHelper.normalize(attributes.getValue("Name")));
				((Person) country).Abbreviation = StringHelper.normalize(attributes.getValue("Abbreviation"));
				country.OwnerName = StringHelper.normalize(attributes.getValue("OwnerName"));
				((Person) country).Color = SwingHelper.getColor(attributes.getValue("Color"));
				// Names, abbreviations and owner names of all countries share one lookup map keyed
				// by normalized case, so an abbreviation may not equal another country's name
				// either.
				Map.Countries.add(country);

				String name = StringHelper.normalizeCase(country.getName());
				if (Map.CountryNames.containsKey(name) == false)
				{
					Map.CountryNames.put(name, country);
				}
				else
				{
					throw new IllegalArgumentException(new StringBuffer().append("Country name '").append(country.getName()).append("' not unique").toString());
				}

				String abbrev = StringHelper.normalizeCase(country.getAbbreviation());
				if (Map.CountryNames.containsKey(abbrev) == false)
				{
					Map.CountryNames.put(abbrev, country);
				}
				else
				{
					throw new IllegalArgumentException(new StringBuffer().append("Country name '").append(country.getAbbreviation()).append("' not unique").toString());
				}

				// The owner name is registered only when it differs, ignoring case, from both the
				// name and the abbreviation; otherwise it would collide with the key this same
				// country just added.
				if (!country.OwnerName.equalsIgnoreCase(country.getName()) && !country.OwnerName.equalsIgnoreCase(country.getAbbreviation()))
				{
					name = StringHelper.normalizeCase(country.getOwnerName());
					if (Map.CountryNames.containsKey(name) == false)
					{
						Map.CountryNames.put(name, country);
					}
					else
					{
						throw new IllegalArgumentException(new StringBuffer().append("Country name '").append(country.getOwnerName()).append("' not unique").toString());
					}
				}
			}
			else if (qName.equals("PROVINCE"))
			{
				Unit = false;
				SeaCoast = false;
				RealCoast = false;

				// Create new Province
				Province = new Province();
				Province.setName(StringHelper.normalize(attributes.getValue("Name")));
				// Sea is required; only the exact value "yes" makes a sea province.
				Province.Sea = attributes.getValue("Sea").equals("yes");

				// Special: 0 none, 1 railway, 2 gateway, 3 coastal convoy
				String special = attributes.getValue("Special");
				if (special == null)
				{
					Province.Special = Province.SPECIAL_NORMAL;
					// SpecialSubProvinces is created only for railways and gateways; endDocument
					// fills it from their moves.
					Province.SpecialSubProvinces = null;
				}
				else if (special.startsWith("Railway(") && special.endsWith(")"))
				{
					if (Province.Sea == true)
					{
						throw new IllegalArgumentException("A railway province must be a land province");
					}

					Province.Special = Province.SPECIAL_RAILWAY;
					Province.SpecialSubProvinces = new ArrayList();
					// The country is the text between the parentheses, e.g. "Railway(Russia)"
					// gives "Russia", looked up by name.
					Province.SpecialCountry = Map.getCountry(special.substring("Railway(".length(), special.length() - ")".length()));
				}
				else if (special.equals("Gateway"))
				{
					if (Province.Sea == true)
					{
						throw new IllegalArgumentException("A gateway province must be a land province");
					}

					Province.Special = Province.SPECIAL_GATEWAY;
					Province.SpecialSubProvinces = new ArrayList();
				}
				else if (special.equals("CoastalConvoy"))
				{
					if (Province.Sea == true)
					{
						throw new IllegalArgumentException("A convoy province must be a land province");
					}

					Province.Special = Province.SPECIAL_COASTALCONVOY;
					Province.SpecialSubProvinces = null;
				}
				else
				{
					throw new IllegalArgumentException(new StringBuffer().append("Unknown special value '").append(special).append("'").toString());
				}

				// The province name goes into the same map that later NAME aliases use, so a name
				// and an alias also must not clash.
				Map.Provinces.add(Province);

				String name = StringHelper.normalizeCase(Province.getName());
				if (Map.ProvinceNames.containsKey(name) == false)
				{
					Map.ProvinceNames.put(name, Province);
				}
				else
				{
					throw new IllegalArgumentException(new StringBuffer().append("Province name '").append(Province.getName()).append("' not unique").toString());
				}
			}
			else if (qName.equals("NAME"))
			{
				// The first NAME of a province becomes its abbreviation; every NAME is also
				// registered as an alias.
				if (Province.Abbreviation == null)
				{
					Province.Abbreviation = StringHelper.normalize(attributes.getValue("Name"));
				}

				String name = StringHelper.normalizeIgnoreCase(attributes.getValue("Name"));
				if (Map.ProvinceNames.containsKey(name) == false)
				{
					Map.ProvinceNames.put(name, Province);
				}
				else
				{
					throw new IllegalArgumentException(new StringBuffer().append("Province name '").append(attributes.getValue("Name")).append("' not unique").toString());
				}
			}
			else if (qName.equals("CENTER"))
			{
				// Start and home center lists are updated before the railway and gateway checks,
				// but a failing check ends the whole parse anyway.
				Province.Center = true;

				// Summary Order
				Province.SummaryOrder = Integer.parseInt(attributes.getValue("Order"));

				// Start and/or Home Center(s)
				if (attributes.getValue("StartCenter") != null)
				{
					Map.getCountry(attributes.getValue("StartCenter")).StartCenters.add(Province);
				}

				if (attributes.getValue("HomeCenter") != null)
				{
					Map.getCountry(attributes.getValue("HomeCenter")).HomeCenters.add(Province);
				}

				if (attributes.getValue("NoCenter") != null)
				{
					Province.NoCenter = Map.getCountry(attributes.getValue("NoCenter"));
				}

				// Check
				if (Province.isRailway())
				{
					throw new IllegalArgumentException("A railway province must not be a center");
				}

				if (Province.isGateway())
				{
					throw new IllegalArgumentException("A gateway province must not be a center");
				}
			}
			else if (qName.equals("COAST"))
			{
				// New subprovince
				SubProvince = new SubProvince();
				// Each subprovince links back to the enclosing province; a COAST outside a
				// PROVINCE fails here.
				SubProvince.Province = Province;
				SubProvince.CoastType = Coast.getCoast(attributes.getValue("Type"));
				SubProvince.Position.setLocation(Double.parseDouble(attributes.getValue("X")), Double.parseDouble(attributes.getValue("Y")));

				// Start unit
				if (attributes.getValue("StartUnit") != null)
				{
					// At most one StartUnit per province across all its coasts.
					if (Unit)
					{
						throw new IllegalArgumentException("Two start units in the same province");
					}
					else
					{
						Unit = true;
						Map.getCountry(attributes.getValue("StartUnit")).StartUnits.add(SubProvince);
					}
				}

				// Coasts: 0 no coast, 1 sea
				if (SubProvince.CoastType == Coast.SEA)
				{
					SeaCoast = true;
				}
				else if (SubProvince.CoastType != Coast.LAND)
				{
					RealCoast = true;
				}

				// In a sea province every subprovince must be SEA; in a land province a SEA
				// subprovince may not be combined with a real coast.
				if ((Province.Sea == true && SubProvince.CoastType != Coast.SEA) || (SeaCoast == true && RealCoast == true))
				{
					throw new IllegalArgumentException("Illegal coast combination");
				}

				// Check
				if (Province.SubProvinces.contains(SubProvince))
				{
					throw new IllegalArgumentException("Subprovince coast not unique");
				}

				// Railways and gateways may only have LAND subprovinces.
				if (Province.isRailway() && SubProvince.CoastType != Coast.LAND)
				{
					throw new IllegalArgumentException("A railway subprovince must not be a coast");
				}

				if (Province.isGateway() && SubProvince.CoastType != Coast.LAND)
				{
					throw new IllegalArgumentException("A gateway subprovince must not be a coast");
				}

				// A coastal convoy province may have only SEA and LAND subprovinces.
				if (Province.coastalConvoy() && SubProvince.CoastType != Coast.SEA && SubProvince.CoastType != Coast.LAND)
				{
					throw new IllegalArgumentException("A convoy province must not have coasts");
				}

				// Add the subprovince
				Province.SubProvinces.add(SubProvince);
			}
			else if (qName.equals("MOVE"))
			{
				// Entry is [source subprovince, target province name, target coast as Integer],
				// resolved in endDocument once all provinces exist.
				Object[] entry = new Object[3];
				entry[0] = SubProvince;
				entry[1] = attributes.getValue("Province");
				int coast;

				// Coast
				if (attributes.getValue("Coast") == null)
				{
					// Straight move
					coast = SubProvince.CoastType == Coast.LAND ? Coast.LAND : Coast.SEA;
				}
				else
				{
					// Gateway targets are picked in endDocument from the target province alone, so
					// an explicit coast is refused.
					if (Province.isGateway())
					{
						throw new IllegalArgumentException("Illegal coast");
					}

					coast = Coast.getCoast(attributes.getValue("Coast"));

					// Moves from a land subprovince go to land subprovinces only, and vice versa
					if ((SubProvince.CoastType == Coast.LAND) != (coast == Coast.LAND))
					{
						throw new IllegalArgumentException("Illegal coast");
					}
				}
				entry[2] = new Integer(coast);

				Moves.add(entry);
			}
			else if (qName.equals("PATH"))
			{
				PathType = attributes.getValue("Type");
				if (Province != null)
				{
					// Inside a province the path type must match the Sea flag; all PATHs of one
					// province add subpaths to the same polygon.
					if ((Province.Sea == true && !PathType.equals("sea")) || (Province.Sea == false && !PathType.equals("land")))
					{
						throw new IllegalArgumentException(new StringBuffer().append("Unknown path type for '").append(Province.getName()).append("'").toString());
					}

					Path = Province.Polygon;
				}
				else if (PathType.equals("land"))
				{
					Path = Map.LandPolygons;
				}
				else if (PathType.equals("sea"))
				{
					Path = Map.SeaPolygons;
				}
				else if (PathType.equals("neutral"))
				{
					Path = Map.NeutralPolygons;
				}
				else if (PathType.equals("normal"))
				{
					Path = Map.NormalPaths;
				}
				else
				{
					// Any type other than land, sea, neutral and normal, including an unknown one,
					// goes to ThickPaths.
					Path = Map.ThickPaths;
				}

				// moveTo starts a new subpath, so several PATHs can share one GeneralPath.
				Path.moveTo(Float.parseFloat(attributes.getValue("X")), Float.parseFloat(attributes.getValue("Y")));
			}
			else if (qName.equals("LINETO"))
			{
				Path.lineTo(Float.parseFloat(attributes.getValue("X")), Float.parseFloat(attributes.getValue("Y")));
			}
		}
		catch (RuntimeException e)
		{
			throw new SAXException(e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		try
		{
			if (qName.equals("PROVINCE"))
			{
				// Find a position
				if (Province.Sea)
				{
					// A sea province takes the position of its first subprovince, a land province
					// that of its LAND subprovince.
					Province.Position = ((SubProvince)Province.SubProvinces.first()).Position;
				}
				else
				{
					Province.Position = Province.getSubProvince(Coast.LAND).Position;
				}

				// A province with real coasts needs at least three subprovinces
				if (RealCoast && Province.SubProvinces.size() < 3)
				{
					throw new IllegalArgumentException("Illegal coast combination");
				}

				// Clearing the province makes later PATHs go to the map-wide paths.
				Province = null;
			}
			else if (qName.equals("PATH"))
			{
				// Close automatically path of land, sea and neutral
				if (PathType.equals("land") || PathType.equals("sea") || PathType.equals("neutral"))
				{
					// Area paths are closed; normal and thick paths stay open lines.
					Path.closePath();
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new SAXException(e);
		}
	}

	public void endDocument() throws SAXException
	{
		try
		{
			// Moves
			for (Iterator it = Moves.iterator(); it.hasNext(); )
			{
				Object[] entry = (Object[])it.next();

				SubProvince from = (SubProvince)entry[0];
				Province toProvince = Map.getProvince((String)entry[1]);
				Province province = from.getProvince();

				// There can be two kind of special provinces: railway provinces and gateways
				SubProvince to;
				Collection moves;
				// All moves from a gateway collect in one province-level list: the first is the
				// gatekeeper's LAND subprovince, the next two are the sides, taking the SEA
				// subprovince of a sea province and the LAND one otherwise.
				if (province.isGateway())
				{
					moves = province.SpecialSubProvinces;
					if (moves.size() == 0)
					{
						// The first move of a gateway names the gatekeeper
						if (toProvince.isSea() || toProvince.coastalConvoy())
						{
							throw new IllegalArgumentException("The gatekeeper must be a land province");
						}
						to = toProvince.getSubProvince(Coast.LAND);
					}
					else
					{
						// A fourth move is rejected here; too few moves are caught in the second
						// pass.
						if (moves.size() >= 3)
						{
							throw new IllegalArgumentException(new StringBuffer().append("The gateway ").append(from).append(" must have exactly a gatekeeper and two sides as moves").toString());
						}
						else
						{
							if (toProvince.isSea())
							{
								to = toProvince.getSubProvince(Coast.SEA);
							}
							else
							{
								to = toProvince.getSubProvince(Coast.LAND);
							}
						}
					}
				}
				else if (province.isRailway())
				{
					// Moves from any subprovince of a railway collect in the single province-level
					// list, using the recorded coast.
					to = toProvince.getSubProvince(((Integer)entry[2]).intValue());
					moves = province.SpecialSubProvinces;
				}
				else
				{
					to = toProvince.getSubProvince(((Integer)entry[2]).intValue());
					moves = from.Moves;
				}

				// The same target may appear only once in the chosen list.
				if (moves.contains(to))
				{
					throw new IllegalArgumentException(new StringBuffer().append("Move from ").append(from).append(" to ").append(to).append(" not unique").toString());
				}
				moves.add(to);

				// The target province records each railway or gateway that moves to it.
				if (province.isRailway() || province.isGateway())
				{
					if (toProvince.SpecialProvinces == null)
					{
						toProvince.SpecialProvinces = new ArrayList();
					}
					toProvince.SpecialProvinces.add(province);
				}
			}

			// Bounds
			Map.Bounds = null;

			// Runs only after every move has been added, so the lists are complete before being
			// frozen and counted.
			for (Iterator it = Map.Provinces.iterator(); it.hasNext(); )
			{
				Province province = (Province)it.next();

				// Special sub provinces
				if (province.SpecialSubProvinces != null)
				{
					province.SpecialSubProvinces = Collections.unmodifiableList(province.SpecialSubProvinces);

					if (province.isGateway())
					{
						// Exactly three moves: the gatekeeper and two sides.
						if (province.SpecialSubProvinces.size() != 3)
						{
							throw new IllegalArgumentException(new StringBuffer().append("The gateway ").append(province).append(" must have exactly a gatekeeper and two sides as moves").toString());
						}
					}
				}

				// Special provinces
				if (province.SpecialProvinces != null)
				{
					province.SpecialProvinces = Collections.unmodifiableList(province.SpecialProvinces);
				}

				// Bounds is the union of every province polygon and, below, of the map-wide paths;
				// with no PROVINCE elements it stays null and the union below throws, ending the
				// parse.
				if (Map.Bounds == null)
				{
					Map.Bounds = province.Polygon.getBounds2D();
				}
				else
				{
					Map.Bounds = Map.Bounds.createUnion(province.Polygon.getBounds2D());
				}
			}

			Map.Bounds = Map.Bounds.createUnion(Map.SeaPolygons.getBounds2D());
			Map.Bounds = Map.Bounds.createUnion(Map.LandPolygons.getBounds2D());
			Map.Bounds = Map.Bounds.createUnion(Map.NeutralPolygons.getBounds2D());
			Map.Bounds = Map.Bounds.createUnion(Map.NormalPaths.getBounds2D());
			Map.Bounds = Map.Bounds.createUnion(Map.ThickPaths.getBounds2D());

			// The name lookup map is frozen once parsing is complete; the cast requires it to be a
			// SortedMap.
			Map.ProvinceNames = Collections.unmodifiableSortedMap((SortedMap)Map.ProvinceNames);
		}
		catch (RuntimeException e)
		{
			throw new SAXException(e);
		}
	}

	/**
	 * Recoverable errors are rethrown, so they stop the parse as well.
	 */
	public void error(SAXParseException e) throws SAXParseException
	{
		throw e;
	}

	/**
	 * Warnings also stop the parse.
	 */
	public void warning(SAXParseException e) throws SAXParseException
	{
		throw e;
	}
}
