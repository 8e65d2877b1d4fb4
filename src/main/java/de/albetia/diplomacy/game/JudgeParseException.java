package de.albetia.diplomacy.game;

/**
 * JudgeParseException.
 */
public class JudgeParseException extends Exception {

  // Constructor
      /**
   * Creates a new JudgeParseException.
   * @param msg the error message
   * @param line the line number at which the exception occurred.
   */
  public JudgeParseException(String msg, int line) {
    super(msg);
    // Kept apart from the message text and returned by getLineNumber.
    Line = line;
  }

  // Fields
      private int Line;

  // -> Line
      /**
   * Returns the exception's line number.
   */
  public int getLineNumber() {
    return Line;
  }

}
