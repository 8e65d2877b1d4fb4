package de.albetia.diplomacy.game;

/**
 * Creates games on request.
 */
public interface GameHandler {

  /**
   * Checks if the specified game exists and creates and return it.
   * @param gameName the specified game name
   * @param master the specified master
   * @param mapName the map name
   * @return The specified game (or a new one if it doesnt exist).
   */
  public Game createGame(String gameName, String master, String mapName) throws Exception;

}
