/*
 * Tests the Standard map resource from start to finish. One shared MapData is read once, before
 * any test, through a GameGroup pointed at the "maps" resource path, and each test then works on
 * that instance. The tests check counts, that every move has a reverse, specific coast
 * adjacencies, alternate province names, a write-then-read round trip through a temp directory,
 * and painting of the starting position. The count helper sums either start units or start centers
 * over all countries.
 */
package de.albetia.diplomacy.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.albetia.diplomacy.game.GameGroup;
import de.albetia.diplomacy.game.Unit;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Standard map in src/main/resources/maps, loaded like GameGroup.createMap loads it.
 */
public class StandardMapTest
{
	/**
	 * Shared by all tests. Because a variable name takes precedence over a type name, Map.paint
	 * below refers to this field, while the declaration Map centers still means java.util.Map.
	 */
	private static MapData Map;

	/**
	 * Runs once before any test, so the XML is parsed a single time and every test depends on it
	 * loading.
	 */
	@BeforeClass
	public static void load() throws Exception
	{
		GameGroup group = new GameGroup();
		group.setMapPath("maps");
		Map = MapData.read(group.getMapURL("Standard"));
	}

	/**
	 * With units true this sums each country's start units, otherwise their start centers; on
	 * Standard both totals are 22.
	 */
	private static int count(MapData map, boolean units)
	{
		int n = 0;
		for (Iterator i = map.getCountries().iterator(); i.hasNext(); )
		{
			Country c = (Country) i.next();
			n += units ? c.getStartUnits().size() : c.getStartCenters().size();
		}
		return n;
	}

	@Test
	public void loadsWithCounts()
	{
		assertEquals("Standard", Map.getName());
		assertEquals("S1901M", Map.getStartPhase().toShortString());
		assertEquals(7, Map.getCountries().size());
		assertEquals(75, Map.getProvinces().size());
		assertEquals(34, Map.getCenters().size());
		// 22 of the 34 centers are start centers, which leaves 12 owned by no country at the
		// start.
		assertEquals(22, count(Map, false));
		assertEquals(22, count(Map, true));
		// Start units are sub-provinces, so Russia's fleet is recorded on St Petersburg's south
		// coast.
		assertTrue(Map.getCountry("R").getStartUnits().contains(Map.getSubProvince("StP", "sc")));
		assertEquals("Austrian", Map.getCountry("A").getOwnerName());
	}

	@Test
	public void everyMoveHasItsWayBack()
	{
		int moves = 0;
		for (Iterator i = Map.getProvinces().iterator(); i.hasNext(); )
		{
			for (Iterator j = ((Province) i.next()).getSubProvinces().iterator(); j.hasNext(); )
			{
				SubProvince from = (SubProvince) j.next();
				// moves is incremented in the for-update, so each directed move is counted once,
				// after its reverse is checked.
				for (Iterator k = from.getMoves().iterator(); k.hasNext(); moves++)
				{
					SubProvince to = (SubProvince) k.next();
					assertTrue(to + " -> " + from, to.canMoveTo(from));
				}
			}
		}
		// 504 directed moves, each with its reverse, make 252 two-way adjacencies.
		assertEquals(504, moves);
	}

	@Test
	public void adjacenciesAndCoasts()
	{
		assertTrue(Map.getSubProvince("Spa", "sc").canMoveTo(Map.getSubProvince("Wes", "xc")));
		assertTrue(Map.getSubProvince("Wes", "xc").canMoveTo(Map.getSubProvince("Spa", "sc")));
		// Spain's north coast does not reach the Western Mediterranean while its south coast does,
		// so the chosen coast decides adjacency.
		assertFalse(Map.getSubProvince("Spa", "nc").canMoveTo(Map.getSubProvince("Wes", "xc")));
		assertTrue(Map.getSubProvince("StP", "nc").canMoveTo(Map.getSubProvince("Bar", "xc")));
		assertTrue(Map.getSubProvince("Con", "xc").canMoveTo(Map.getSubProvince("Bul", "ec")));
		assertTrue(Map.getSubProvince("Par", "mv").canMoveTo(Map.getSubProvince("Bur", "mv")));
		assertFalse(Map.getSubProvince("Par", "mv").canSupport(Map.getProvince("Eng")));
		assertFalse(Map.getProvince("Par").hasSubProvince(Coast.SEA));
		assertTrue(Map.getSubProvince("Ion", "xc").canConvoy());
	}

	@Test
	public void judgeNamesResolve()
	{
		// The pairs are alias then canonical name; together they show lookup tolerating case,
		// abbreviations, a trailing dot and a doubled space.
		String[] names = { "lvp", "Liverpool", "lpl", "Liverpool", "stp", "St Petersburg", "st. petersburg", "St Petersburg",
			"gob", "GULF OF  BOTHNIA", "mao", "Mid-Atlantic Ocean", "nwg", "Norwegian Sea", "eng", "English Channel",
			"lyo", "Gulf of Lyon", "hel", "Helgoland Bight", "tys", "Tyrrhenian Sea", "nth", "North Sea" };
		for (int i = 0; i < names.length; i += 2)
		{
			// assertSame requires the identical Province object, and the alias doubles as the
			// failure message.
			assertSame(names[i], Map.getProvince(names[i]), Map.getProvince(names[i + 1]));
		}
		assertEquals("Stp", Map.getProvince("St Petersburg").getAbbreviation());
	}

	@Test
	public void writeReadsBack() throws Exception
	{
		File dir = Files.createTempDirectory("map").toFile();
		// Map.dtd is placed beside the written Standard.xml so that it is available when the copy
		// is parsed.
		InputStream dtd = getClass().getResourceAsStream("/maps/Map.dtd");
		Files.copy(dtd, new File(dir, "Map.dtd").toPath(), StandardCopyOption.REPLACE_EXISTING);
		dtd.close();
		File file = new File(dir, "Standard.xml");
		OutputStream os = new FileOutputStream(file);
		Map.write(os);
		os.close();
		MapData copy = MapData.read(file);
		assertEquals(75, copy.getProvinces().size());
		assertEquals(22, count(copy, true));
		// The copy is looked up by abbreviation and the original by full name, so this checks both
		// names and sub-provinces after the round trip.
		assertEquals(Map.getProvince("Gulf of Bothnia").getSubProvinces(), copy.getProvince("bot").getSubProvinces());
		assertTrue(copy.getSubProvince("Bul", "sc").canMoveTo(copy.getSubProvince("Aeg", "xc")));
	}

	@Test
	public void startingPositionPaints()
	{
		List units = new ArrayList();
		Map centers = new HashMap();
		for (Iterator i = Map.getCountries().iterator(); i.hasNext(); )
		{
			Country c = (Country) i.next();
			for (Iterator j = c.getStartUnits().iterator(); j.hasNext(); )
			{
				units.add(new Unit(c, (SubProvince) j.next()));
			}
			for (Iterator j = c.getStartCenters().iterator(); j.hasNext(); )
			{
				centers.put(j.next(), c);
			}
		}
		BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		// The check below counts only exact-colour pixels, so the other painted details don't
		// affect it.
		Map.paint(image.getGraphics(), new Rectangle2D.Double(0, 0, 640, 480), centers, units, null, null, false, false, true, 0x80, 0, true, true);
		int russian = Map.getCountry("R").getColor().getRGB();
		int sea = MapData.COLOR_SEA.getRGB();
		int russianPixels = 0, seaPixels = 0;
		for (int x = 0; x < 640; x++)
		{
			for (int y = 0; y < 480; y++)
			{
				russianPixels += image.getRGB(x, y) == russian ? 1 : 0;
				seaPixels += image.getRGB(x, y) == sea ? 1 : 0;
			}
		}
		// The sea must cover more than a fifth of the image: 640 * 480 / 5 = 61,440 pixels.
		assertTrue(russianPixels > 100);
		assertTrue(seaPixels > 640 * 480 / 5);
	}
}
