package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.helper.StringHelper;

/**
 * A diary entry.
 * @see de.albetia.diplomacy.game.Game
 */
public class DiaryEntry implements java.io.Serializable, Comparable {

  // Fields
      private static final long serialVersionUID = 6274978154715306035L;
  private Person From; // may be null
  private int Number; // Or -1
  private String Text;
  private Phase Phase;
  private int MessageNumber; // Message count, not diary entry count

  /**
   * Creates a new diary entry.
   * @param from the sender of the entry (may be null)
   * @param number the diary entry number: -1 if not numbered
   * @param text the body of the entry
   * @param phase the phase of the game in which the entry was submitted
   * @param messageNumber the message number
   */
  public DiaryEntry(Person from, int number, String text, Phase phase, int messageNumber) {
    From = from;
    Number = number;
    Text = text;
    Phase = phase;
    MessageNumber = messageNumber;
  }

  /**
   * Returns the sender of the diary entry (may be null).
   */
  public Person getFrom() {
    return From;
  }

  /**
   * Returns the diary entry number: -1 if not numbered.
   */
  public int getNumber() {
    return Number;
  }

  /**
   * Returns the body of the entry.
   */
  public String getText() {
    return Text;
  }

  /**
   * Returns the phase of the game in which the entry was submitted.
   */
  public Phase getPhase() {
    return Phase;
  }

  /**
   * Returns the message number.
   */
  public int getMessageNumber() {
    return MessageNumber;
  }

  /**
   * Checks if this diary entry should be visible for the specified person.
   * @param person a person
   * @return Returns true if <code>person</code> is equal to
   * <code>Person.MASTER</code> or this entry's sender.
   */
  public boolean isVisible(Person person) {
    // Identity comparison, so an equal but distinct Person instance is not treated as the master
    // or the sender.
    if(person != Person.MASTER && person != From)
        return false;
    return true;
  }

  /**
   * Checks if another diary entry is equal to this one (according to the value of the "message number" property).
   */
  public boolean equals(Object other) {
    // Equality depends only on MessageNumber, so two entries with the same message number but
    // different text or sender are equal; this keeps equals consistent with compareTo and
    // hashCode.
    if(other != this &&
      (
        !(other instanceof DiaryEntry) || ((DiaryEntry)other).MessageNumber != MessageNumber
      )
    )
        return false;
    return true;
  }

  /**
   * Compares this diary entry with another one by the value of the "message number" property.
   */
  public int compareTo(Object other) {
    // Throws ClassCastException if other is not a DiaryEntry.
    int omn = ((DiaryEntry)other).MessageNumber;
    if(MessageNumber < omn)
        return -1;
    if(MessageNumber == omn)
        return 0;
    return 1;
  }

  /**
   * Must stay derived from MessageNumber alone, matching equals.
   */
  public int hashCode() {
    return MessageNumber;
  }

  // toString
      /**
   * Use body text in {@link #toString(int)}.
   */
  public static final int TOSTRING_BODY = 1;

  /**
   * Use the short form.
   */
  public static final int TOSTRING_SHORT = 2;

  /**
   * Output HTML.
   */
  public static final int TOSTRING_HTML = 4;

  /**
   * Use CSS for the sender's name.
   */
  public static final int TOSTRING_CSS = 8;

  /**
   * Returns a string representation of the diary entry.
   * @param flags flags (like {@link #TOSTRING_BODY}).
   */
  public String toString(int flags) {

    // flags for the sender's name
            int pf = 0;
    // Maps these flags onto the bit values passed to Person.toString(int): short 1, HTML 2, CSS 4.
    // Example: TOSTRING_HTML|TOSTRING_CSS (12) becomes 6.
    if((flags & TOSTRING_SHORT) != 0)
        pf |= Person.TOSTRING_SHORT;
    if((flags & TOSTRING_HTML) != 0)
        pf |= Person.TOSTRING_HTML;
    if((flags & TOSTRING_CSS) != 0)
        pf |= Person.TOSTRING_CSS;

    // Generate string
            StringBuffer sb = new StringBuffer();

    // First line
            if((flags & TOSTRING_HTML) != 0 && (flags & TOSTRING_BODY) != 0)
        sb.append("<b>");
    if((flags & TOSTRING_SHORT) != 0)
        sb.append("Entry");
    else
        sb.append("Diary entry");
    // -1 marks an unnumbered entry, so no number is printed.
    if(Number != -1) {
      sb.append(" ");
      sb.append(Number);
    }
    if(From != null) {
      sb.append(" from ");
      sb.append(From.toString(pf));
    }
    if((flags & TOSTRING_BODY) != 0) {
      if((flags & TOSTRING_HTML) != 0) { // Use HTML lines
            // Closes the <b> opened above, which is always open here because both HTML and BODY
            // are set.
            sb.append("</b><br/>\r\n<br/>\r\n");
        String[] lines = StringHelper.split(Text, "\n");
        for(int j = 0; j < lines.length; j++) {
          String line = lines[j];
          int i = 0;
          int l = line.length();
          // Leading spaces are skipped only to test the first other character; they stay in the
          // output. A line whose first non-space character is '>' is set in italics.
          while(i < l && line.charAt(i) == ' ')
            i += 1;
          boolean quoted = i < l && line.charAt(i) == '>';
          if(quoted)
            sb.append("<i>");
          // '@' is replaced after XML escaping, so the '&' of "&#64;" is not escaped again.
          sb.append(StringHelper.replaceAll(StringHelper.toXML(line), "@", "&#64;"));
          if(quoted)
            sb.append("</i>");
          // No break after the last line.
          if(j != lines.length - 1)
            sb.append("<br/>\r\n");
        }
      }
      else {
        sb.append("\n\n");
        sb.append(Text);
      }
    }
    return sb.toString();
  }

  /**
   * The default form has no body and no HTML.
   */
  public String toString() {
    return toString(TOSTRING_SHORT);
  }

}
