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
    for(Iterator i = judges.iterator(); i.hasNext();) {
      Judge j = (Judge)i.next();

      // Check e-mail

          if(email != null) {
        String j_email = j.Email;
        if(j_email.endsWith(">")) {
          int ii = j_email.lastIndexOf('<');
          // A malformed stored address ends the whole search with null, even if a later judge
          // would match.
          if(ii == -1)
            return null;
          j_email = j_email.substring(ii+1, j_email.length()-1);
        }
        String j_secemail = j.SecondaryEmail;
        if(j_secemail.endsWith(">")) {
          int ii = j_secemail.lastIndexOf('<');
          if(ii == -1)
            return null;
          j_secemail = j_secemail.substring(ii+1, j_secemail.length()-1);
        }
        // Either the primary or the secondary address may match, ignoring case. A null email skips
        // this check and a null name skips the name check; with both null the first judge is
        // returned.
        if (!j_email.equalsIgnoreCase(email) && !j_secemail.equalsIgnoreCase(email))
            continue;
      }

      // Check name
                  if(name != null && !j.Name.equalsIgnoreCase(name))
          continue;
      return j;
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
