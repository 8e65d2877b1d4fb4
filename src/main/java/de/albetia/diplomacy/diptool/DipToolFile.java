/*
 * A serializable holder for the account and group maps, a format version and an auto-save flag.
 * The no-argument constructor creates empty read-only maps that order keys case-insensitively and
 * marks the data as the current version. updateVersion runs each migration step whose threshold
 * the stored version does not exceed, then stamps the current version.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Game;
import de.albetia.diplomacy.map.MapData;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class represents the current dtf or preferences file.
 */
class DipToolFile implements Serializable {
	
	public DipToolFile() {
		this(
			Collections.unmodifiableSortedMap(new TreeMap(String.CASE_INSENSITIVE_ORDER)),
			Collections.unmodifiableSortedMap(new TreeMap(String.CASE_INSENSITIVE_ORDER)),
			VERSION_CURRENT);
	}
	
	public DipToolFile(
		SortedMap accounts,
		SortedMap groups,
		int version) {
		Accounts = accounts;
		Groups = groups;
		Version = version;
	}
	
	SortedMap Groups;
	SortedMap Accounts;
	int Version;
	boolean AutoSave;
	
	
	static final int VERSION_100 = 100;
	static final int VERSION_200 = 200;
	static final int VERSION_250 = 250;
	static final int VERSION_260 = 260;
	static final int VERSION_270 = 270;
	static final int VERSION_CURRENT = VERSION_270;
	
	public void updateVersion() {
		// Data at version 100 or older gets its accounts reset to empty, its groups wrapped
		// read-only, and each used map's colors refreshed from the map read through a group that
		// uses it.
		if (Version <= VERSION_100) {
			Accounts = Collections.unmodifiableSortedMap(new TreeMap(String.CASE_INSENSITIVE_ORDER));
			Groups = Collections.unmodifiableSortedMap(Groups);
			{
				// Keyed by map, so each distinct map has its colors updated once even when many
				// games share it, and read through the group of a game that uses it.
				Map allMapData = new HashMap();
				DipGameGroup group = null;
				for (Iterator i = Groups.values().iterator(); i.hasNext(); ) {
					group = (DipGameGroup)i.next();
					for (Iterator g =
						group.getGames().iterator();
						g.hasNext();
						) {
						Game game = (Game)g.next();
						allMapData.put(game.getMap(), group);
					}
				}
				for (Iterator i = allMapData.entrySet().iterator(); i.hasNext(); ) {
					Map.Entry entry = (Map.Entry)i.next();
					MapData mapData = (MapData)entry.getKey();
					group = (DipGameGroup)entry.getValue();
					try {
						mapData.updateColors(MapData.read(group.getMapURL(mapData.getName())));
					}
					catch (Exception e) {
						// The failure is caught, so with assertions disabled the remaining maps
						// are still updated.
						assert (false): "Cannot read map to update colors";
					}
				}
			}
		}
		// The steps are not exclusive: version 100 data runs both this step and the one above.
		if (Version <= VERSION_200) {
			DipGameGroup.updateTSR();
		}
		Version = VERSION_CURRENT;
	}
	
	private static final long serialVersionUID = 7684459426076975175L;
	
}
