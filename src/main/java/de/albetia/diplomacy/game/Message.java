/*
 * Holds one game message: sender, real recipients, the recipients shown to readers, text, date,
 * turn number and message number, all set only in the constructor. The constructor copies each
 * recipient collection into a sorted, unmodifiable set and rejects duplicates and Person.POWER. An
 * all-but flag paired with each set turns it into a list of excluded persons, and isVisible,
 * isBroadcast and isFake all read these flag and set pairs. Equality, ordering and hashing depend
 * on MessageNumber alone. toString(int, Locale) builds a plain or HTML header, an optional date
 * and an optional body from option bits, using a date formatter cached in static fields shared by
 * every instance.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Person;
import de.albetia.helper.StringHelper;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TreeSet;

public class Message implements Serializable, Comparable {
  private static final long serialVersionUID = 8272103153919611897L;

  private boolean Anonymous;
  private Person From;
  private boolean ToAllBut;
  private SortedSet To;
  private boolean FakeToAllBut;
  private SortedSet FakeTo;
  private String Text;
  private Date MessageDate;
  private int LastTurnNumber;
  private int MessageNumber;
  private static DateFormat CachedFormat;
  private static Locale CachedFormatLocale;

  public Message(boolean anonymous, Person from, boolean toAllBut, Collection to, boolean fakeToAllBut, Collection faketo, String text, Date messageDate, int lastTurnNumber, int messageNumber) {
    // text and faketo are required, but to may be null, in which case FakeTo is the only recipient
    // list and isVisible reads it instead.
    if ((text==null) || (faketo==null)) throw new NullPointerException();
    if (!anonymous && from==null) throw new IllegalArgumentException("If from is unknown then the message must be anonymous");
    
    if (to==null) this.To=null;
    else {
      this.To=new TreeSet();
      this.To.addAll(to);
      // The TreeSet drops entries that compare equal, so a smaller size means a repeat in the
      // input: for example [A, A, B] gives size 2 against 3 and is rejected.
      if (this.To.size()!=to.size()) throw new IllegalArgumentException("person in to specified more than once");
      if (this.To.contains(Person.POWER)) throw new IllegalArgumentException("Power as person specified in to");
      // The wrapping happens after the checks, so callers of getTo cannot change the stored set.
      this.To=Collections.unmodifiableSortedSet(this.To);
    }
    
    this.FakeTo=new TreeSet();
    this.FakeTo.addAll(faketo);
    if (this.FakeTo.size()!=faketo.size()) throw new IllegalArgumentException("person in faketo specified more than once");
    if (this.FakeTo.contains(Person.POWER)) throw new IllegalArgumentException("Power as person specified in faketo");
    this.FakeTo=Collections.unmodifiableSortedSet(this.FakeTo);

    this.Anonymous=anonymous;
    this.From=from;
    this.ToAllBut=toAllBut;
    this.FakeToAllBut=fakeToAllBut;
    this.Text=text;
    this.MessageDate=messageDate;
    this.LastTurnNumber=lastTurnNumber;
    this.MessageNumber=messageNumber;
  }

  
  public boolean isAnonymous() {
    return this.Anonymous;
  }
  
  public Person getFrom() {
    return this.From;
  }
    
  public boolean isToAllBut() {
    return this.ToAllBut;
  }
  
  /**
   * Broadcast means "all but nobody", that is ToAllBut with an empty To. A null To gives false
   * here even if the displayed recipients are a broadcast; isFakeBroadcast covers that case.
   */
  public boolean isBroadcast() {
    if (this.ToAllBut && (this.To!=null) && this.To.isEmpty())
      return true;
    
    return false;
  }
  
  public SortedSet getTo() {
    return this.To;
  }
  
  public boolean isFakeToAllBut() {
    return this.FakeToAllBut;
  }
  
  public boolean isFakeBroadcast() {
    if (this.FakeToAllBut && this.FakeTo.isEmpty())
      return true;
    
    return false;
  }
  
  /**
   * A message is fake when its real recipients differ from the displayed ones, either in the
   * all-but flag or in the set. A null To is never fake.
   */
  public boolean isFake() {
    if ((this.To!=null) && ((this.ToAllBut!=this.FakeToAllBut) || !this.To.equals(this.FakeTo)))
      return true;
    
    return false;
  }
  
  public SortedSet getFakeTo() {
    return this.FakeTo;
  }
  
  public String getMessageText() {
    return this.Text;
  }
  
  public Date getMessageDate() {
    return this.MessageDate;
  }
  
  public int getLastTurnNumber() {
    return this.LastTurnNumber;
  }
  
  public int getMessageNumber() {
    return this.MessageNumber;
  }

  
  /**
   * MASTER sees every message and the sender sees their own. The XOR inverts membership when the
   * all-but flag is set: with To={A} and ToAllBut true, A gets true^true=false and B gets
   * false^true=true.
   */
  public boolean isVisible(Person person) {
    if (person==Person.MASTER)
      return true;
    
    if (this.From==person)
      return true;
      
    if (this.To==null)
      return this.FakeTo.contains(person) ^ this.FakeToAllBut;
    
    return this.To.contains(person) ^ this.ToAllBut;
  }
  
  /**
   * Only MessageNumber counts, which matches compareTo and hashCode, so two messages with the same
   * number but different text are equal and collapse in sets.
   */
  public boolean equals(Object o) {
    if ((o==this) || (o instanceof Message) && (((Message) o).MessageNumber==this.MessageNumber))
      return true;
    
    return false;
  }

  public int compareTo(Object o) {
    int number=((Message) o).MessageNumber;
    if (this.MessageNumber<number)
      return -1;
      
    if (this.MessageNumber==number)
      return 0;
      
    return 1;
  }
  
  public int hashCode() {
    return this.MessageNumber;
  }
  
  
  /**
   * Maps this class's option bits onto Person's bits, so persons are rendered in the same short,
   * HTML or CSS style as the message.
   */
  public String toString(int options, Locale locale) {
    int toStringOptions=0;
    
    if ((options & TOSTRING_SHORT)!=0) 
      toStringOptions|=Person.TOSTRING_SHORT;

    if ((options & TOSTRING_HTML)!=0) 
      toStringOptions|=Person.TOSTRING_HTML;
      
    if ((options & TOSTRING_CSS)!=0) 
      toStringOptions|=Person.TOSTRING_CSS;
  
    StringBuffer buf=new StringBuffer();

    // The header is bolded only when the body follows; the tag is closed before the body below.
    if (((options & TOSTRING_HTML)!=0) && ((options & TOSTRING_BODY)!=0))
      buf.append("<b>");
    
    // Anonymous senders are still shown, but in brackets, for example "[From X] to "; with no
    // sender the header starts with "To" or "Message to".
    if (this.From!=null) {
      if ((options & TOSTRING_SHORT)!=0) {
        if (this.Anonymous)
          buf.append("[From ");
        else
          buf.append("From ");
      } else {
        if (this.Anonymous)
          buf.append("Message [from ");
        else
          buf.append("Message from ");
      }
      
      buf.append(this.From.toString(toStringOptions));
      
      if (this.Anonymous)
        buf.append("]");
        
      buf.append(" to ");
      
    } else if ((options & TOSTRING_SHORT)!=0)
      buf.append("To ");
    else
      buf.append("Message to ");
    
    // A fake message shows the real recipients first, then the displayed ones, for example "From A
    // to B fake to all but C".
    if (this.isFake()) {
      if (this.isBroadcast())
        buf.append("all");
      else {
        if (this.ToAllBut)
          buf.append("all but ");
        
        buf.append(Person.toString(this.To, toStringOptions));
      }
      
      buf.append(" fake to ");
    }
    
    if (this.isFakeBroadcast())
      buf.append("all");
    else {
      if (this.FakeToAllBut)
        buf.append("all but ");
      
      buf.append(Person.toString(this.FakeTo, toStringOptions));
    }
    
    if (((options & TOSTRING_DATE)!=0) && (this.MessageDate!=null)) {
      if (locale==null) locale=Locale.getDefault();
    
      buf.append(" (");
      
      // Locking on the class guards the shared static formatter and its locale across threads. The
      // formatter is rebuilt only when none exists or the locale has changed.
      synchronized (this.getClass()) {
        if ((CachedFormat==null) || !CachedFormatLocale.equals(locale)) {
          CachedFormat=DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
          CachedFormatLocale=locale;
        }
        if ((options & TOSTRING_HTML)!=0)
          buf.append(StringHelper.toXML(CachedFormat.format(this.MessageDate)));
        else
          buf.append(CachedFormat.format(this.MessageDate));
      }
      buf.append(")");
    }
    
    if ((options & TOSTRING_BODY)!=0) {
      if ((options & TOSTRING_HTML)!=0) {
        buf.append("</b><br/>\r\n");
        buf.append("<br/>\r\n");
        
        // Each line is XML-escaped and has '@' replaced by its character entity. A line whose
        // first non-space character is '>' is wrapped in italics, and lines are joined with <br/>
        // but no break follows the last one.
        String lines[]=StringHelper.split(this.Text, "\n");
        
        for (int i=0; i<lines.length; i++) {
          String line=lines[i];
          int length=line.length();
          int j=0;
          
          while ((j<length) && (line.charAt(j)==' '))
            j++;
            
          if ((j<length) && (line.charAt(j)=='>'))
            buf.append("<i>");
          buf.append(StringHelper.replaceAll(StringHelper.toXML(line), "@", "&#64;"));
          if ((j<length) && (line.charAt(j)=='>'))
            buf.append("</i>");
          
          if (i!=lines.length-1)
            buf.append("<br/>\r\n");
        }
      } else {
        // The plain body is separated from the header by a blank line and is appended without
        // escaping.
        buf.append("\n\n");
        buf.append(this.Text);
      }
    }
    
    return buf.toString();
  }
  
  public String toString() {
    // The default form is short, with no date and no body.
    return this.toString(TOSTRING_SHORT, null);
  }

  
  /**
   * Bit flags to be combined with OR and passed to toString(int, Locale).
   */
  public static final int TOSTRING_BODY=0x0001;
  public static final int TOSTRING_SHORT=0x0002;
  public static final int TOSTRING_DATE=0x0004;
  public static final int TOSTRING_HTML=0x0008;
  public static final int TOSTRING_CSS=0x0010;
}
