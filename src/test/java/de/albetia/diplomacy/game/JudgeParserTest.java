/*
 * Reads the sample judge mails the way a GameGroup does. setUp gives each test a fresh group,
 * judge list and parser. parse feeds the sample files through readMessage and parse in name order
 * and then processes the games, and the string helpers turn orders, units and centres into sorted
 * text for comparison. Other tests give the parser bare judge texts built on HEADER to check
 * result kinds, rollback and error reporting. The last test reads the mbox copy of the same mails
 * and shows that a second reading leaves the game unchanged.
 */
package de.albetia.diplomacy.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.Phase;
import de.albetia.util.MBoxReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Reads the sample game of src/test/resources/judge-mail/ as a GameGroup drives the parser.
 */
public class JudgeParserTest {

  private static final File DIR = new File("src/test/resources/judge-mail");
  /**
   * Judge-mail header lines naming judge, game and variant, so the bare result texts below are
   * matched to the sample game.
   */
  private static final String HEADER = ":: Judge: USDP  Game: testgame  Variant: Standard\n\n";

  private GameGroup Group;
  private List Judges;
  private JudgeParser Parser;

  @Before
  public void setUp() {
    Group = new GameGroup();
    Group.setMapPath("maps");
    Judges = new ArrayList();
    // The single judge the parser knows; the errors test shows a mail from another sender failing.
    Judges.add(new Judge("USDP", "dpjudge@diplom.org", "", ""));
    Parser = new JudgeParser(Group, Judges);
  }

  private File[] files() {
    File[] files = new File(DIR, "testgame (USDP)").listFiles();
    // Sorting by name gives the mails in sequence, which matters because the parser builds the
    // game mail by mail.
    Arrays.sort(files);
    return files;
  }

  /** Parses the sample mails whose names start below the given number and processes the turns. */
  private Game parse(String upTo) throws Exception {
    File[] files = files();
    Game game = null;
    // Names are compared as strings, so "00060" reads only the mails named below it and "99999"
    // reads all of them; the game of the last mail read is returned.
    for(int i = 0; i < files.length && files[i].getName().compareTo(upTo) < 0; i++) {
      InputStream in = new FileInputStream(files[i]);
      game = Parser.parse(JudgeParser.readMessage(in, Judges));
      in.close();
    }
    // processGames runs once after all mails are parsed and before any test looks at units or
    // centres.
    Group.processGames();
    return game;
  }

  private static String orders(Turn turn) {
    // A TreeSet sorts the order texts and drops exact duplicates, so the result does not depend on
    // the order the parser stored them in.
    Collection list = new TreeSet();
    for(Iterator i = turn.getOrders().iterator(); i.hasNext();)
      list.add(((Order)i.next()).toString(Order.TOSTRING_COUNTRY | Order.TOSTRING_SHORT | Order.TOSTRING_RESULT, null));
    return list.toString();
  }

  private static String units(Map units) {
    Collection list = new TreeSet();
    for(Iterator i = units.values().iterator(); i.hasNext();) {
      Unit u = (Unit)i.next();
      list.add(u.getCountry().getAbbreviation() + ": " + u.toString(Unit.TOSTRING_SHORT | Unit.TOSTRING_RETREATS));
    }
    return list.toString();
  }

  private static String centers(Turn turn, Country c) {
    StringBuffer b = new StringBuffer();
    for(Iterator i = turn.getCenters(c).iterator(); i.hasNext();)
      b.append(((de.albetia.diplomacy.map.Province)i.next()).getAbbreviation()).append(' ');
    // Province abbreviations in list order, then the country's build count, for example "Bud Gre
    // Ser Tri Vie 2".
    return b.toString() + turn.getBuilds(c);
  }

  private static String snapshot(Game game) {
    // Joins the description with each turn's text, units, deadline, date, press and diary into one
    // string, so two readings can be compared with a single equals.
    StringBuffer b = new StringBuffer(game.getDescription());
    for(Iterator i = game.getTurns().iterator(); i.hasNext();) {
      Turn t = (Turn)i.next();
      b.append(t.toString(0xff)).append(units(t.getUnits())).append(t.getDeadline()).append(game.getTurnDate(t.getNumber()))
       .append(game.getMessages(t.getNumber())).append(game.getDiaryEntries(t.getNumber()));
    }
    return b.toString();
  }

  @Test
  public void sampleGame() throws Exception {
    Game game = parse("99999");
    assertEquals(1, Group.getGames().size());
    assertSame(game, Group.getGame("testgame", "USDP"));
    assertEquals("France", game.getIdentity().getName());
    List turns = new ArrayList(game.getTurns());
    String phases = "";
    for(Iterator i = turns.iterator(); i.hasNext();)
      phases += ((Turn)i.next()).getPhase().toShortString() + " ";
    // The phases come in play order, ending with the spring movement that follows the first
    // winter.
    assertEquals("S1901M F1901M F1901R W1901A S1902M ", phases);
    Turn s01 = (Turn)turns.get(0), f01 = (Turn)turns.get(1), r01 = (Turn)turns.get(2), w01 = (Turn)turns.get(3), s02 = (Turn)turns.get(4);

    assertEquals("[A: A Bud-Ser, A: A Vie-Gal, A: F Tri-Alb, E: A Lvp-Yor, E: F Edi-Nwg, E: F Lon-Nth, F: A Mar S A Par-Bur, "
        + "F: A Par-Bur, F: F Bre-Mao, G: A Ber-Kie, G: A Mun-Bur (B), G: F Kie-Den, I: A Rom-Apu, I: A Ven H, I: F Nap-Ion, "
        + "R: A Mos-Ukr, R: A War H, R: F Sev-Bla (B), R: F Stp(sc)-Bot, T: A Con-Bul, T: A Smy-Con, T: F Ank-Bla (B)]", orders(s01));
    assertEquals("[A: A Gal-Rum (B DI), A: A Ser S F Alb-Gre (C), A: F Alb-Gre, E: A Yor H, E: F Nth-Bel (B), E: F Nwg-Nor, "
        + "F: A Bur-Bel (B), F: A Mar-Spa, F: F Mao-Por, G: A Kie-Hol, G: A Mun-Ruh, G: F Den S F Bot-Swe, I: A Apu-Ion-Tun, "
        + "I: A Ven H, I: F Ion C A Apu-Tun, R: A Ukr S A War-Gal, R: A War-Gal, R: F Bot-Swe, R: F Sev-Rum (B), "
        + "T: A Bul-Ser (B), T: A Con H, T: F Ank-Bla]", orders(f01));
    assertEquals("[A: A Gal-Vie]", orders(r01));
    assertEquals("[A: B A Bud, A: B F Tri, E: B F Edi, F: B A Mar, F: B A Par, G: B A Ber, G: B F Kie, I: W, R: B F Stp(nc), T: B A Smy]",
        orders(w01));
    // The last turn has only started, so its orders are not yet known.
    assertFalse(s02.areOrdersKnown());

    assertEquals("[A: A Gal, A: A Ser, A: F Alb, E: A Yor, E: F Nth, E: F Nwg, F: A Bur, F: A Mar, F: F Mao, G: A Kie, G: A Mun, "
        + "G: F Den, I: A Apu, I: A Ven, I: F Ion, R: A Ukr, R: A War, R: F Bot, R: F Sev, T: A Bul, T: A Con, T: F Ank]", units(f01.getUnits()));
    assertEquals("[A: A Ser, A: F Gre, E: A Yor, E: F Nor, E: F Nth, F: A Bur, F: A Spa, F: F Por, G: A Hol, G: A Ruh, G: F Den, "
        + "I: A Tun, I: A Ven, I: F Ion, R: A Gal, R: A Ukr, R: F Sev, R: F Swe, T: A Bul, T: A Con, T: F Bla]", units(r01.getUnits()));
    assertEquals("[A: A Gal [Boh, Bud, Sil, Vie]]", units(r01.getDislodgedUnits()));
    // The 21 units after the retreat turn, plus Austria's retreated army, plus nine builds with
    // Italy waiving, give 31.
    assertEquals(31, s02.getUnits().size());
    // In the sorted list, the Russian fleet built on the north coast is entry 25.
    assertEquals("R: F Stp(nc)", units(s02.getUnits()).split(", ")[25]);

    // One entry per country in the map's country order, giving owned centres and then the builds
    // of the winter turn.
    String[] expected = { "Bud Gre Ser Tri Vie 2", "Edi Lvp Lon Nor 1", "Bre Mar Par Por Spa 2", "Ber Den Hol Kie Mun 2",
                          "Nap Rom Tun Ven 1", "Mos Sev Stp Swe War 1", "Ank Bul Con Smy 1" };
    int k = 0;
    for(Iterator i = game.getMap().getCountries().iterator(); i.hasNext(); k++) {
      Country c = (Country)i.next();
      assertEquals(expected[k], centers(w01, c));
      assertEquals(w01.getCenters(c), s02.getCenters(c));
    }
    // Builds belong to the adjustment turn, so the new spring turn has none.
    assertNull(s02.getBuilds());

    // Locale.US makes the English day and month names parse whatever the default locale is.
    SimpleDateFormat f = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss Z", Locale.US);
    assertEquals(f.parse("Mon Jan 10 2005 23:30:00 -0800"), s01.getDeadline());
    assertEquals(f.parse("Thu Jan 13 2005 23:30:00 -0800"), f01.getDeadline());
    assertEquals(f.parse("Tue Jan 18 2005 23:30:00 -0800"), s02.getDeadline());
    assertEquals(f.parse("Sat Jan 15 2005 10:06:02 -0800"), game.getTurnDate(5));
    // Setting the date to null clears it.
    game.setTurnDate(5, null);
    assertNull(game.getTurnDate(5));
  }

  @Test
  public void pressAndDiary() throws Exception {
    // Reads the mails named below "00120", which include the press and both copies of the diary
    // entry.
    Game game = parse("00120");
    List messages = game.getMessages(5);
    assertEquals(3, messages.size());
    // The press comes back in the order it was read: the broadcast first, then the two private
    // messages.
    Message broadcast = (Message)messages.get(0);
    assertTrue(broadcast.isBroadcast());
    assertEquals("England", broadcast.getFrom().getName());
    assertTrue(broadcast.getMessageText().startsWith("To all the powers of Europe:\n\nEngland has no designs"));
    assertTrue(broadcast.getMessageText().endsWith("argue about.\n\nJohn Smith\nEngland"));
    Message press = (Message)messages.get(1);
    assertEquals("Germany", press.getFrom().getName());
    assertEquals("[France]", press.getTo().toString());
    assertTrue(press.getMessageText().indexOf("From now on") != -1 && press.getMessageText().endsWith("Grüße aus Berlin,\nJörg"));
    Message own = (Message)messages.get(2);
    assertEquals("France", own.getFrom().getName());
    assertEquals("[England]", own.getTo().toString());
    assertTrue(own.getMessageText().startsWith("John,") && own.getMessageText().endsWith("Marie"));
    // Texts with the same hash ("Aa", "BB") and no known recipients are two messages; a character
    // beyond 0xFFFF is one reference in HTML.
    game.createMessage(false, own.getFrom(), false, null, false, Collections.EMPTY_LIST, "Aa \uD83D\uDE00", null);
    Message other = game.createMessage(false, own.getFrom(), false, null, false, Collections.EMPTY_LIST, "BB \uD83D\uDE00", null);
    // The two new messages join the three read ones for turn 5.
    assertEquals(5, game.getMessages(5).size());
    // The surrogate pair is written as one decimal character reference, not two.
    assertTrue(other.toString(Message.TOSTRING_BODY | Message.TOSTRING_HTML, null).endsWith("BB &#128512;"));

    // 00090 and 00110 are the same entry.
    List diary = game.getDiaryEntries(5);
    // Two mails carrying the same diary entry give one entry.
    assertEquals(1, diary.size());
    DiaryEntry entry = (DiaryEntry)diary.get(0);
    assertEquals("France", entry.getFrom().getName());
    assertEquals(1, entry.getNumber());
    assertEquals(new Phase("S1902M"), entry.getPhase());
    assertTrue(entry.getText().startsWith("Spring 1902.") && entry.getText().endsWith("Watch the German army in Ruhr."));
  }

  @Test
  public void summaryAndParameters() throws Exception {
    Game game = parse("99999");
    assertEquals("18", game.getParameter("Winning Centers"));
    assertEquals("Any", game.getParameterValue("Access", "Level"));
    assertTrue(game.hasParameterFlag("Flags", "DIAS"));
    // The variant is not returned as a parameter, and with no options the option list is empty.
    assertNull(game.getParameter("Variant"));
    assertTrue(game.getOptions().isEmpty());
    assertEquals(7, game.getVictors().size());
    assertFalse(game.wasConceded());
    assertEquals(new Phase("F1901B"), game.getLastPhase());
    assertEquals("", game.getComment());
    // Person info is compared in its text form, name and address as the mails give them.
    Collection infos = new ArrayList();
    for(Iterator i = game.getPersonInfo().iterator(); i.hasNext();)
      infos.add(i.next().toString());
    assertTrue(infos.contains("\"Jörg Müller\" <jmueller@example.org>"));
    assertTrue(infos.contains("\"Helen Marsh\" <gm@example.com>"));
    assertTrue(infos.contains("sreed@example.com"));

    // Bare text: the judge and game come from the text.
    setUp();
    // The word after the map name on the variant line becomes the option list, here Gunboat.
    game = Parser.parse("The parameters for 'other' are as follows:\n  Variant:  Standard, Gunboat.\n  Winning Centers: 17.\n");
    assertSame(game, Group.getGame("other", "USDP"));
    assertEquals("[Gunboat]", game.getOptions().toString());
    assertEquals("17", game.getParameter("Winning Centers"));
  }

  @Test
  public void resultKinds() throws Exception {
    // Reads up to the retreat and adjustment turns, then feeds hand-written result texts, each
    // prefixed with HEADER so they apply to the sample game.
    Game game = parse("00060");
    // Each judge remark becomes a short code: void gives V and no order processed gives NO. No
    // convoy gives NC, and the dislodged Bulgarian army, destroyed for lack of retreats, shows DE.
    Parser.parse(HEADER + "Movement results for Spring of 1902. (testgame.005)\n\n"
        + "Austria: Army Serbia SUPPORT Army Budapest -> Rumania. (*void*)\n"
        + "Austria: Army Vienna, No Order Processed.\n\n"
        + "Italy: Army Tunis -> Ionian Sea -> Greece. (*no convoy*)\n"
        + "Italy: Fleet Ionian Sea CONVOY Army Tunis -> Greece. (*void*)\n\n"
        + "Turkey: Army Bulgaria HOLD. (*dislodged*)\n\n"
        + "The Turkish Army in Bulgaria with no valid retreats was destroyed.\n\n"
        + "The next phase of 'testgame' will be Movement for Fall of 1902.\n");
    assertEquals("[A: A Ser S A Bud-Rum (V), A: A Vie H (NO), I: A Tun-Ion-Gre (NC), I: F Ion C A Tun-Gre (V), T: A Bul H (DE)]",
        orders(game.getTurn(5)));
    // Turn 6 holds only the Austrian and Italian units of these orders, and the Turkish army is
    // gone.
    assertEquals("[A: A Ser, A: A Vie, I: A Tun, I: F Ion]", units(game.getTurn(6).getUnits()));

    // A later text replaces the results of an earlier turn, so turn 3 now has a bounce that
    // destroys the retreating army.
    Parser.parse(HEADER + "Retreat results for Fall of 1901.  (testgame.003)\n\n"
        + "Austria:                  Army  Galicia -> Bohemia. (*bounce, destroyed*)\n");
    assertEquals("[A: A Gal-Boh (B DE)]", orders(game.getTurn(3)));

    Parser.parse(HEADER + "Adjustment results for Winter of 1901.  (testgame.004)\n\n"
        + "Turkey:                   Removes the fleet in the Black Sea.\n"
        + "Austria:                  Defaults, removing the army in Vienna.\n"
        + "Italy:                    2 builds pending.\n");
    // Italy's two pending builds become two identical waive orders, so the TreeSet shows them once
    // while the turn holds four orders.
    assertEquals("[A: R A Vie (NO), I: W (NO), T: R F Bla]", orders(game.getTurn(4)));
    assertEquals(4, game.getTurn(4).getOrders().size());
  }

  @Test
  public void rollback() throws Exception {
    Game game = parse("00060");
    Parser.parse(HEADER + "Game 'testgame' rolled back to turn 2.\n");
    assertEquals(2, game.getTurns().size());
    // The orders stay, without their results.
    assertTrue(orders(game.getTurn(2)).startsWith("[A: A Gal-Rum, A: A Ser S F Alb-Gre, "));
  }

  @Test
  public void errors() throws Exception {
    // A game that a failing mail created is removed again.
    try {
      Parser.parse(":: Judge: USDP  Game: newgame  Variant: Standard\n:: Deadline: S1901M Mon Jan 10 2005 23:30:00 -0800\n\n"
          + "Movement results for Spring of 1901. (newgame.001)\n\nAustria: Army Budapest -> Nowhere.\n");
      fail();
    } catch(JudgeParseException e) {
      assertEquals(6, e.getLineNumber());
      assertTrue(e.getMessage(), e.getMessage().indexOf("Unknown province 'Nowhere'") != -1);
    }
    assertTrue(Group.getGames().isEmpty());

    // A line it cannot read: the error names it and its line number, and the game keeps its turns.
    Game game = parse("00020");
    InputStream in = new FileInputStream(files()[1]);
    String body = JudgeParser.readMessage(in, Judges).getBody();
    in.close();
    try {
      Parser.parse(body.replaceFirst("Serbia\\.", "Serbiax."));
      fail();
    } catch(JudgeParseException e) {
      assertEquals(6, e.getLineNumber());
      assertTrue(e.getMessage(), e.getMessage().indexOf("Serbiax") != -1);
    }
    assertEquals(1, game.getTurns().size());
    assertSame(game, Group.getGame("testgame", "USDP"));

    // A mail with an error, and a mail about no game.
    try {
      // A mail from an unknown sender fails before any body line, so the line number is 0.
      Parser.parse(read("From: someone@example.com\r\nSubject: x\r\nDate: Mon, 3 Jan 2005 19:12:46 -0800\r\n\r\nHello\r\n"));
      fail();
    } catch(JudgeParseException e) {
      assertEquals(0, e.getLineNumber());
    }
    // A mail from the judge that names no game yields null rather than an error.
    assertNull(Parser.parse(read("From: dpjudge@diplom.org\r\nSubject: Re: hello\r\nDate: Mon, 3 Jan 2005 19:12:46 -0800\r\n\r\nHello\r\n")));
  }

  private JudgeEmailMessage read(String text) throws Exception {
    // ISO-8859-1 turns each char into one byte, matching how the sample files are read.
    return JudgeParser.readMessage(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), Judges);
  }

  @Test
  public void sameMailsTwice() throws Exception {
    // The folder, then the same mails from the mbox.
    Game game = parse("99999");
    String before = snapshot(game);
    InputStream in = new FileInputStream(new File(DIR, "testgame.mbox"));
    MBoxReader mbox = new MBoxReader(in);
    int n = 0;
    // Each mbox mail must map to the same game object rather than create a second one.
    for(String s = mbox.readMessage(); s != null; s = mbox.readMessage(), n++)
      assertSame(game, Parser.parse(read(s)));
    in.close();
    Group.processGames();
    assertEquals(13, n);
    // All 13 mails were parsed a second time, and the unchanged snapshot shows they added or
    // altered nothing.
    assertEquals(before, snapshot(game));
  }

}
