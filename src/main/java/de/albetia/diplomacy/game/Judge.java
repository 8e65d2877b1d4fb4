package de.albetia.diplomacy.game;

import de.albetia.helper.StringHelper;

import java.util.Collection;
import java.util.Iterator;

/**
 * The Judge.
 */
public class Judge implements Comparable, java.io.Serializable {

  // Fields
      private static final long serialVersionUID = 953123815549591005L;
  private String Name;
  private String Email;
  private String SecondaryEmail;
  private String Footer;
  private transient int HashCode;

  // Static
      /**
   * Returns the <code>Judge</code> object of the specified judge (analyzes the arguments to get the judge).
   * @param judges a collection of <code>Judge</code> objects
   * @param name the judge name
   * @param email the judge e-mail address
   * @return The judge (or null if not found).
   */
  public static Judge getJudge(Collection judges, String name, String email) {
    // Reduces a "Name <addr>" form to addr, the text between the last '<' and the final '>'.
    if(email != null && email.endsWith(">")) {
      int i = email.lastIndexOf('<');
      // A trailing '>' without any '<' means no judge is returned at all.
      if(i == -1)
        return null;
      email = email.substring(i+1, email.length()-1);
    }
    for(Iterator it = judges.iterator(); it.hasNext();) {
      Judge judge = (Judge)it.next();

      // Check e-mail

          if(email != null) {
        String judgeEmail = judge.Email;
        if(judgeEmail.endsWith(">")) {
          int ii = judgeEmail.lastIndexOf('<');
          // A malformed stored address ends the whole search with null, even if a later judge
          // would match.
          if(ii == -1)
            return null;
          judgeEmail = judgeEmail.substring(ii+1, judgeEmail.length()-1);
        }
        String judgeSecondaryEmail = judge.SecondaryEmail;
        if(judgeSecondaryEmail.endsWith(">")) {
          int ii = judgeSecondaryEmail.lastIndexOf('<');
          if(ii == -1)
            return null;
          judgeSecondaryEmail = judgeSecondaryEmail.substring(ii+1, judgeSecondaryEmail.length()-1);
        }
        // Either the primary or the secondary address may match, ignoring case. A null email skips
        // this check and a null name skips the name check; with both null the first judge is
        // returned.
        if (!judgeEmail.equalsIgnoreCase(email) && !judgeSecondaryEmail.equalsIgnoreCase(email))
            continue;
      }

      // Check name
                  if(name != null && !judge.Name.equalsIgnoreCase(name))
          continue;
      return judge;
    }
    return null;
  }

  // Methods
      /**
   * Creates a new judge.
   * @param name the judge name
   * @param email the judge e-mail address
   * @param replyAddr the secondary judge e-mail address
   * @param footer the footer
   */
  public Judge(String name, String email, String replyAddr, String footer) {
    Name = name;
    Email = email;
    SecondaryEmail = replyAddr;
    Footer = footer;
  }

  /**
   * Returns the judge name.
   */
  public String getName() {
    return Name;
  }

  /**
   * Returns the judge e-mail address.
   */
  public String getEmail() {
    return Email;
  }

  /**
   * Returns the secondary judge e-mail address.
   */
  public String getSecondaryEmail() {
    return SecondaryEmail;
  }

  /**
   * Returns the footer.
   */
  public String getFooter() {
    return Footer;
  }

  // Comparable
      public boolean equals(Object other) {
    // Equality is the name ignoring case, consistent with compareTo.
    if(other != this &&
       (
        !(other instanceof Judge) || compareTo(other) != 0
       )
      )
        return false;
      return true;
  }

  public int compareTo(Object other) {
        return Name.compareToIgnoreCase(((Judge)other).Name);
  }

  public int hashCode() {
    // Computed lazily; 0 means not yet computed, and the field is transient so it is recomputed
    // after deserialization. The hash must agree for names differing only in case, since equals
    // ignores case.
    if(HashCode == 0)
      HashCode = StringHelper.CASE_NORMALIZER.hashCode(Name);
    return HashCode;
  }

  public String toString() {
    return Name;
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    in.defaultReadObject();
    // getJudge reads SecondaryEmail without a null check, so a null from the stream becomes "".
    if(SecondaryEmail==null) SecondaryEmail = "";
  }

}
