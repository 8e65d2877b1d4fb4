/*
 * Reads the text of a judge's mail line by line into per-mail state fields, then writes that state
 * into one game in a single pass. `readMessage` turns raw mail into a classified message, and the
 * public `parse` methods find the judge and game name. The private `parse` cuts the judge's
 * footer, creates or finds the game through the handler, clears the state with `reset` and calls
 * `read`. `read` hands each recognised block to a reader (`readOrders`, `readCenters`,
 * `readParameters`, `readSummaryPlayers`, `readPress`, `readDiary`) that fills fields and returns
 * the index behind its block; `apply` then writes everything. Because the state lives in instance
 * fields, one instance parses one mail at a time.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Coast;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;

/**
 * Reads the judge's mails (results, press, diary entries, parameters, summaries and notices) into
 * games. A mail is read completely before anything is written, so a line it cannot read leaves
 * the game's turns unchanged, and a game that the mail created is removed again.
 */
public class JudgeParser {

  // Patterns (lines are matched with their whitespace runs collapsed to one space)
      private static final Pattern JUDGE_LINE = Pattern.compile(":: Judge: (\\S+) Game: (\\S+)(?: Variant: (\\S+).*)?");
  private static final Pattern DEADLINE_LINE = Pattern.compile(":: Deadline: (\\S+) (.+)");
  private static final Pattern SELECTED = Pattern.compile("You have been selected as (.+) in game '.+' of .*");
  private static final Pattern STARTING = Pattern.compile("Starting position for (\\w+) of (\\d+)\\.");
  private static final Pattern FIRST_DEADLINE = Pattern.compile("The deadline for the first orders is (.+?)\\.?");
  /**
   * Group 4 is the optional trailing number, e.g. "(x.12)" gives 12; `apply` uses it as the
   * result's turn number, and `read` stores -1 when it is absent.
   */
  private static final Pattern RESULTS = Pattern.compile("(Movement|Retreat|Adjustment) results for (\\w+) of (\\d+)\\.(?: \\(.*\\.(\\d+)\\))?");
  private static final Pattern NEXT_PHASE = Pattern.compile("The next phase of '.+' will be (\\w+) for (\\w+) of (\\d+)\\.");
  private static final Pattern NEXT_DEADLINE = Pattern.compile("The deadline for orders will be (.+?)\\.?");
  private static final Pattern ORDER_DEADLINE = Pattern.compile("Game '.+' order #(\\d+) \\((\\S+)\\) has a deadline of (.+?)\\.?");
  private static final Pattern SUMMARY = Pattern.compile("Summary of game '(.+)' through (\\S+?)\\.?");
  private static final Pattern POWER_LINE = Pattern.compile("([^:]+): (.*)");
  /**
   * The name is optional and the last token containing '@' is taken as the e-mail, so "England:
   * John Doe jd@host" gives name "John Doe" and address "jd@host".
   */
  private static final Pattern SUMMARY_PLAYER = Pattern.compile("(\\w+): (?:(.*) )?(\\S+@\\S+)");
  private static final Pattern COUNTS = Pattern.compile("(.+): (\\d+) Supply centers?, (\\d+) Units?: (Builds|Removes) (\\d+) units?\\.");
  /**
   * `readPress` takes the sender from group 3 (the "as" name), the "all but" flag from group 4 and
   * the recipient list from group 5.
   */
  private static final Pattern PRESS = Pattern.compile("(Broadcast message|Message)(?: from (\\S+))?(?: as (\\S+))?(?: to (all but )?(.+?))? in '(.+)':");
  private static final Pattern DIARY_RECORD = Pattern.compile("Recording new diary entry #(\\d+)\\.*");
  private static final Pattern DIARY_ENTRY = Pattern.compile("Diary entry from (\\S+) in \\S+ for phase (\\S+):");
  private static final Pattern DIARY_SUBJECT = Pattern.compile(".* diary #(\\d+) .*");
  private static final Pattern ROLLBACK = Pattern.compile("Game '.+' rolled back to turn (\\d+).*");
  private static final Pattern DRAW = Pattern.compile(".*declared a draw between (.+?)\\..*");
  private static final Pattern VICTORY = Pattern.compile(".*(?:won by|conceded to) (.+?)\\..*");
  private static final Pattern SET_DEADLINE = Pattern.compile(".* as Master set the deadline for game '.+' to (.+?)\\.?");
  private static final Pattern RETREATS = Pattern.compile("The (\\S+) (Army|Fleet) in (?:the )?(.+) can retreat to (.+)\\.");
  private static final Pattern DESTROYED = Pattern.compile("The (\\S+) (Army|Fleet) in (?:the )?(.+) with no valid retreats was destroyed\\.");
  private static final Pattern UNIT = Pattern.compile("(?:(\\S+) )?(Army|Fleet) (.+)");
  private static final Pattern BUILD = Pattern.compile("Builds an? (army|fleet) in (.+)");
  private static final Pattern REMOVE = Pattern.compile("(Removes|Defaults, removing) the (army|fleet) in (?:the )?(.+)");
  private static final Pattern PENDING = Pattern.compile("(\\d+) builds? pending");
  /**
   * Group 1 is the province name; the coast comes either in parentheses (group 2, "St Petersburg
   * (north coast)") or after a slash (group 3, "Spa/sc" gives "Spa" and "sc").
   */
  private static final Pattern PROVINCE = Pattern.compile("(.+?) ?(?:\\((\\w+(?: coast)?)\\)|/(\\w+))?");

  // Fields
      private GameHandler Handler;
  /**
   * Searched by name in `parse(String)`; when it holds exactly one judge, that judge is used for
   * text without a judge line.
   */
  private Collection Judges;

  // State of the mail being read
      private MapData Map;
  private Game Game;
  private Person Identity;
  private List PersonInfos;
  private Map Parameters;
  /**
   * The 1-based number of the parameters header line, reported by `apply` when writing the
   * parameters fails; the other *Line fields likewise hold 1-based header lines.
   */
  private int ParametersLine;
  private Phase HeaderPhase;
  private Date HeaderDeadline;
  private Phase StartPhase;
  private List StartUnits;
  private Date FirstDeadline;
  private int StartLine;
  private Phase ResultPhase;
  /**
   * -1 when the result header carries no number; `apply` then derives the turn number from the
   * game.
   */
  private int ResultNumber;
  private int ResultLine;
  private List Orders;
  private List Dislodged;
  private Map Centers;
  private Map Builds;
  private Phase NextPhase;
  private Date NextDeadline;
  private int NextLine;
  /**
   * `reset` does not clear the number fields; `apply` reads each one only when its phase field is
   * non-null, and the phase is set in the same step.
   */
  private int OrderNumber;
  private Phase OrderPhase;
  private Date OrderDeadline;
  private int OrderLine;
  private Phase Through;
  private String Comment;
  private Collection Victors;
  private boolean Conceded;
  private int VictorsLine;
  private List Press; // Object[] {Integer line, Person from, Boolean toAllBut, Collection to, String text}
  private List Diary; // Object[] {Integer line, Person from, Integer number, String text, Phase phase}
  /**
   * 0 means no rollback; `apply` only rolls back for a value above 0.
   */
  private int Rollback;
  private Date NewDeadline;

  /**
   * Creates a parser.
   * @param handler creates/finds games
   * @param judges a collection of <code>Judge</code> objects
   */
  public JudgeParser(GameHandler handler, Collection judges) {
    Handler = handler;
    Judges = judges;
  }

  /**
   * Reads one RFC 822 mail and classifies it; a mail that names no charset is read as ISO-8859-1.
   */
  public static JudgeEmailMessage readMessage(InputStream in, Collection judges) throws IOException, MessagingException {
    // A session with empty properties is enough here, because it is only used to parse the stream,
    // not to send or fetch mail.
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), in);
    // With a null delimiter only the first Content-Type header is returned.
    String type = msg.getHeader("Content-Type", null);
    String charset = null;
    try {
      if(type != null)
        charset = new ContentType(type).getParameter("charset");
    } catch(javax.mail.internet.ParseException e) {}
    if(charset == null)
      msg.setHeader("Content-Type", (type == null ? "text/plain" : type) + "; charset=ISO-8859-1");
    return new JudgeEmailMessage(msg, judges);
  }

  /**
   * Reads one classified judge mail into its game.
   * @return the game, or null if the mail concerns no game
   * @throws JudgeParseException for a mail with an error (line 0) or a line that cannot be read
   */
  public Game parse(JudgeEmailMessage msg) throws JudgeParseException {
    if(msg.getError() != null)
      throw new JudgeParseException(msg.getError(), 0);
    if(msg.getType() == JudgeEmailMessage.TYPE_OTHER || msg.getGame() == null)
      return null;
    Date date = null;
    try {
      // A date that cannot be parsed leaves `date` null; it is only passed on for new turns and
      // press.
      date = new MailDateFormat().parse(msg.getDate());
    } catch(ParseException e) {}
    return parse(msg.getJudge(), msg.getGame(), msg.getSubject(), date, msg.getBody());
  }

  /**
   * Reads bare judge text (no mail headers); judge and game come from its ":: Judge:" line or its
   * summary or parameters opening.
   */
  public Game parse(String text) throws JudgeParseException {
    String[] lines = getLines(text);
    String judge = null, game = null;
    // Every line is scanned; the first judge line fixes the judge and also sets the game, even
    // over a name taken earlier from a summary or parameters line.
    for(int i = 0; i < lines.length; i++) {
      String line = StringHelper.normalize(lines[i]);
      Matcher m = JUDGE_LINE.matcher(line);
      if(m.matches() && judge == null) {
        judge = m.group(1);
        game = m.group(2);
      } else if(game == null && line.startsWith("Summary of game '") && line.indexOf('\'', 17) != -1) {
        // 17 is the length of "Summary of game '", so "Summary of game 'foo' through S1901M."
        // yields "foo"; 20 below is the length of "The parameters for '".
        game = line.substring(17, line.indexOf('\'', 17));
      } else if(game == null && line.startsWith("The parameters for '") && line.indexOf('\'', 20) != -1) {
        game = line.substring(20, line.indexOf('\'', 20));
      } else if(judge == null && line.startsWith("Judge: ") && line.endsWith(".")) {
        judge = line.substring(7, line.length() - 1);
      }
    }
    if(game == null)
      throw new JudgeParseException("Expected ':: Judge: X  Game: Y' or 'Summary of game 'X''", 0);
    Judge j;
    if(judge != null)
      j = Judge.getJudge(Judges, judge, null);
    else
      j = Judges.size() == 1 ? (Judge)Judges.iterator().next() : null;
    if(j == null)
      throw new JudgeParseException("Unknown judge" + (judge == null ? "" : " '" + judge + "'"), 0);
    // Bare text has no subject or date, so diary numbers from the subject are -1 and turns get no
    // date.
    return parse(j, game, null, null, text);
  }

  // Reading
      private Game parse(Judge judge, String gameName, String subject, Date date, String body) throws JudgeParseException {
    // An empty or missing footer skips the footer cut altogether.
    String footer = judge.getFooter() == null ? "" : StringHelper.trim(judge.getFooter());
    String[] lines = getLines(body);
    int n = lines.length;
    // The judge's footer ends every mail; it is cut so that it does not end up in press.
    if(footer.length() != 0) {
      String[] f = getLines(footer);
      int k = n;
      while(k > 0 && StringHelper.trim(lines[k-1]).length() == 0)
        k--;
      if(k >= f.length) {
        boolean same = true;
        for(int i = 0; i < f.length && same; i++)
          same = StringHelper.trim(lines[k - f.length + i]).equals(StringHelper.trim(f[i]));
        if(same)
          n = k - f.length;
      }
    }

    // Game
      String mapName = null;
    // The first line naming a variant wins; "Variant: Standard, Gunboat." gives "Standard" and a
    // trailing period is dropped.
    for(int i = 0; i < n && mapName == null; i++) {
      String line = StringHelper.normalize(lines[i]);
      Matcher m = JUDGE_LINE.matcher(line);
      if(m.matches())
        mapName = m.group(3);
      else if(line.startsWith("Variant: "))
        mapName = StringHelper.split(line.substring(9), ",")[0];
      if(mapName != null && mapName.endsWith("."))
        mapName = mapName.substring(0, mapName.length() - 1);
    }
    // Checked before `createGame`, so that on error only a game absent before this mail is
    // removed, and only when the handler is a `GameGroup`.
    boolean created = Handler instanceof GameGroup && ((GameGroup)Handler).getGame(gameName, judge.getName()) == null;
    try {
      // A mail that names no variant is read on the "Standard" map.
      Game = Handler.createGame(gameName, judge.getName(), mapName == null ? "Standard" : mapName);
    } catch(Exception e) {
      throw new JudgeParseException("Cannot create the game " + gameName + ": " + StringHelper.getMessage(e), 0);
    }
    Map = Game.getMap();
    // Clears what the previous mail left in the state fields; it has to run before `read`.
    reset();
    try {
      // `read` only sees lines up to n, so the footer lines are never read.
      read(lines, n, subject, date);
    } catch(JudgeParseException e) {
      // A game that this mail created goes again.
      if(created)
        ((GameGroup)Handler).removeGame(gameName, judge.getName());
      throw e;
    }
    return Game;
  }

  /**
   * Reads the lines of a mail and writes what they say into the game.
   */
  private void read(String[] lines, int n, String subject, Date date) throws JudgeParseException {
    // The dispatch order matters: block headers are tried before the last branch, which joins
    // wrapped sentences, so a header line is never merged with the next line.
    for(int i = 0; i < n; i++) {
      String line = StringHelper.normalize(lines[i]);
      if(line.length() == 0)
        continue;
      Matcher m;
      try {
        if((m = DEADLINE_LINE.matcher(line)).matches()) {
          HeaderPhase = new Phase(m.group(1));
          HeaderDeadline = parseDate(m.group(2));
        } else if((m = SELECTED.matcher(line)).matches()) {
          // Kept only as a candidate; `apply` sets it only when the game has no identity yet.
          Identity = Map.getPerson(m.group(1));
        } else if(line.equals("The following players are in this game:")) {
          // The player list ends at the first blank line; each player gets an empty name and the
          // map's start phase, and a bad line is reported by its own index.
          for(; i+1 < n && (line = StringHelper.normalize(lines[i+1])).length() != 0; i++) {
            try {
              if(!(m = POWER_LINE.matcher(line)).matches())
                throw new IllegalArgumentException("Expected 'Power: e-mail'");
              PersonInfos.add(new PersonInfo(Map.getPerson(m.group(1)), Map.getStartPhase(), "", m.group(2)));
            } catch(RuntimeException e) {
              throw new LineException(i+1, e);
            }
          }
        } else if((m = STARTING.matcher(line)).matches()) {
          // A starting position is always a movement phase of the given season and year.
          StartPhase = getPhase("Movement", m.group(1), m.group(2));
          StartLine = i+1;
          StartUnits = new ArrayList();
          // Unit lines run until a line starting with "The " (such as the first-deadline
          // sentence), or to the end of the mail; blank lines in between are skipped.
          for(; i+1 < n && !(line = StringHelper.normalize(lines[i+1])).startsWith("The "); i++) {
            if(line.length() == 0)
              continue;
            try {
              if(!(m = POWER_LINE.matcher(line)).matches() || !line.endsWith("."))
                throw new IllegalArgumentException("Expected 'Power: Unit.'");
              // The trailing period is cut, so "France: Army Paris." passes "Army Paris" to
              // `getLocation`.
              StartUnits.add(new Unit(Map.getCountry(m.group(1)), getLocation(m.group(2).substring(0, m.group(2).length() - 1))));
            } catch(RuntimeException e) {
              throw new LineException(i+1, e);
            }
          }
        } else if((m = FIRST_DEADLINE.matcher(line)).matches()) {
          FirstDeadline = parseDate(m.group(1));
        } else if((m = RESULTS.matcher(line)).matches()) {
          ResultPhase = getPhase(m.group(1), m.group(2), m.group(3));
          ResultNumber = m.group(4) == null ? -1 : Integer.parseInt(m.group(4));
          ResultLine = i+1;
          // Block readers return the index behind their block; subtracting 1 lets the loop's i++
          // land on that line, so it is read next.
          i = readOrders(lines, i+1, n) - 1;
        } else if(line.equals("Ownership of supply centers:")) {
          i = readCenters(lines, i+1, n) - 1;
        } else if((m = NEXT_PHASE.matcher(line)).matches()) {
          NextPhase = getPhase(m.group(1), m.group(2), m.group(3));
          NextLine = i+1;
        } else if((m = NEXT_DEADLINE.matcher(line)).matches()) {
          NextDeadline = parseDate(m.group(1));
        } else if((m = ORDER_DEADLINE.matcher(line)).matches()) {
          OrderNumber = Integer.parseInt(m.group(1));
          OrderPhase = new Phase(m.group(2));
          OrderDeadline = parseDate(m.group(3));
          OrderLine = i+1;
        } else if(line.startsWith("The parameters for '") || line.equals("Game parameters are/were as follows:")) {
          i = readParameters(lines, i+1, n) - 1;
        } else if((m = SUMMARY.matcher(line)).matches()) {
          Through = new Phase(m.group(2));
          i = readSummaryPlayers(lines, i+1, n) - 1;
        } else if(line.startsWith("The following players are signed up for game '")) {
          // The sign-up list is skipped up to the next blank line.
          for(; i+1 < n && StringHelper.normalize(lines[i+1]).length() != 0; i++);
        } else if((m = PRESS.matcher(line)).matches()) {
          // `readPress` returns the index of "End of message." (or n), and the loop then steps
          // past it.
          i = readPress(lines, i, n, m);
        } else if((m = DIARY_RECORD.matcher(line)).matches()) {
          // The writer is the game's identity, or else the one selected in this mail. The phase
          // comes from an earlier ":: Deadline" line; without one, `readDiary` throws "Unknown
          // phase".
          i = readDiary(lines, i, n, Game.getIdentity() != null ? Game.getIdentity() : Identity, Integer.parseInt(m.group(1)), HeaderPhase, "End of diary entry.");
        } else if((m = DIARY_ENTRY.matcher(line)).matches()) {
          // The appended space lets a number at the very end of the subject match "diary #(\d+) ";
          // without a subject the number is -1.
          Matcher d = DIARY_SUBJECT.matcher(subject + " ");
          int number = subject != null && d.matches() ? Integer.parseInt(d.group(1)) : -1;
          // This form has no end marker, so the entry runs to the end of the mail.
          i = readDiary(lines, i, n, Map.getPerson(m.group(1)), number, new Phase(m.group(2)), null);
        } else if((m = ROLLBACK.matcher(line)).matches()) {
          Rollback = Integer.parseInt(m.group(1));
        } else if(line.startsWith("Historical Supply Center Summary")) {
          // The historical summary and everything after it are ignored.
          break;
        } else {
          // Sentences may wrap onto further lines.
          int first = i;
          // Following non-blank lines are joined until the text ends with a period, so a sentence
          // wrapped over several lines matches as one.
          for(; i+1 < n && !line.endsWith(".") && StringHelper.normalize(lines[i+1]).length() != 0; i++)
            line = line + " " + StringHelper.normalize(lines[i+1]);
          if((m = RETREATS.matcher(line)).matches()) {
            SubProvince sub = getLocation(m.group(2) + " " + m.group(3));
            String[] r = StringHelper.split(m.group(4), " or ");
            List retreats = new ArrayList();
            for(int k = 0; k < r.length; k++)
              retreats.add(getSubProvince(r[k], sub.isSea(), false));
            Dislodged.add(new Unit(Map.getCountry(m.group(1)), sub, retreats));
          } else if((m = DESTROYED.matcher(line)).matches()) {
            // The destroyed unit is found through this mail's orders, so its result block must
            // come before this sentence.
            Order o = getOrder(getLocation(m.group(2) + " " + m.group(3)).getProvince());
            o.setResult(o.getResult() | Order.RESULT_DISLODGED | Order.RESULT_DESTROYED);
          } else if((m = DRAW.matcher(line)).matches() || (m = VICTORY.matcher(line)).matches()) {
            Victors = getCountries(m.group(1));
            Conceded = line.indexOf("conceded to") != -1;
            VictorsLine = first+1;
          } else if((m = SET_DEADLINE.matcher(line)).matches()) {
            NewDeadline = parseDate(m.group(1));
          } else {
            // When the joined text matches nothing, `i` goes back so that the joined lines are
            // each tried again on their own.
            i = first;
          }
        }
      } catch(LineException e) {
        // `LineException` carries the 0-based index of the failing line inside a block, turned
        // here into a 1-based line number.
        throw new JudgeParseException("Cannot read '" + StringHelper.normalize(lines[e.Line]) + "': " + StringHelper.getMessage(e.getCause()), e.Line+1);
      } catch(RuntimeException e) {
        // Any other failure is charged to the line the loop stands on, which for a block is its
        // header line.
        throw new JudgeParseException("Cannot read '" + StringHelper.normalize(lines[i]) + "': " + StringHelper.getMessage(e), i+1);
      }
    }
    // Nothing is written until every line has been read.
    apply(date);
  }

  /**
   * Reads the orders of a result up to the next blank line after them; returns the index behind.
   */
  private int readOrders(String[] lines, int i, int n) {
    // Each result block replaces the list, so when a mail has several, only the last one is
    // written.
    Orders = new ArrayList();
    for(; i < n; i++) {
      String line = StringHelper.normalize(lines[i]);
      if(line.length() == 0) {
        // Blank lines part the powers; the orders end where no power line follows.
        int j = i+1;
        // Blank lines between powers are skipped. The block goes on only if the next non-blank
        // line is a line of a known power that is not a counts line such as "Austria: 5 Supply
        // centers, 4 Units: Builds 1 unit."
        for(; j < n && StringHelper.normalize(lines[j]).length() == 0; j++);
        if(j == n || !isPowerLine(StringHelper.normalize(lines[j])) || COUNTS.matcher(StringHelper.normalize(lines[j])).matches())
          return i;
        continue;
      }
      Matcher m = POWER_LINE.matcher(line);
      // This throw lies outside the try below, so `read` reports it against the result header
      // line.
      if(!m.matches())
        throw new IllegalArgumentException("Expected 'Power: Order.'");
      try {
        Country c = Map.getCountry(m.group(1));
        int result = 0;
        String orderText = m.group(2);
        // Result markers come last, e.g. "Army Venice -> Trieste. (*bounce, cut*)" gives the
        // bounce and cut bits and the text "Army Venice -> Trieste.".
        int k = orderText.lastIndexOf("(*");
        if(k != -1 && orderText.endsWith("*)")) {
          String[] r = StringHelper.split(orderText.substring(k+2, orderText.length()-2), ",");
          for(int j = 0; j < r.length; j++)
            result |= getResult(StringHelper.trim(r[j]));
          orderText = StringHelper.trim(orderText.substring(0, k));
        }
        if(orderText.endsWith("."))
          orderText = orderText.substring(0, orderText.length()-1);
        // "2 builds pending" becomes two waive orders marked as not ordered.
        if((m = PENDING.matcher(orderText)).matches()) {
          for(int j = Integer.parseInt(m.group(1)); j > 0; j--) {
            Order o = new Order(c, Order.TYPE_WAIVE);
            o.setResult(Order.RESULT_NOORDER);
            Orders.add(o);
          }
          continue;
        }
        Order o = getOrder(c, orderText);
        // Any marker on a retreat means it failed and the unit was lost, and a destroyed unit is
        // always dislodged too.
        if(o.getType() == Order.TYPE_RETREAT && result != 0)
          result = Order.RESULT_BOUNCE | Order.RESULT_DESTROYED;
        else if((result & Order.RESULT_DESTROYED) != 0)
          result |= Order.RESULT_DISLODGED;
        // A dislodged unit did not move.
        if(o.isMove() && (result & Order.RESULT_DISLODGED) != 0 && (result & (Order.RESULT_BOUNCE | Order.RESULT_NOCONVOY | Order.RESULT_BLOCKED)) == 0)
          result |= Order.RESULT_BOUNCE;
        // OR keeps bits `getOrder` already set, such as the no-order bit from "No Order
        // Processed".
        o.setResult(o.getResult() | result);
        Orders.add(o);
      } catch(RuntimeException e) {
        throw new LineException(i, e);
      }
    }
    // Reaching the end of the mail returns n.
    return i;
  }

  /**
   * Reads the ownership of the centres and the build counts; returns the index behind them.
   */
  private int readCenters(String[] lines, int i, int n) {
    Centers = new TreeMap();
    Builds = new TreeMap();
    // Blank lines between the header and the list are skipped.
    for(; i < n && StringHelper.normalize(lines[i]).length() == 0; i++);
    for(; i < n && StringHelper.normalize(lines[i]).length() != 0; i++) {
      String line = StringHelper.normalize(lines[i]);
      // Long lists continue on indented lines.
      for(; i+1 < n && lines[i+1].startsWith(" ") && StringHelper.normalize(lines[i+1]).length() != 0; i++)
        line = line + " " + StringHelper.normalize(lines[i+1]);
      Matcher m = POWER_LINE.matcher(line);
      if(!m.matches() || !line.endsWith("."))
        throw new LineException(i, new IllegalArgumentException("Expected 'Power: Centers.'"));
      // "Unowned" centres are stored with a null owner.
      Country c = m.group(1).equals("Unowned") ? null : Map.getCountry(m.group(1));
      // "France: Brest, Marseilles, Paris." loses its period and splits into three provinces, each
      // of which must be a centre.
      String[] p = StringHelper.split(m.group(2).substring(0, m.group(2).length()-1), ",");
      for(int k = 0; k < p.length; k++) {
        Province province = Map.getProvince(StringHelper.trim(p[k]));
        if(!province.isCenter())
          throw new LineException(i, new IllegalArgumentException("No center in " + province));
        Centers.put(province, c);
      }
    }
    for(; i < n && StringHelper.normalize(lines[i]).length() == 0; i++);
    // Counts lines follow after blank lines; the block ends at the first line that is not a known
    // power's line.
    for(; i < n && isPowerLine(StringHelper.normalize(lines[i])); i++) {
      Matcher m = COUNTS.matcher(StringHelper.normalize(lines[i]));
      if(!m.matches())
        throw new LineException(i, new IllegalArgumentException("Expected 'Power: N Supply centers, M Units: Builds K units.'"));
      int builds = Integer.parseInt(m.group(5));
      // Removals are stored as negative counts, e.g. "Removes 2 units." gives -2.
      Builds.put(Map.getCountry(m.group(1)), new Integer(m.group(4).equals("Builds") ? builds : -builds));
    }
    return i;
  }

  /**
   * Reads "key: value." parameter lines up to a blank line; returns the index behind them.
   */
  private int readParameters(String[] lines, int i, int n) {
    Parameters = new TreeMap();
    ParametersLine = i;
    for(; i < n; i++) {
      String line = StringHelper.normalize(lines[i]);
      if(line.length() == 0)
        break;
      int k = line.indexOf(':');
      int sp = line.indexOf(' ');
      String key, value;
      // "Power Assignments: ..." has a two-word key; "Move clock ..." has no colon.
      if(k != -1 && line.substring(0, k).indexOf(' ') == line.substring(0, k).lastIndexOf(' ')) {
        key = line.substring(0, k);
        value = StringHelper.trim(line.substring(k+1));
      } else if(sp != -1) {
        key = line.substring(0, sp);
        value = line.substring(sp+1);
      } else {
        // Only a single word without a colon cannot be split and is rejected.
        throw new LineException(i, new IllegalArgumentException("Expected 'Key: value.'"));
      }
      if(value.endsWith("."))
        value = value.substring(0, value.length()-1);
      Parameters.put(key, value);
    }
    return i;
  }

  /**
   * Reads the players of a summary and any comment before its parameters.
   */
  private int readSummaryPlayers(String[] lines, int i, int n) {
    // Blank lines after the summary header are skipped before the player lines.
    for(; i < n && StringHelper.normalize(lines[i]).length() == 0; i++);
    for(; i < n; i++) {
      String line = StringHelper.normalize(lines[i]);
      if(line.length() == 0)
        break;
      Matcher m = SUMMARY_PLAYER.matcher(line);
      if(!m.matches())
        throw new LineException(i, new IllegalArgumentException("Expected 'Power: Name e-mail'"));
      PersonInfos.add(new PersonInfo(Map.getPerson(m.group(1)), Map.getStartPhase(), m.group(2) == null ? "" : m.group(2), m.group(3)));
    }
    StringBuffer comment = new StringBuffer();
    // The comment is every raw line, right-trimmed, from the blank line after the players up to a
    // line starting with "Game " or "Historical "; the final trim drops its outer blank lines.
    for(; i < n && !StringHelper.normalize(lines[i]).startsWith("Game ") && !StringHelper.normalize(lines[i]).startsWith("Historical "); i++)
      comment.append(StringHelper.rtrim(lines[i])).append('\n');
    Comment = StringHelper.trim(comment.toString());
    return i;
  }

  /**
   * Reads a press header line and its text, up to "End of message." or the end of the mail.
   */
  private int readPress(String[] lines, int i, int n, Matcher m) {
    // Without an "as" name the sender stays null, which `apply` passes on as the first argument to
    // `createMessage`.
    Person from = m.group(3) == null ? null : Map.getPerson(m.group(3));
    Collection to = new TreeSet();
    // A broadcast always counts as "to all but"; with no list that means to everyone.
    boolean toAllBut = m.group(1).startsWith("Broadcast") || m.group(4) != null;
    if(m.group(5) != null)
      to.addAll(getCountries(m.group(5)));
    int line = i+1;
    StringBuffer text = new StringBuffer();
    // The text runs to "End of message." or to the end of the mail, and the returned index points
    // at that end line.
    for(i++; i < n && !StringHelper.normalize(lines[i]).equals("End of message."); i++)
      text.append(StringHelper.rtrim(lines[i])).append('\n');
    Press.add(new Object[] { new Integer(line), from, Boolean.valueOf(toAllBut), to, StringHelper.trim(text.toString()) });
    return i;
  }

  /**
   * Reads a diary entry up to the end line (or the end of the mail when null).
   */
  private int readDiary(String[] lines, int i, int n, Person from, int number, Phase phase, String end) {
    // A diary entry must have a phase; for the recording form it is null when no deadline line
    // came before.
    if(phase == null)
      throw new IllegalArgumentException("Unknown phase");
    int line = i+1;
    StringBuffer text = new StringBuffer();
    // A null end marker reads to n.
    for(i++; i < n && (end == null || !StringHelper.normalize(lines[i]).equals(end)); i++)
      text.append(StringHelper.rtrim(lines[i])).append('\n');
    Diary.add(new Object[] { new Integer(line), from, new Integer(number), StringHelper.trim(text.toString()), phase });
    return i;
  }

  // Writing
      /**
   * Writes what the mail said into the game.
   */
  private void apply(Date date) throws JudgeParseException {
    // `line` follows the block being written, so a failure is reported at that block's header
    // line, or at 0 before the first block.
    int line = 0;
    try {
      // The rollback comes first, so the turns of this mail are written onto the rolled-back game.
      if(Rollback > 0)
        Game.rollback(Rollback, false);
      if(Identity != null && Game.getIdentity() == null)
        Game.setIdentity(Identity);
      for(Iterator i = PersonInfos.iterator(); i.hasNext();) {
        PersonInfo info = (PersonInfo)i.next();
        PersonInfo old = null;
        // The last existing entry that compares equal to the new one is the one kept as `old`.
        for(Iterator j = Game.getPersonInfo().iterator(); j.hasNext();) {
          PersonInfo o = (PersonInfo)j.next();
          if(o.compareTo(info) == 0)
            old = o;
        }
        // A known name is kept when the mail only gives the address.
        if(old == null || !old.getEmail().equals(info.getEmail()) || info.getName().length() != 0)
          Game.setPersonInfo(info);
      }
      line = ParametersLine;
      // An empty parameters block writes nothing.
      if(Parameters != null && !Parameters.isEmpty())
        Game.setParameters(Parameters);
      if(StartPhase != null) {
        line = StartLine;
        Turn turn = Game.createTurn(Turn.NUMBER_FIRST, StartPhase, date);
        turn.setUnits(StartUnits);
        if(FirstDeadline != null)
          turn.setDeadline(FirstDeadline);
      }
      if(ResultPhase != null) {
        line = ResultLine;
        int number = ResultNumber;
        if(number == -1) {
          Turn t = Game.getTurn(ResultPhase);
          // Example: without a number, an existing turn of this phase keeps its number; otherwise
          // a game whose most recent turn is 5 gets turn 6, and an empty game gets the first
          // number.
          number = t != null ? t.getNumber() : Game.getMostRecentTurn() != null ? Game.getMostRecentTurn().getNumber() + 1 : Turn.NUMBER_FIRST;
        }
        Turn turn = Game.createTurn(number, ResultPhase, null);
        // When a movement turn has no units yet, they are taken from the orders' starting
        // locations.
        if(ResultPhase.isMovement() && !turn.areUnitsKnown()) {
          List units = new ArrayList();
          for(Iterator i = Orders.iterator(); i.hasNext();) {
            Order o = (Order)i.next();
            units.add(new Unit(o.getCountry(), o.getFirst()));
          }
          turn.setUnits(units);
        }
        turn.setOrders(Orders);
        if(NextPhase != null) {
          line = NextLine;
          Turn next = Game.createTurn(number + 1, NextPhase, date);
          if(NextDeadline != null)
            next.setDeadline(NextDeadline);
          // Dislodged units are dropped, moves with none of the bounce, no-convoy or void bits end
          // at their target, and every other unit stays at its start. Example: "Army Venice ->
          // Trieste" ends in Trieste, but with "bounce" it stays in Venice.
          if(ResultPhase.isMovement()) {
            List units = new ArrayList();
            for(Iterator i = Orders.iterator(); i.hasNext();) {
              Order o = (Order)i.next();
              if((o.getResult() & Order.RESULT_DISLODGED) != 0)
                continue;
              if(o.isMove() && (o.getResult() & (Order.RESULT_BOUNCE | Order.RESULT_NOCONVOY | Order.RESULT_VOID)) == 0)
                units.add(new Unit(o.getCountry(), o.getLast()));
              else
                units.add(new Unit(o.getCountry(), o.getFirst()));
            }
            next.setUnits(units);
          }
          // Retreat options are only written when the next phase is a retreat, and builds only
          // when it is an adjustment.
          if(NextPhase.isRetreat())
            next.setDislodgedUnits(Dislodged);
          if(Centers != null)
            next.setCenters(Centers);
          if(Builds != null && NextPhase.isAdjustment())
            next.setBuilds(Builds);
        }
      }
      if(OrderPhase != null) {
        line = OrderLine;
        // The order acknowledgement creates its turn by number when needed and sets that turn's
        // deadline.
        Game.createTurn(OrderNumber, OrderPhase, null).setDeadline(OrderDeadline);
      }
      // The header deadline only fills in a turn that has no deadline yet; it never overrides one.
      if(HeaderPhase != null && HeaderDeadline != null && Game.getTurn(HeaderPhase) != null && Game.getTurn(HeaderPhase).getDeadline() == null)
        Game.getTurn(HeaderPhase).setDeadline(HeaderDeadline);
      // Written after the other deadlines, so a deadline set by the master wins on the most recent
      // turn.
      if(NewDeadline != null && Game.getMostRecentTurn() != null)
        Game.getMostRecentTurn().setDeadline(NewDeadline);
      // The comment is written only for a summary, and then also when it is empty.
      if(Through != null)
        Game.setComment(Comment);
      if(Victors != null) {
        line = VictorsLine;
        Game.setVictors(Victors, Conceded);
        // The summary's last phase is recorded only together with victors.
        if(Through != null)
          Game.setLastPhase(Through);
      }
      for(Iterator i = Press.iterator(); i.hasNext();) {
        Object[] p = (Object[])i.next();
        line = ((Integer)p[0]).intValue();
        Collection to = (Collection)p[3];
        boolean toAllBut = ((Boolean)p[2]).booleanValue();
        Game.createMessage(p[1] == null, (Person)p[1], toAllBut, to, toAllBut, to, (String)p[4], date);
      }
      for(Iterator i = Diary.iterator(); i.hasNext();) {
        Object[] d = (Object[])i.next();
        line = ((Integer)d[0]).intValue();
        Game.createDiaryEntry((Person)d[1], ((Integer)d[2]).intValue(), (String)d[3], (Phase)d[4]);
      }
    } catch(RuntimeException e) {
      throw new JudgeParseException(StringHelper.getMessage(e), line);
    }
  }

  // Helpers
      private void reset() {
    // Called once per mail before reading; the lists are recreated so that readers can add to them
    // without null checks.
    Identity = null;
    PersonInfos = new ArrayList();
    Parameters = null;
    ParametersLine = 0;
    HeaderPhase = null;
    HeaderDeadline = null;
    StartPhase = null;
    StartUnits = null;
    FirstDeadline = null;
    ResultPhase = null;
    Orders = new ArrayList();
    Dislodged = new ArrayList();
    Centers = null;
    Builds = null;
    NextPhase = null;
    NextDeadline = null;
    OrderPhase = null;
    Through = null;
    Comment = null;
    Victors = null;
    Conceded = false;
    Press = new ArrayList();
    Diary = new ArrayList();
    Rollback = 0;
    NewDeadline = null;
  }

  /**
   * Splits a text into lines (dropping NUL characters).
   */
  private static String[] getLines(String text) {
    List lines = new ArrayList();
    try {
      // `readLine` splits on "\n", "\r" and "\r\n"; a `StringReader` gives no real I/O failure,
      // but one is turned into an unchecked exception.
      BufferedReader reader = new BufferedReader(new RemoveZeroReader(new StringReader(text)));
      for(String line = reader.readLine(); line != null; line = reader.readLine())
        lines.add(line);
    } catch(IOException e) {
      throw new IllegalStateException(e.getMessage());
    }
    return (String[])lines.toArray(new String[lines.size()]);
  }

  /**
   * Returns the phase of "Movement for Fall of 1901" (kind, season, year).
   */
  private static Phase getPhase(String kind, String season, String year) {
    boolean retreat = kind.startsWith("Retreat");
    boolean adjustment = kind.startsWith("Adjustment");
    // Example: ("Adjustment", "Winter", "1901") gives a fall adjustment of 1901; "Spring" or
    // "Summer" give a non-fall phase.
    boolean fall = adjustment || season.equals("Fall") || season.equals("Autumn") || season.equals("Winter");
    return new Phase(Integer.parseInt(year), fall, retreat, adjustment);
  }

  /**
   * Parses a judge date like "Mon Jan 10 2005 23:30:00 -0800".
   */
  private static Date parseDate(String text) {
    text = StringHelper.normalize(text);
    try {
      // `Locale.US` is needed for the English day and month names; a new format is built each
      // call, so no parser state is shared.
      return new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss Z", Locale.US).parse(text);
    } catch(ParseException e) {
      // Turned into an unchecked exception so that `read` reports the line holding the date.
      throw new IllegalArgumentException("Cannot read the date '" + text + "'");
    }
  }

  /**
   * Returns the countries of "Austria, England and France".
   */
  private List getCountries(String names) {
    List list = new ArrayList();
    // "Austria, England and France" becomes "Austria, England,France" and then three names; empty
    // pieces are skipped.
    String[] a = StringHelper.split(StringHelper.replaceAll(names, " and ", ","), ",");
    for(int i = 0; i < a.length; i++)
      if(StringHelper.trim(a[i]).length() != 0)
        list.add(Map.getCountry(StringHelper.trim(a[i])));
    return list;
  }

  /**
   * Returns the sub-province of "St Petersburg (north coast)"; a fleet is on the sea part unless
   * a coast is given (or, for a target, the province has no sea part).
   */
  private SubProvince getSubProvince(String name, boolean fleet, boolean unit) {
    Matcher m = PROVINCE.matcher(StringHelper.trim(name));
    if(!m.matches())
      throw new IllegalArgumentException("Unknown province '" + name + "'");
    Province p = Map.getProvince(m.group(1));
    // The coast is taken from either form the pattern accepts.
    String coast = m.group(2) != null ? m.group(2) : m.group(3);
    if(coast != null)
      return p.getSubProvince(coast);
    // A fleet's own location (`unit` true) is always its sea part; a fleet's target is the sea
    // part only if the province has one, and otherwise the land part.
    if(fleet && (unit || p.hasSubProvince(Coast.SEA)))
      return p.getSubProvince(Coast.SEA);
    return p.getSubProvince(Coast.LAND);
  }

  /**
   * Returns the location of "Army Paris" or "Russian Fleet Gulf of Bothnia" (the owner is checked).
   */
  private SubProvince getLocation(String text) {
    Matcher m = UNIT.matcher(StringHelper.trim(text));
    if(!m.matches())
      throw new IllegalArgumentException("Expected 'Army X' or 'Fleet X'");
    // The owner name is only looked up, and the result is discarded.
    if(m.group(1) != null)
      Map.getCountry(m.group(1));
    return getSubProvince(m.group(3), m.group(2).equals("Fleet"), true);
  }

  /**
   * Returns the order of a result line (without country, final period and result).
   */
  private Order getOrder(Country c, String orderText) {
    Matcher m;
    // Builds and removals are recognised first, then support and convoy, and only then hold,
    // disband and moves.
    if(orderText.equals("Build waived"))
      return new Order(c, Order.TYPE_WAIVE);
    if((m = BUILD.matcher(orderText)).matches())
      return new Order(c, Order.TYPE_BUILD, getSubProvince(m.group(2), m.group(1).equals("fleet"), true));
    if((m = REMOVE.matcher(orderText)).matches()) {
      Order o = new Order(c, Order.TYPE_REMOVE, getSubProvince(m.group(3), m.group(2).equals("fleet"), true));
      if(m.group(1).startsWith("Defaults"))
        o.setResult(Order.RESULT_NOORDER);
      return o;
    }
    int k;
    if((k = orderText.indexOf(" SUPPORT ")) != -1 || (k = orderText.indexOf(" CONVOY ")) != -1) {
      SubProvince first = getLocation(orderText.substring(0, k));
      boolean convoy = orderText.startsWith(" CONVOY ", k);
      // 9 and 8 are the lengths of " SUPPORT " and " CONVOY ", so the rest starts at the supported
      // or convoyed unit.
      String rest = orderText.substring(k + (convoy ? 8 : 9));
      String[] a = StringHelper.split(rest, " -> ");
      SubProvince second = getLocation(a[0]);
      // A support without an arrow is a support to hold; a convoy always needs "Unit -> Province".
      if(a.length == 1 && !convoy)
        return new Order(c, Order.TYPE_SUPPORTHOLD, first, second);
      if(a.length != 2)
        throw new IllegalArgumentException("Expected 'Unit -> Province'");
      // Whether the target is a fleet's sea part follows the supported or convoyed unit.
      return new Order(c, convoy ? Order.TYPE_CONVOY : Order.TYPE_SUPPORTMOVE, first, second,
                       getSubProvince(a[1], second.isSea(), false));
    }
    int result = 0;
    if(orderText.endsWith(", No Order Processed")) {
      // 20 is the length of ", No Order Processed" and 30 that of ", No Order Processed
      // (DISBAND)"; the text is rewritten as a hold or disband marked as not ordered.
      orderText = orderText.substring(0, orderText.length() - 20) + " HOLD";
      result = Order.RESULT_NOORDER;
    } else if(orderText.endsWith(", No Order Processed (DISBAND)")) {
      orderText = orderText.substring(0, orderText.length() - 30) + " DISBAND";
      result = Order.RESULT_NOORDER;
    }
    Order o;
    if(orderText.endsWith(" HOLD")) {
      o = new Order(c, Order.TYPE_HOLD, getLocation(orderText.substring(0, orderText.length() - 5)));
    } else if(orderText.endsWith(" DISBAND")) {
      o = new Order(c, Order.TYPE_DISBAND, getLocation(orderText.substring(0, orderText.length() - 8)));
    } else {
      String[] a = StringHelper.split(orderText, " -> ");
      if(a.length < 2)
        throw new IllegalArgumentException("Unknown order");
      SubProvince first = getLocation(a[0]);
      List path = new ArrayList();
      path.add(first);
      for(int i = 1; i < a.length; i++)
        path.add(getSubProvince(a[i], first.isSea() || i < a.length - 1, false));
      SubProvince last = (SubProvince)path.get(path.size() - 1);
      if(path.size() > 2)
        o = new Order(c, Order.TYPE_MOVECONVOY, path);
      else if(ResultPhase != null && ResultPhase.isRetreat())
        o = new Order(c, Order.TYPE_RETREAT, first, last);
      else if(!first.isSea() && !first.canMoveTo(last))
        o = new Order(c, Order.TYPE_MOVECONVOY, first, last);
      else
        o = new Order(c, Order.TYPE_MOVE, first, last);
    }
    if(result != 0)
      o.setResult(result);
    return o;
  }

  /**
   * Returns the order of the unit in the province (from this mail's result).
   */
  private Order getOrder(Province p) {
    for(Iterator i = Orders.iterator(); i.hasNext();) {
      Order o = (Order)i.next();
      // Waive orders have no location and are skipped; the first order starting in the province is
      // returned.
      if(o.getType() != Order.TYPE_WAIVE && o.getFirst().getProvince() == p)
        return o;
    }
    throw new IllegalArgumentException("No order for the unit in " + p);
  }

  /**
   * Returns true for a line "Power: ..." of a known power.
   */
  private boolean isPowerLine(String line) {
    // A line whose name is not a country of the map is not a power line; the exception from
    // `getCountry` is caught for this.
    Matcher m = POWER_LINE.matcher(line);
    if(!m.matches())
      return false;
    try {
      Map.getCountry(m.group(1));
      return true;
    } catch(IllegalArgumentException e) {
      return false;
    }
  }

  /**
   * An error in a line of a block (the index of the line and the cause).
   */
  private static class LineException extends RuntimeException {
    /**
     * The 0-based index of the failing line in the mail's lines.
     */
    int Line;

    LineException(int line, RuntimeException cause) {
      super(cause);
      Line = line;
    }
  }

  /**
   * Returns the result bit of a marker such as "bounce" or "no convoy".
   */
  private static int getResult(String marker) {
    // Markers must match exactly in lower case after trimming; any other marker rejects the whole
    // order line.
    if(marker.equals("bounce"))
      return Order.RESULT_BOUNCE;
    if(marker.equals("cut"))
      return Order.RESULT_CUT;
    if(marker.equals("dislodged"))
      return Order.RESULT_DISLODGED;
    if(marker.equals("destroyed"))
      return Order.RESULT_DESTROYED;
    if(marker.equals("no convoy"))
      return Order.RESULT_NOCONVOY;
    if(marker.equals("void"))
      return Order.RESULT_VOID;
    if(marker.equals("no order"))
      return Order.RESULT_NOORDER;
    if(marker.equals("blocked"))
      return Order.RESULT_BLOCKED;
    throw new IllegalArgumentException("Unknown result '" + marker + "'");
  }

}
