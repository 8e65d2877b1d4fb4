/*
 * Classifies one e-mail from a judge and works out which game it concerns. The constructor reads
 * the Subject, From or Sender, Date and plain-text body headers, then looks up the sender's
 * address among the known judges. It then derives the game name and a type from subject prefixes
 * and from marker lines in the body. Problems are stored in Error rather than thrown, and the
 * first structural mismatch ends the constructor early. The getters only read the results stored
 * at construction.
 */
package de.albetia.diplomacy.game;

import de.albetia.helper.StringHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Collection;

import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

/**
 * Represents an e-mail message from the judge.
 */
public class JudgeEmailMessage {

  // Type
      /**
   * The message informs about changes of a game that are not described by other message types.
   */
  public static final int TYPE_GAME = 2;

  /**
   * The message is press (diary entries and/or broadcast messages).
   */
  public static final int TYPE_PRESS = 1;

  /**
   * The message contains the result of a game.
   */
  public static final int TYPE_RESULT = 0;

  /**
   * Unknown message type.
   */
  public static final int TYPE_OTHER = 3;

  /**
   * Returns JudgeEmailMessage.TYPE_RESULT, TYPE_PRESS, TYPE_GAME or TYPE_OTHER.
   */
  public int getType() {
    return Type;
  }

  // Error
      /**
   * Returns the error message, or null if no error occurred.
   */
  public String getError() {
    return Error;
  }

  // Fields
      private int Type;
  private String Sender;
  private String Subject;
  private String Date;
  private String Body;
  private Judge judge;
  private String Game;
  private String Error;

  // Construction
      /**
   * Returns message info of the specified e-mail message.
   * @param msg an e-mail message
   * @param judges a collection of <code>Judge</code> objects
   */
  public JudgeEmailMessage(javax.mail.Message msg, Collection judges) {
    // Defaults are set first so that the getters and toString return non-null strings even when
    // the constructor returns early; Type stays TYPE_OTHER unless a pattern below matches.
    Type = TYPE_OTHER;
    Error = null;
    Sender = "";
    Subject = "";
    Date = "";
    Body = "";
    judge = null;
    Game = null;
    String text;
    int i;

    try {
      // The four header checks do not return on failure, so a later problem overwrites an earlier
      // message and Error holds the last one found; the single check after the body decides
      // whether to go on.
      Subject = msg.getSubject();
      if(Subject == null) {
        Error = "Message has no Subject header";
        Subject = "";
      }
      String[] sender = msg.getHeader("From");
      if(sender == null) {
            sender=msg.getHeader("Sender");
      }
      if(sender == null) {
        Error = "Message has neither From nor Sender header";
      } else {
        // Only the first header value is used; MimeUtility decodes encoded words, and if the
        // charset is unsupported the raw header text is kept.
        Sender = sender[0];
        try {
          Sender = MimeUtility.decodeText(Sender);
        } catch(UnsupportedEncodingException e) {}
      }
      String[] date = msg.getHeader("Date");
      if(date == null) {
            Error = "Message has no Date header";
      } else {
            Date = date[0];
        try {
          // The parsed date is discarded; parsing only validates the header, and Date keeps the
          // raw string.
          new MailDateFormat().parse(Date);
        } catch(ParseException e) {
          Error = "Illegal date format in Date header";
        }		
      }
      Object content = msg.getContent();
      if(!(content instanceof String)) {
        Error = "Message body not plain text";
      } else {
        Body = (String)content;
      }
      if(Error != null)
        return;
      // Wrapping the body in CRLF lets markers that begin with "\r\n" match on the first line too;
      // all body searches below assume CRLF line endings.
      text = "\r\n" + Body + "\r\n";
      // The name is null, so the judge is matched by address alone; Judge.getJudge strips a "Name
      // <addr>" form down to the address before comparing case-insensitively.
      judge = Judge.getJudge(judges, null, Sender);
      if(judge == null) {
            Error = "Unknown judge e-mail address (you can edit the judges in the preferences dialog)";
        return;
      }
      String judgeName = judge.getName();
      if(Subject.startsWith("Re:")) {
        // The markers are tried in order and the first one found wins; its index picks the branch:
        // 0 to 2 mean a result with the game in quotes, 3 and 4 press with " in 'X':", and 5 and 6
        // a diary entry with a ":: Judge:" line.
        String[] tests = new String[] { "\r\nSummary of game '", "\r\nHistory information for game '", "\r\nThe parameters for '", "\r\nBroadcast message sent:", "\r\nMessage sent to ", "\r\nRecording new diary entry #", "\r\nDiary entry " };
        int ii, n = 0;
        for(ii = 0; ii < tests.length; ii++) {
          n = text.indexOf(tests[ii]);
          if(n != -1)
            break;
        }
        if(ii == tests.length) { // not recognized
          return;
        } else if(ii < 3) { // type: result
          n += tests[ii].length();
          // The game name runs from the end of the marker to the next quote, and the quote must
          // appear before the line ends; for example "\r\nSummary of game 'abc' ..." gives Game
          // "abc".
          i = text.indexOf('\'', n);
          if(i == -1 || text.indexOf("\r\n", n) < i) {
            Error = "Expected '" + tests[ii].substring("\r\n".length()) + "X' ...'";
            return;
          }
          Game = text.substring(n, i);
          Type = TYPE_RESULT;
        } else if(ii < 5) { // type: press
          // The header ends at the quote before "':" followed by a blank line, so the slice after
          // " in '" excludes the closing quote; "... in 'abc':" gives "abc". An "End of message."
          // line must also follow.
          i = text.indexOf("':\r\n\r\n", n);
          if(i == -1) {
            Error = "Expected '... in 'X':'";
            return;
          }
          String line = StringHelper.normalize(text.substring(n, i));
          String marker = " in '";
          int k = line.indexOf(marker);
          if(k == -1) {
            Error = "Expected '... in 'X':'";
            return;
          }
          if(text.indexOf("\r\nEnd of message.", i) == -1) {
            Error = "Expected 'End of message.'";
            return;
          }
          Game = line.substring(k + marker.length());
          Type = TYPE_PRESS;
        } else {
          Game = null;
          String marker = "\r\n:: Judge: ";
          i = text.indexOf(marker);
          if(i != -1) {
            n = text.indexOf("\r\n", i + marker.length());
            if(n != -1) {
              // The words are expected as ":: Judge: NAME Game: G"; Game is taken from the fifth
              // word only when the third equals this judge's name and the fourth is "Game:",
              // otherwise it stays null and the error below is set.
              String w[] = StringHelper.split(StringHelper.normalize(text.substring(i, n)), " ");
              if(w.length >= 5) {
                if(w[2].equalsIgnoreCase(judgeName) && w[3].equals("Game:"))
                  Game = w[4];
              }
            }
          }
          if(Game == null) {
            Error = "Expected ':: Judge: X  Game: Y  Variant: Z'";
            return;
          }
          Type = TYPE_PRESS;
        }
      } else if(Subject.startsWith("Diplomacy results ")) {
        // Exactly four words are required, and the third word is the game; for example "Diplomacy
        // results abc X" gives "abc".
        String w[] = StringHelper.split(StringHelper.normalize(Subject), " ");
        if(w.length != 4) {
          Error = "Unexpected subject";
          return;
        }

        Game = w[2];
        Type = TYPE_RESULT;
      } else if(Subject.startsWith("Diplomacy game ")) {
        String w[] = StringHelper.split(StringHelper.normalize(Subject), " ");
        // Only the form "Diplomacy game abc starting" is accepted.
        if(w.length != 4 || !w[3].equals("starting")) {
          Error = "Unexpected subject";
          return;
        }
        Game = w[2];
        Type = TYPE_RESULT;
      } else if(Subject.startsWith("Diplomacy notice: ")) {
        // The subject gives only the game; the body text decides the type. Rollback, draw and
        // deadline notices for this game count as results, broadcasts and messages count as press,
        // and anything else is TYPE_GAME.
        String w[] = StringHelper.split(StringHelper.normalize(Subject), " ");
        if(w.length != 3) {
          Error = "Unexpected subject";
          return;
        }
        Game = w[2];

        if(text.indexOf("\r\nGame '" + Game + "' rolled back to turn ") != -1) {
          Type = TYPE_RESULT;
        } else if(text.indexOf("\r\nGame '" + Game + "' has been declared a draw between ") != -1) {
          Type = TYPE_RESULT;
        } else if(text.indexOf(" as Master set the deadline\r\nfor game '" + Game + "' to ") != -1) {
          Type = TYPE_RESULT;
        } else if(text.indexOf("\r\nBroadcast message ") != -1 ||
                  text.indexOf("\r\nMessage ") != -1) {
          Type = TYPE_PRESS;
        } else {
          Type = TYPE_GAME;
        }

      } else {

        // The judge-name prefix is compared case-insensitively, and the late-notice prefix is cut
        // off before splitting, so both forms yield the same word layout.
        if(StringHelper.startsWithIgnoreCase(Subject, judgeName + ":") ||
           StringHelper.startsWithIgnoreCase(Subject, "[You are late!] " + judgeName + ":")) {

          // Analyze subject
                  String w[];
          if(StringHelper.startsWithIgnoreCase(Subject, judgeName + ":")) {
            w = StringHelper.split(StringHelper.normalize(Subject), " ");
          } else { // Prefix "[You are late!] "
            w = StringHelper.split(StringHelper.normalize(Subject.substring("[You are late!] ".length())), " ");
          }
          if(w.length < 4 || !w[1].equals("-") && !w[1].equals("diary")) {
            Error = "Unexpected subject";
            return;
          }
          // The game is the rest of the first word after "NAME:"; for example "J:abc - S1901M
          // Results" gives Game "abc", four words, and w[3] "Results", so the type is TYPE_RESULT.
          Game = w[0].substring(judgeName.length() + ":".length());
          if(w[1].equals("diary")) {
            Type = TYPE_PRESS;
          } else if(w.length == 4 && w[3].equals("Results")) {
            Type = TYPE_RESULT;
          } else if(w.length == 5 && w[3].equals("Blind") && w[4].equals("Results")) {
            Type = TYPE_RESULT;
          } else if(w.length == 6 && w[3].equals("Rollback") && w[4].equals("to")) {
            Type = TYPE_RESULT;
          } else if(w.length == 5 && w[3].equals("Game") && w[4].equals("Starting")) {
            Type = TYPE_RESULT;
          } else if(w.length == 5 && w[3].equals("Victory:")) {
            Type = TYPE_RESULT;
          } else if(w.length == 7 && w[3].equals("Game") && w[4].equals("Conceded")) {
            Type = TYPE_RESULT;
          } else if(w.length == 6 && w[3].equals("Draw") && w[4].equals("Declared:")) {
            Type = TYPE_RESULT;
          } else if(w.length >= 5 && w[3].equals("Deadline") && w[4].equals("Adjustment")) { 
            Type = TYPE_RESULT;
          } else if(w[3].equals("Press")) {
            Type = TYPE_PRESS;
          } else if(w[3].equals("Broadcast")) {
            Type = TYPE_PRESS;
          } else {
            Type = TYPE_GAME;
          }
        } else { // Subject starting with "Diplomacy"
          // This fallback needs "Diplomacy" as the first word; each recognised form takes the game
          // from a different word position, and every branch that does not return ends at
          // TYPE_GAME.
          String w[] = StringHelper.split(StringHelper.normalize(Subject), " ");
          if(w.length < 3 || !w[0].equals("Diplomacy")) {
            Error = "Unexpected subject";
            return;
          }
          if(w.length == 4 && w[1].equals("waiting")) {
            Game = w[2];
          } else if(w.length == 4 && w[1].equals("deadline") && w[2].equals("missed:")) {
            Game = w[3];
          } else if(w.length == 5 && w[1].equals("pending") && w[2].equals("orders")) {
            Game = w[3];
          } else if(w.length == 3 && w[1].equals("time-warp:")) {
            Game = w[2];
          } else if (w.length == 3 && w[1].equals("signup") && w[2].equals("waiting")) {
          
              Game = null;
            final String marker = "\r\n:: Judge: ";
            i = text.indexOf(marker);
            if(i != -1) {
              final int n = text.indexOf("\r\n", i + marker.length());
              if(n != -1) {
                final String judgeWords[] = StringHelper.split(StringHelper.normalize(text.substring(i, n)), " ");
                if(judgeWords.length >= 5) {
                  if(judgeWords[2].equalsIgnoreCase(judgeName) && judgeWords[3].equals("Game:"))
                    Game = judgeWords[4];
                }
              }
            }
            if (Game == null) {
              Error = "Expected ':: Judge: X  Game: Y  Variant: Z'";
              return;
            }

          } else if(w.length == 3 && w[1].equals("map") && w[2].equals("request") // Map request
                    ||
                    w.length == 4 && w[1].equals("map") && w[2].equals("for") // Map file delivery
                    ||
                    w.length == 3 && w[1].equals("file") // File request/delivery
                   ) {
            // Map and file requests or deliveries end here with no error, a null Game and
            // TYPE_OTHER.
            return;
          } else {
            Error = "Unexpected subject";
            return;
          }
          Type = TYPE_GAME;
        }
      }
    } catch(Exception e) {
      // Any exception from header or content access, or from a substring, becomes the error text;
      // fields set before the failure keep their values.
      Error = StringHelper.getMessage(e);
    }
  }

  // Get
      /**
   * Returns the message sender (the contents of the e-mail's "From" or "Sender" header).
   */
  public String getSender() {
    return Sender;
  }

  /**
   * Returns the message subject (of the e-mail).
   */
  public String getSubject() {
    return Subject;
  }

  /**
   * Returns the message date (as specified in the Date header).
   */
  public String getDate() {
    return Date;
  }

  /**
   * Returns the message body.
   */
  public String getBody() {
    return Body;
  }

  /**
   * Returns the judge that sent the message.
   */
  public Judge getJudge() {
    return judge;
  }

  /**
   * Returns the derived game name.
   */
  public String getGame() {
    return Game;
  }

  /**
   * Returns the message as text.
   */
  public String toString() {
    // The text is rebuilt from the stored fields, so it shows the decoded sender and only these
    // three headers.
    return "From: " + Sender + "\r\n" +
           "Subject: " + Subject + "\r\n" +
           "Date: " + Date + "\r\n" +
           "\r\n" +
           Body;
  }

}
