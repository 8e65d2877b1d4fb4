package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.MapData;
import de.albetia.helper.CollectionHelper;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.TreeMap;

/**
 * A group of games that shares the same set of maps.
 */
public class GameGroup implements GameHandler, java.io.Serializable {

  // Fields
      private static final long serialVersionUID = 2767379260142908832L;
  /**
   * Keys are game name and master joined by one space and compared ignoring case; both parts must
   * be free of spaces so a key has one reading.
   */
  private TreeMap Games; // TreeMap<String "name judge", Game>
  /**
   * Not serialized and rebuilt in readObject. Soft references let the VM drop unused maps;
   * createMap rereads them on demand.
   */
  private transient TreeMap Maps; // TreeMap<String name, SoftReference<MapData> xmldata> (transient!)
  private String MapPath;

  /**
   * Creates a new group of games.
   */
  public GameGroup() {
    Games = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    Maps = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    MapPath = ".";
  }

  /**
   * Creates a new <code>Game</code> of this type.
   * @param gameName the game name
   * @param master the master
   * @param map the game's map
   */
  protected Game internCreateGame(String gameName, String master, MapData map) {
    return new Game(gameName, master, map);
  }

  /**
   * Returns the specified map, reading it if it is not cached.
   */
  protected MapData createMap(String name) throws Exception {

    // Get from map
      Reference r = (Reference)Maps.get(name);
    // A cleared reference yields null, which is handled the same as a map never read.
    MapData map = r != null ? (MapData)r.get() : null;

    // Read new map
      if(map == null) {
      map = MapData.read(getMapURL(name));
      Maps.put(name, new SoftReference(map));
    }

    // Return map
      return map;
  }

  /**
   * Returns an absolute URL to the specified map.
   * @param name the map name
   * @throws IOException if the URL is not found.
   * @see #setMapPath
   */
  public String getMapURL(String name) throws IOException {
    // The leading "/" makes getResource resolve from the class path root rather than this package.
    // Example: MapPath "." and name "Standard" give "/./Standard.xml".
    String path = "/" + MapPath + "/" + name + ".xml";
    java.net.URL url = getClass().getResource(path);
    if(url == null)
        throw new IOException("Cannot find the xml file for the map " + name);
    return url.toString();
  }

  /**
   * Returns the location (relative to the class path root) of the maps.
   */
  public final String getMapPath() {
    return MapPath;
  }

  /**
   * Sets the location (relative to the class path root) of the maps.
   * @param mapPath the new relative location
   */
  public final void setMapPath(String mapPath) {
    if(mapPath == null)
        throw new NullPointerException();
    MapPath = mapPath;
  }

  /**
   * Returns all currently available games.
   */
  public Collection getGames() {
    return Collections.unmodifiableCollection(Games.values());
  }

  /**
   * Checks if the specified game exists and returns it.
   * @param gameName the specified game name
   * @param master the specified master
   * @return The specified game (or null if it doesnt exist).
   */
  public Game getGame(String gameName, String master) {
    return (Game)Games.get(gameName + ' ' + master);
  }

  /**
   * Returns the index of the specified game.
   * @param gameName the specified game name
   * @param master the specified master
   */
  public int getGameIndex(String gameName, String master) {
    // The index follows the case-insensitive order of the keys.
    return CollectionHelper.getIndex(Games, gameName + ' ' + master);
  }

  /**
   * Creates a new game if the name is not in use already.
   * @param gameName the new game name (no spaces)
   * @param master the master (no spaces)
   * @param mapName the map name (if <code>null</code>, the "Standard" map is used)
   * @return Returns the new (or existing) game.
   */
  public Game createGame(String gameName, String master, String mapName) throws Exception {

    // Search game, return if found
            Game game = getGame(gameName, master);
    // An existing game is returned before the names are checked, and mapName is then ignored.
    if(game != null)
        return game;

    // Check validity
            if(gameName.indexOf(' ') != -1 || master.indexOf(' ') != -1)
        throw new IllegalArgumentException();

    // Create new game
            MapData data;
    if (mapName == null) {
        data = createMap("Standard");
    } else {
        data = createMap(mapName);
    }
    game = internCreateGame(gameName, master, data);
    Games.put(gameName + ' ' + master, game);
    return game;
  }

  /**
   * Processes all games.
   */
  public void processGames() {
    for(Game g : (Collection<Game>) Games.values()) {
      g.processTurns();
    }
  }

  /**
   * Removes a game.
   * @param gameName the game name
   * @param master the master
   */
  public void removeGame(String gameName, String master) {
    if(Games.remove(gameName + ' ' + master) == null)
        throw new NoSuchElementException();
  }

  /**
   * Renames a game.
   * @param oldGameName the old game name
   * @param oldMaster the old master
   * @param newGameName the new game name (no spaces)
   * @param newMaster the new master (no spaces)
   */
  public void renameGame(String oldGameName, String oldMaster, String newGameName, String newMaster) {
    if(newGameName.indexOf(' ') != -1 || newMaster.indexOf(' ') != -1)
        throw new IllegalArgumentException();
    // Checked before removing, so a clash leaves the group unchanged.
    if(Games.containsKey(newGameName + ' ' + newMaster))
        throw new IllegalArgumentException();
    Game game = (Game)Games.remove(oldGameName + ' ' + oldMaster);
    if(game == null)
        throw new NoSuchElementException();
    // The name is stored in lower case while the key keeps the given case; lookups ignore case
    // either way.
    game.Name = newGameName.toLowerCase();
    game.Judge = newMaster;
    Games.put(newGameName + ' ' + newMaster, game);
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    in.defaultReadObject();

    // Construct Maps
            Maps = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    // Refills the cache from the deserialized games. Where several games use the same map name,
    // the last one put is kept.
    for(Game game : (Collection<Game>) getGames()) {
      MapData m = game.getMap();
      Maps.put(m.getName(), new SoftReference(m));
    }
  }

}
