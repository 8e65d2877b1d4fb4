/*
 * Checks recorded Diplomacy games for consistency, either a single game, a group of games, or a
 * map of named game groups, and shows every problem found in one message dialog. The constructor
 * asks whether summary information must be present, stores the answer in Summary, and passes the
 * input to testRoot, testGameGroup or testGame. Each level extends a path-like prefix that starts
 * every message. testGame first checks game-level data (persons, parameters, comment, victors,
 * last phase), then walks the turns in order. It checks the first turn with testStartPosition and
 * re-adjudicates each complete turn with testTurn, which compares order results, units, retreats,
 * centers and builds with the recorded following turn; addUnitError formats unit differences.
 */
package de.albetia.diplomacy.addins;

import de.albetia.diplomacy.diptool.DipGame;
import de.albetia.diplomacy.diptool.DipGameGroup;
import de.albetia.diplomacy.diptool.Preferences;
import de.albetia.diplomacy.game.DecisionAdjudicator;
import de.albetia.diplomacy.game.Game;
import de.albetia.diplomacy.game.GameGroup;
import de.albetia.diplomacy.game.Order;
import de.albetia.diplomacy.game.PersonInfo;
import de.albetia.diplomacy.game.Turn;
import de.albetia.diplomacy.game.Unit;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.SwingHelper;
import de.albetia.util.IntegerMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Add-In to test games, game groups or game directories for correctness.
 */
public class TestAddIn {
  /**
   * Set once in the constructor before any test runs and read only by testGame. When true, missing
   * person information, parameters, comment, victors and last-phase information are also reported
   * as errors.
   */
  private boolean Summary;


  /**
   * Creates the Add-In and runs the test.
   *
   * @param parent The parent frame.
   * @param prefs  The Preferences object for this Add-In.
   * @param game   The game, game group or map of game groups to test.
   */
  public TestAddIn(JFrame parent, Preferences prefs, Object game) {
    // The answer must be known before testing starts because testGame reads Summary; any answer
    // other than YES_OPTION, including closing the dialog, switches the summary checks off.
    if (JOptionPane.showConfirmDialog(parent,
        "Has the summary information to be available?", "DipTool Test Add-In",
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) ==
        JOptionPane.YES_OPTION) {
      Summary = true;
    } else {
      Summary = false;
    }

    // Collects the error strings from all test methods in the order they are found; each string
    // already carries its path and turn prefix.
    List errors = new LinkedList();

    // Dispatches on the runtime type: a DipGame is tested as a Game, a DipGameGroup as a
    // GameGroup, and a Map as named roots. The top level starts with an empty prefix, which
    // testGame shows as "Game"; any other type throws, so no result dialog appears.
    if (game instanceof DipGame) {
      testGame((Game)game, "", errors);
    } else if (game instanceof DipGameGroup) {
      testGameGroup((GameGroup)game, "", errors);
    } else if (game instanceof Map) {
      testRoot((Map)game, "", errors);
    } else {
      throw new IllegalArgumentException("Type must not be 'Turn'");
    }


    if (!errors.isEmpty()) {
      StringBuffer buffer = new StringBuffer();

      // Joins the messages with newlines between them, so there is no trailing newline after the
      // last one.
      for (Iterator iter = errors.iterator(); iter.hasNext();) {
        buffer.append((String)iter.next());

        if (iter.hasNext()) {
          buffer.append("\n");
        }
      }

      SwingHelper.showMessageDialog(parent,
          "The following errors were found:", buffer.toString(),
          "DipTool Test Add-In", JOptionPane.INFORMATION_MESSAGE);
    } else {
      SwingHelper.showMessageDialog(parent, "No errors were found.", null,
          "DipTool Test Add-In", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Tests the roots of a game directory tree.
   *
   * @param roots  The roots to test.
   * @param prefix The prefix for all errors found.
   * @param errors All errors found will be saved here.
   */
  private void testRoot(Map roots, String prefix, List errors) {
    // Each key is cast to String and each value to GameGroup; the key plus "/" is appended to the
    // prefix, so a root named "Spring" gives messages starting with "Spring/".
    for (Iterator iter = roots.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry)iter.next();
      testGameGroup((GameGroup)entry.getValue(),
          (new StringBuffer(prefix)).append((String)entry.getKey()).append("/").toString(),
          errors);
    }
  }

  /**
   * Tests a GameGroup.
   *
   * @param group  The GameGroup to test.
   * @param prefix The prefix for all errors found.
   * @param errors All errors found will be saved here.
   */
  private void testGameGroup(GameGroup group, String prefix, List errors) {
    // The game's toString plus "/" extends the prefix, e.g. "Spring/" and game "g1" give
    // "Spring/g1/", which testGame trims to the title "Spring/g1".
    for (Iterator iter = group.getGames().iterator(); iter.hasNext();) {
      Game game = (Game)iter.next();
      testGame(game,
          (new StringBuffer(prefix)).append(game.toString()).append("/").toString(),
          errors);
    }
  }

  /**
   * Tests a Game.
   *
   * @param game   The Game to test.
   * @param prefix The prefix for all errors found.
   * @param errors All errors found will be saved here.
   */
  private void testGame(Game game, String prefix, List errors) {
    // Game-level checks come first and use the title; the turn loop at the end uses the prefix
    // followed by the turn's toString, so turn messages read like "Spring/g1/<turn>: ...".
    MapData map = game.getMap();
    Collection turns = game.getTurns();
    String title;
    int victory;
    boolean victoryWarning;
    Turn lastTurn;

    // Strips the trailing slash added by the caller; an empty result, i.e. a game tested on its
    // own, becomes the title "Game".
    if (prefix.endsWith("/")) {
      title = prefix.substring(0, prefix.length() - 1);
    } else {
      title = prefix;
    }

    if (title.length() == 0) {
      title = "Game";
    }

    // "Winning Centers" takes precedence over "Victory". If the chosen parameter is missing or not
    // a number, parseInt throws a RuntimeException and the count falls back to a simple majority
    // of the map's centers, e.g. 34 centers give 34 / 2 + 1 = 18. victoryWarning then marks
    // messages with "default needed".
    try {
      if (game.getParameter("Winning Centers") != null) {
        victory = Integer.parseInt(game.getParameter("Winning Centers"));
      } else {
        victory = Integer.parseInt(game.getParameter("Victory"));
      }

      victoryWarning = false;
    } catch (RuntimeException e) {
      victory = map.getCenters().size() / 2 + 1;
      victoryWarning = true;
    }

    if (turns.isEmpty()) {
      lastTurn = null;
    } else {
      // lastTurn is the final element in the iteration order of getTurns and stays null for a game
      // without turns; later checks rely on that order.
      lastTurn = (Turn)CollectionHelper.getLast(turns);
    }

    if (Summary) {
      // Starts from every country plus the master and removes each person whose information begins
      // at the map's start phase, so what remains are persons without information from the start.
      Set summaryPersons = new TreeSet(map.getCountries());
      summaryPersons.add(Person.MASTER);

      for (Iterator iter = game.getPersonInfo().iterator(); iter.hasNext();) {
        PersonInfo info = (PersonInfo)iter.next();

        if (info.getFirstPhase().equals(map.getStartPhase())) {
          summaryPersons.remove(info.getPerson());
        }
      }

      if (!summaryPersons.isEmpty()) {
        // If nothing was removed, e.g. 7 countries leave 8 persons, everything is missing; if only
        // the master was removed, all players are missing; otherwise the remaining persons are
        // listed by name.
        if (summaryPersons.size() == map.getCountries().size() + 1) {
          errors.add((new StringBuffer(title)).append(": The information about all persons is missing").toString());
        } else if ((summaryPersons.size() == map.getCountries().size()) &&
              !summaryPersons.contains(Person.MASTER)) {
          errors.add((new StringBuffer(title)).append(": The information about all players is missing").toString());
        } else {
          errors.add((new StringBuffer(title)).append(": The information about ").append(Person.toString(
                  summaryPersons, 0)).append(" is missing").toString());
        }
      }
    }

    if (Summary && (game.getParameters() == null)) {
      errors.add((new StringBuffer(title)).append(": The parameters are missing").toString());
    }

    if (Summary && (game.getComment() == null)) {
      errors.add((new StringBuffer(title)).append(": The comment is missing").toString());
    }

    // A null set means no result (solo victor or draw participants) is recorded, which is only an
    // error in summary mode.
    Set victors = game.getVictors();

    if (victors != null) {
      // A game counts as DIAS if it has the DIAS flag, or if both Victory and Timing parameters
      // exist and NO_DIAS is not set. Under DIAS a draw must include every surviving country.
      boolean isDIAS = game.hasParameterFlag("Flags", "DIAS") ||
          ((game.getParameter("Victory") != null) &&
              (game.getParameter("Timing") != null) &&
              !game.hasParameterFlag("Flags", "NO_DIAS"));

      if (turns.isEmpty()) {
        // Without turns only one case can be checked: a DIAS game with no last phase has
        // eliminated nobody, so the draw must equal the full set of countries.
        if (isDIAS && (game.getLastPhase() == null)) {
          if (!victors.equals(map.getCountries())) {
            errors.add((new StringBuffer(title)).append(": Draw doesn't include all survivors").toString());
          }
        }
      } else {
        if (lastTurn.areCentersKnown()) {
          // The values of the center map are the owning countries, so this set holds each country
          // owning at least one center at the end, i.e. the survivors.
          Set centers = new TreeSet(lastTurn.getCenters().values());

          if (isDIAS) {
            if (victors.size() == 1) {
              // A conceded solo needs strictly more centers than any other country. leaders counts
              // countries with at least the victor's count, which includes the victor. For example
              // A=12 and B=12 give leaders = 2 and an error, while A=12 and B=9 give 1.
              if (game.wasConceded()) {
                IntegerMap centerCounts = new IntegerMap();
                // only one victor
                int victorCenters;
                int leaders = 0;

                for (Iterator iter = lastTurn.getCenters().values().iterator();
                    iter.hasNext();) {
                  centerCounts.increment(iter.next());
                }

                victorCenters = centerCounts.get(
                    CollectionHelper.getFirst(victors));

                for (Iterator iter = centerCounts.iterator(); iter.hasNext();) {
                  Object key = iter.next();

                  if (centerCounts.get(key) >= victorCenters) {
                    ++leaders;
                  }
                }

                if (leaders != 1) {
                  errors.add((new StringBuffer(title)).append(": The victor has not enough centers for a concession").toString());
                }
              } else {
                // only one victor
                int victorCenters = lastTurn.getCenters((Country)CollectionHelper.getFirst(
                    victors)).size();

                if (victorCenters < victory) {
                  if (victoryWarning) {
                    errors.add((new StringBuffer(title)).append(": The victor has not enough centers (default needed: ").append(
                        victory).append(")").toString());
                  } else {
                    errors.add((new StringBuffer(title)).append(": The victor has not enough centers (needed: ").append(
                        victory).append(")").toString());
                  }
                }
              }
            } else {
              // draw
              if (!victors.containsAll(centers)) {
                errors.add((new StringBuffer(title)).append(": The draw doesn't include all survivors").toString());
              } else if (!centers.containsAll(victors)) {
                errors.add((new StringBuffer(title)).append(": The draw contains an already eliminated player").toString());
              }
            }
          } else {
            // Without DIAS a draw may leave out survivors, but it still must not include a country
            // that no longer owns centers.
            if (!centers.containsAll(victors)) {
              errors.add((new StringBuffer(title)).append(": The draw contains an already eliminated player").toString());
            }
          }
        }
      }
    } else if (Summary) {
      errors.add((new StringBuffer(title)).append(": The victor resp. the draw participants are missing").toString());
    }

    // The last recorded turn is expected to be the position after the last adjudicated phase, so
    // the phase of the turn before it must equal the game's last phase. If it is earlier, an
    // adjudication is missing; if it is later, an extra turn exists; if they are equal, recorded
    // orders on lastTurn lie beyond the end of the game.
    if (game.getLastPhase() != null) {
      if (!turns.isEmpty()) {
        Turn previousTurn = game.getTurn(lastTurn.getNumber() - 1);

        // Without a preceding turn, a lastTurn numbered 1 means only the start position exists, so
        // the last adjudication is missing. A larger number means a gap, which the turn loop
        // reports as a missing turn.
        if (previousTurn == null) {
          if (lastTurn.getNumber() == 1) {
            errors.add((new StringBuffer(title)).append(": The adjudication of the last turn (").append(
                game.getLastPhase()).append(") is missing").toString());
          }
        } else {
          int diff = previousTurn.getPhase().compareTo(game.getLastPhase());

          if (diff < 0) {
            errors.add((new StringBuffer(title)).append(": The adjudication of the last turn (").append(
                game.getLastPhase()).append(") is missing").toString());
          } else if (diff > 0) {
            errors.add((new StringBuffer(title)).append(": A turn after the last turn (").append(
                game.getLastPhase()).append(") appeared").toString());
          } else {
            if (lastTurn.areOrdersKnown()) {
              errors.add((new StringBuffer(title)).append(": Orders after the last turn (").append(
                  game.getLastPhase()).append(") appeared").toString());
            }
          }
        }
      } else {
        // The game has a last phase but no turns at all, so the adjudication leading to it is
        // necessarily absent.
        errors.add((new StringBuffer(title)).append(": The adjudication of the last turn (").append(
            game.getLastPhase()).append(") is missing").toString());
      }
    } else if (Summary) {
      errors.add((new StringBuffer(title)).append(": The information about the last turn is missing").toString());
    }

    /**
     * Test every single turn in the order of game.getTurns().
     */
    {
      // homeCenters stays null unless the map takes home centers from a phase; once found it is
      // passed to every later testTurn call.
      Map homeCenters = null;
      Turn previous = null;
      Iterator iter = turns.iterator();
      Turn turn;
      Turn next;

      // Iterates one element ahead: next is read before turn is processed, so testTurn can compare
      // with the successor and getMissingInformation knows whether turn is the last one.
      if (iter.hasNext()) {
        turn = (Turn)iter.next();
      } else {
        turn = null;
      }

      while (turn != null) {
        if (iter.hasNext()) {
          next = (Turn)iter.next();
        } else {
          next = null;
        }

        // home centers are taken from the centers of the home centers phase
        if (map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE) {
          int diff = turn.getPhase().compareTo(map.getHomeCentersPhase());

          // Home centers come from the turn whose phase equals the home-centers phase. If that
          // phase was not recorded, they come from the first later turn, provided the previous
          // turn lies before that phase and is numbered directly before it.
          if ((diff == 0) ||
                ((diff > 0) && (previous != null) &&
                  (previous.getPhase().compareTo(map.getHomeCentersPhase()) < 0) &&
                  (previous.getNumber() == turn.getNumber() - 1))) {
            homeCenters = turn.getCenters();
          }
        }

        // Turn numbers must start at 1 and rise by exactly one; each gap produces a single message
        // on the turn after it.
        if (((previous == null) && (turn.getNumber() != 1)) ||
              ((previous != null) && (turn.getNumber() != previous.getNumber() + 1))) {
          errors.add((new StringBuffer(prefix)).append(turn.toString()).append(
              ": A turn is missing before this turn").toString());
        }

        if (turn.areCentersKnown() && turn.getPhase().isAdjustment() &&
              (turn != lastTurn)) {
          // In an adjustment phase that is not the final turn, a country with enough centers
          // should already have won. Counts are kept in one-element int arrays so they can be
          // incremented in place; e.g. with victory 18, a country holding 18 centers is reported.
          Map centerCounts = new TreeMap();

          for (Iterator citer = turn.getCenters().values().iterator();
              citer.hasNext();) {
            Country country = (Country)citer.next();
            int[] count = (int[])centerCounts.get(country);

            if (count == null) {
              count = new int[1];
              centerCounts.put(country, count);
            }

            ++count[0];
          }

          for (Iterator citer = centerCounts.entrySet().iterator();
              citer.hasNext();) {
            Map.Entry entry = (Map.Entry)citer.next();

            if (((int[])entry.getValue())[0] >= victory) {
              if (victoryWarning) {
                errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": ").append(
                    entry.getKey()).append(" has enough centers to win (default needed: ").append(
                    victory).append(")").toString());
              } else {
                errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": ").append(
                    entry.getKey()).append(" has enough centers to win (needed: ").append(
                    victory).append(")").toString());
              }
            }
          }
        }

        // Turn number 1 is treated as the start position and compared with the map's start units
        // and centers.
        if (turn.getNumber() == 1) {
          // start turn
          testStartPosition(turn, map,
              (new StringBuffer(prefix)).append(turn.toString()).toString(),
              errors);
        }

        // A complete turn is always re-adjudicated. The successor is passed only if it directly
        // follows and passes isComplete(true); otherwise null is passed and testTurn checks only
        // the order results. Incomplete turns just report what information is missing.
        if (turn.isComplete(false) && (next != null)) {
          if ((turn.getNumber() == (next.getNumber() - 1)) &&
                next.isComplete(true)) {
            testTurn(turn, next, map, homeCenters, prefix, errors);
          } else {
            testTurn(turn, null, map, homeCenters, prefix, errors);
          }
        } else {
          String missing = turn.getMissingInformation(next == null);

          if (missing != null) {
            errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": The information about the ").append(
                missing).append(" is missing").toString());
          }
        }

        previous = turn;
        turn = next;
      }
    }
  }

  /**
   * Tests the start position of a game.
   *
   * @param start  The turn that describes the start position.
   * @param map    The map of the game.
   * @param prefix The prefix for all errors found.
   * @param errors All errors found will be saved here.
   */
  private void testStartPosition(Turn start, MapData map, String prefix,
                                 List errors) {
    // Works on a TreeMap copy so matched units can be removed without touching the turn. A start
    // unit matches only at the identical subprovince with the same country; unmatched expected
    // units are reported as vanished and the units left over as appeared.
    Map startUnits = new TreeMap(start.getUnits());

    for (Iterator citer = map.getCountries().iterator(); citer.hasNext();) {
      Country country = (Country)citer.next();

      for (Iterator uiter = country.getStartUnits().iterator();
          uiter.hasNext();) {
        SubProvince sp = (SubProvince)uiter.next();
        Unit unit = (Unit)startUnits.get(sp.getProvince());

        if ((unit != null) && (unit.getSubProvince() == sp) &&
              (unit.getCountry() == country)) {
          startUnits.remove(sp.getProvince());
        } else {
          addUnitError(country, sp, false, prefix, errors);
        }
      }
    }

    for (Iterator uiter = startUnits.values().iterator(); uiter.hasNext();) {
      Unit unit = (Unit)uiter.next();
      addUnitError(unit.getCountry(), unit.getSubProvince(), true, prefix,
          errors);
    }

    // Same procedure for centers: each start center must belong to its country. A center held by
    // another country is reported as vanished for the expected owner and, since it stays in the
    // copy, as appeared for the actual owner.
    Map centers = new TreeMap(start.getCenters());

    for (Iterator citer = map.getCountries().iterator(); citer.hasNext();) {
      Country country = (Country)citer.next();

      for (Iterator piter = country.getStartCenters().iterator();
          piter.hasNext();) {
        Province province = (Province)piter.next();

        if (centers.get(province) != country) {
          errors.add((new StringBuffer(prefix)).append(": ").append(country.getOwnerName()).append(" center vanished in ").append(
              province).toString());
        } else {
          centers.remove(province);
        }
      }
    }

    for (Iterator iter = centers.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry)iter.next();
      errors.add((new StringBuffer(prefix)).append(": ").append(((Country)entry.getValue()).getOwnerName()).append(" center appeared in ").append(
          entry.getKey()).toString());
    }
  }

  /**
   * Tests a turn.
   *
   * @param turn        The turn to test.
   * @param nextTurn    The next turn or <code>null</code> if none exists.
   * @param map         The map of the game.
   * @param homeCenters The home centers or <code>null</code>.
   * @param prefix      The prefix for all errors found.
   * @param errors      All errors found will be saved here.
   */
  private void testTurn(Turn turn, Turn nextTurn, MapData map, Map homeCenters,
                        String prefix, List errors) {
    // These collections are filled by the adjudicator with the predicted result: units, dislodged
    // units and centers keyed by province, builds by country, and result flags by order.
    // adjudicated receives the orders the adjudicator generated for units without orders.
    Map units = new TreeMap();
    Map dislodged = new TreeMap();
    Map centers = new TreeMap();
    Map builds = new TreeMap();
    SortedMap orderResults = new TreeMap(Order.UNIQUE_ORDER);
    SortedSet adjudicated = new TreeSet();
    List adjudicatorErrors = new ArrayList();

    // Adjudicates the turn with the given option flags and home centers; the returned phase is the
    // phase that follows.
    Phase newPhase = (new DecisionAdjudicator(DecisionAdjudicator.OPTION_NMR_YES | DecisionAdjudicator.OPTION_PROXY_YES | DecisionAdjudicator.OPTION_NOORDER_IGNORE)).adjudicate(
        turn, map, homeCenters, units, dislodged, centers, builds, adjudicated,
        orderResults, adjudicatorErrors);

    // A null phase means adjudication failed; only the adjudicator's messages are reported, and no
    // further comparison is made for this turn.
    if (newPhase == null) {
      // report errors from adjudicator
      for (Iterator iter = adjudicatorErrors.iterator(); iter.hasNext();) {
        errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": ").append(
            iter.next()).toString());
      }
    } else {
      SortedSet turnOrders = new TreeSet();

      // collect the orders with the "no order" flag (RESULT_NOORDER), to compare them with the orders the
      // adjudicator generated for missing orders
      for (Iterator iter = turn.getOrders().iterator(); iter.hasNext();) {
        Order order = (Order)iter.next();

        if ((order.getResult() & Order.RESULT_NOORDER) != 0) {
          turnOrders.add(order);
        }
      }

      SortedSet missing = new TreeSet(Order.UNIQUE_ORDER);
      SortedSet superfluous = new TreeSet(Order.UNIQUE_ORDER);

      // Sorts the differences between the generated and recorded no-order sets into missing and
      // superfluous. The comparator treats two waives of the same country as equal, so which waive
      // was chosen does not matter.
      CollectionHelper.compare(adjudicated, turnOrders, missing, superfluous,
          new Comparator() {
            public int compare(Object o1, Object o2) {
              Order order1 = (Order)o1;
              Order order2 = (Order)o2;

              // waives of the same country are equal
              if ((order1.getType() == Order.TYPE_WAIVE) &&
                    (order2.getType() == Order.TYPE_WAIVE) &&
                    (order1.getCountry() == order2.getCountry())) {
                return 0;
              } else {
                return order1.compareTo(order2);
              }
            }
          }
      );

      // compare orders
      for (Iterator iter = missing.iterator(); iter.hasNext();) {
        Order order1 = (Order)iter.next();
        int type = -1;
        Order order2 = null;

        // removes
        if (order1.getType() == Order.TYPE_REMOVE) {
          for (Iterator siter = superfluous.iterator(); siter.hasNext();) {
            order2 = (Order)siter.next();

            if (order2.getType() == Order.TYPE_REMOVE) {
              type = Order.TYPE_REMOVE;
              siter.remove();
              break;
            }
          }
        }

        if (type == Order.TYPE_REMOVE) {
          errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": Expected ").append(
              order1.toString(0, null)).append(
              " instead of ").append(
              order2.toString(0, null)).toString());
        } else {
          switch (order1.getType()) {
            case Order.TYPE_REMOVE: {
              errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": Missing ").append(
                  order1.getCountry().getOwnerName()).append(" remove").toString());
              break;
            }

            case Order.TYPE_WAIVE: {
              errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": Missing ").append(
                  order1.getCountry().getOwnerName()).append(" build").toString());
              break;
            }

            default: {
              errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": The order for ").append(
                  order1.getFirst().getUnitText()).append(
                  " is missing").toString());
            }
          }
        }
      }

      for (Iterator iter = superfluous.iterator(); iter.hasNext();) {
        Order order = (Order)iter.next();
        errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": Superfluous order ").append(
            order.toString(Order.TOSTRING_COUNTRY | Order.TOSTRING_OWNER, turn.getUnits())).toString());
      }

      // Result flags are compared only when both sets match exactly. They then have the same size,
      // and walking them side by side re-keys each predicted result from the generated order to
      // the recorded order in the same sorted position.
      if (missing.isEmpty() && superfluous.isEmpty()) {
        Iterator adjudicatedIter = adjudicated.iterator();
        Iterator turnOrdersIter = turnOrders.iterator();

        while (adjudicatedIter.hasNext()) {
          orderResults.put(turnOrdersIter.next(),
              orderResults.remove(adjudicatedIter.next()));
        }

        // compare the result flags of the orders
        for (Iterator iter = turn.getOrders().iterator(); iter.hasNext();) {
          Order order = (Order)iter.next();
          // The no-order bit is masked out on both sides because those orders were already matched
          // as sets above.
          int result1 = order.getResult() & ~Order.RESULT_NOORDER;
          int result2 = ((Integer)orderResults.get(order)).intValue() &
              ~Order.RESULT_NOORDER;

          // Walks the bits from the lowest. Each differing bit is reported and then set in both
          // values so they converge, and the loop ends once they are equal. For example, recorded
          // 4 and predicted 1: flag 1 is reported (values become 5 and 1), flag 2 is equal, flag 4
          // is reported (both 5), and the loop stops.
          for (int flag = 1; result1 != result2; flag <<= 1) {
            if ((result1 & flag) != (result2 & flag)) {
              String flagText;

              switch (flag) {
                case Order.RESULT_VOID: {
                  flagText = "void";
                  break;
                }

                case Order.RESULT_NOCONVOY: {
                  flagText = "no convoy";
                  break;
                }

                case Order.RESULT_CUT: {
                  flagText = "cut";
                  break;
                }

                case Order.RESULT_DISLODGED: {
                  flagText = "dislodged";
                  break;
                }

                case Order.RESULT_BOUNCE: {
                  flagText = "bounce";
                  break;
                }

                case Order.RESULT_DESTROYED: {
                  flagText = "destroyed";
                  break;
                }

                case Order.RESULT_NOORDER: {
                  flagText = "no order";
                  break;
                }

                case Order.RESULT_BLOCKED: {
                  flagText = "blocked";
                  break;
                }

                default: {
                  throw new IllegalArgumentException(
                      "Illegal value for ResultFlag");
                }
              }

              // The unit named in the message is looked up first among the turn's normal units,
              // then among its dislodged units.
              Unit unit = turn.getUnit(order.getFirst().getProvince());

              if (unit == null) {
                unit = turn.getDislodgedUnit(order.getFirst().getProvince());
              }

              // If the recorded order lacks the flag, the adjudicator set it, so from the record's
              // point of view it vanished; otherwise it appeared.
              if ((order.getResult() & flag) == 0) {
                errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": The ").append(
                    flagText).append(" flag vanished for ").append(
                    unit.toString(Unit.TOSTRING_COUNTRY)).toString());
              } else {
                errors.add((new StringBuffer(prefix)).append(turn.toString()).append(": The ").append(
                    flagText).append(" flag appeared for ").append(
                    unit.toString(Unit.TOSTRING_COUNTRY)).toString());
              }

              result1 |= flag;
              result2 |= flag;
            }
          }
        }

        // Without a directly following complete turn, only order results can be checked.
        if (nextTurn == null) {
          return;
        }

        // test units

        for (Iterator iter = nextTurn.getUnits().values().iterator();
            iter.hasNext();) {
          Unit unit1 = (Unit)iter.next();
          Unit unit2 = (Unit)units.get(unit1.getSubProvince().getProvince());

          if ((unit2 != null) &&
                (unit2.getSubProvince() == unit1.getSubProvince()) &&
                (unit2.getCountry() == unit1.getCountry())) {
            units.remove(unit1.getSubProvince().getProvince());
          } else {
            addUnitError(unit1.getCountry(), unit1.getSubProvince(), true,
                (new StringBuffer(prefix)).append(nextTurn.toString()).
                toString(), errors);
          }
        }

        for (Iterator iter = units.values().iterator(); iter.hasNext();) {
          Unit unit = (Unit)iter.next();
          addUnitError(unit.getCountry(), unit.getSubProvince(), false,
              (new StringBuffer(prefix)).append(nextTurn.toString()).toString(),
              errors);
        }

        // A retreat phase must be recorded exactly when the adjudicator dislodged units; when it
        // is, each dislodged unit and its retreat options are compared.
        if (dislodged.isEmpty()) {
          if (nextTurn.areDislodgedUnitsKnown()) {
            errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": There must be no retreat phase").toString());
          }
        } else {
          if (nextTurn.areDislodgedUnitsKnown()) {
            for (Iterator iter = nextTurn.getDislodgedUnits().values().iterator();
                iter.hasNext();) {
              Unit unit1 = (Unit)iter.next();
              Unit unit2 = (Unit)dislodged.get(unit1.getSubProvince().
                  getProvince());

              if ((unit2 != null) &&
                    (unit2.getSubProvince() == unit1.getSubProvince()) &&
                    (unit2.getCountry() == unit1.getCountry())) {
                // The predicted retreats are copied; each recorded retreat is removed from the
                // copy or reported as appeared, and the ones left over are reported as vanished.
                SortedSet retreats = new TreeSet(unit2.getRetreats());

                for (Iterator riter = unit1.getRetreats().iterator();
                    riter.hasNext();) {
                  SubProvince sp = (SubProvince)riter.next();

                  if (!retreats.remove(sp)) {
                    errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": The retreat ").append(
                        sp).append(" appeared for ").append(
                        unit1.toString(Unit.TOSTRING_COUNTRY)).toString());
                  }
                }

                for (Iterator riter = retreats.iterator(); riter.hasNext();) {
                  SubProvince sp = (SubProvince)riter.next();
                  errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": The retreat ").append(
                      sp).append(" vanished for ").append(unit1.toString(Unit.TOSTRING_COUNTRY)).toString());
                }

                dislodged.remove(unit1.getSubProvince().getProvince());
              } else {
                addUnitError(unit1.getCountry(), unit1.getSubProvince(), true,
                    (new StringBuffer(prefix)).append(nextTurn.toString()).
                    toString(), errors);
              }
            }

            for (Iterator iter = dislodged.values().iterator(); iter.hasNext();) {
              Unit unit = (Unit)iter.next();
              addUnitError(unit.getCountry(), unit.getSubProvince(), false,
                  (new StringBuffer(prefix)).append(nextTurn.toString()).
                  toString(), errors);
            }
          } else {
            errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": A retreat phase is missing before this phase").toString());
          }
        }

        // test centers
        for (Iterator iter = nextTurn.getCenters().entrySet().iterator();
            iter.hasNext();) {
          Map.Entry entry = (Map.Entry)iter.next();

          if (centers.get(entry.getKey()) !=
                entry.getValue()) {
            errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": ").append(((Country)entry.getValue()).getOwnerName()).append(" center appeared in ").append(
                entry.getKey()).toString());
          } else {
            centers.remove(entry.getKey());
          }
        }

        for (Iterator iter = centers.entrySet().iterator(); iter.hasNext();) {
          Map.Entry entry = (Map.Entry)iter.next();
          errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": ").append(((Country)entry.getValue()).getOwnerName()).append(" center vanished in ").append(
              entry.getKey()).toString());
        }

        // test builds
        if (builds.isEmpty()) {
          if (nextTurn.areBuildsKnown()) {
            errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": There must be no adjustment phase").toString());
          }
        } else {
          if (nextTurn.areBuildsKnown()) {
            for (Iterator iter = map.getCountries().iterator(); iter.hasNext();) {
              Country country = (Country)iter.next();

              // diff is recorded minus predicted, negated for removes so that a positive value
              // always means more orders. For example, predicted -2 and recorded -1 give 1,
              // negated to -1: "One ... remove vanished". Without a prediction, the recorded sign
              // chooses the verb, and 0 reports nothing.
              int diff = nextTurn.getBuilds(country);
              Integer count = (Integer)builds.get(country);
              String verb;

              if (count != null) {
                diff -= count.intValue();

                if (count.intValue() > 0) {
                  verb = "build";
                } else {
                  verb = "remove";
                  diff = -diff;
                }
              } else {
                if (diff > 0) {
                  verb = "build";
                } else {
                  verb = "remove";
                  diff = -diff;
                }
              }

              if (diff > 1) {
                errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": ").append(diff).append(" ").append(
                    country.getOwnerName()).append(" ").append(verb).append(
                    "s appeared").toString());
              } else if (diff == 1) {
                errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": One ").append(country.getOwnerName()).append(" ").append(
                    verb).append(" appeared").toString());
              } else if (diff < -1) {
                errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": ").append(-diff).append(" ").append(
                    country.getOwnerName()).append(" ").append(verb).append(
                    "s vanished").toString());
              } else if (diff == -1) {
                errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": One ").append(country.getOwnerName()).append(" ").append(
                    verb).append(" vanished").toString());
              }
            }
          } else {
            // Missing builds are only an error if the adjudicator's next phase is an adjustment
            // phase.
            if (newPhase.isAdjustment()) {
              errors.add((new StringBuffer(prefix)).append(nextTurn.toString()).append(": An adjustment phase is missing before this phase").toString());
            }
          }
        }
      }
    }
  }

  /**
   * Reports that a unit appeared or disappeared.
   *
   * @param country   The unit's country.
   * @param subPos    The position of the unit.
   * @param appeared  <code>true</code> if the unit appeared, else it vanished.
   * @param prefix    The prefix for all errors found.
   * @param errorList List that will receive the error messages.
   */
  private void addUnitError(Country country, SubProvince subPos,
                            boolean appeared, String prefix, List errorList) {
    String verb;

    if (appeared) {
      verb = "appeared";
    } else {
      verb = "vanished";
    }

    // Sea subprovinces hold fleets, others armies; a fleet in a sea province is worded "in the
    // ...", a fleet on a coast just "in ...".
    if (subPos.isSea()) {
      if (subPos.getProvince().isSea()) {
        errorList.add((new StringBuffer(prefix)).append(": ").append(country.getOwnerName()).append(" fleet ").append(
            verb).append(" in the ").append(subPos).toString());
      } else {
        errorList.add((new StringBuffer(prefix)).append(": ").append(country.getOwnerName()).append(" fleet ").append(
            verb).append(" in ").append(subPos).toString());
      }
    } else {
      errorList.add((new StringBuffer(prefix)).append(": ").append(country.getOwnerName()).append(" army ").append(verb).append(
          " in ").append(subPos).toString());
    }
  }
}
