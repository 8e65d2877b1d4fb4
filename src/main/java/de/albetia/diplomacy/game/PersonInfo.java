/*
 * Associates a person with a display name and an email address from a given first phase onward,
 * and rejects null values for any of them. Records sort by person and then by first phase, so
 * several records for one person sort by phase.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;

import java.io.Serializable;

public class PersonInfo implements Comparable, Serializable {
  private static final long serialVersionUID = -77884291144813352L;

  private Person Person;
  private Phase FirstPhase;
  private String Name, Email;
  
  public PersonInfo(Person person, Phase firstPhase, String name, String email) {
    super();
    if ((person==null) || (firstPhase==null) || (name==null) || (email==null)) throw new NullPointerException();
    
    this.Person=person;
    this.FirstPhase=firstPhase;
    this.Name=name;
    this.Email=email;
  }
  
  public Person getPerson() {
    return this.Person;
  }

  public Phase getFirstPhase() {
    return this.FirstPhase;
  }

  public String getName() {
    return this.Name;
  }

  public String getEmail() {
    return this.Email;
  }

  public int compareTo(Object o) {
    int n=this.Person.compareTo(((PersonInfo) o).Person);
    
    if (n!=0) return n;
    
    return this.FirstPhase.compareTo(((PersonInfo) o).FirstPhase);
  }
  
  /**
   * With an empty name this returns the bare email; otherwise it returns the name in quotes,
   * followed by the email in angle brackets.
   */
  public String toString() {
    if (this.Name.length()==0)
      return this.Email;
    
    return new StringBuffer("\"").append(this.Name).append("\" <").append(this.Email).append(">").toString();
  }
}
