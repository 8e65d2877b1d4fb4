/*
 * Decides whether a message or a diary entry passes user-chosen criteria: which categories to
 * include, a set of persons who must all be involved, and a case-insensitive text fragment. A
 * message counts as broadcast or press from its real recipients when they are known, otherwise
 * from the displayed ones. Equality covers all five criteria, and hashCode caches its result in a
 * transient field that starts again at zero after deserialization.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.StringHelper;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageFilter implements Serializable {
  private static final long serialVersionUID = -7403270787685960636L;

  private boolean BroadcastMessages, PressMessages, DiaryMessages;
  private String Text;
  private SortedSet Persons;
  private transient int HashCode;

  public MessageFilter(boolean broadcastMessages, boolean pressMessages, boolean diaryMessages, String text, Collection persons) {
    super();
    this.BroadcastMessages=broadcastMessages;
    this.PressMessages=pressMessages;
    this.DiaryMessages=diaryMessages;
    this.Text=text;
    // The persons are stored as a sorted set wrapped unmodifiable, so getPersons callers cannot
    // change it.
    this.Persons=Collections.unmodifiableSortedSet((TreeSet) CollectionHelper.addAll(new TreeSet(), persons, Person.class));
  }
  
  public boolean areBroadcastMessagesIncluded() {
    return this.BroadcastMessages;
  }
  
  public boolean arePressMessagesIncluded() {
    return this.PressMessages;
  }
  
  public boolean areDiaryMessagesIncluded() {
    return this.DiaryMessages;
  }
  
  public String getText() {
    return this.Text;
  }
  
  public SortedSet getPersons() {
    return this.Persons;
  }
  
  public boolean isMatching(Message message, MapData mapData) {
    boolean broadcast;
    
    if (message.getTo()==null)
      broadcast=message.isFakeBroadcast();
    else
      broadcast=message.isBroadcast();

    if (broadcast && !this.BroadcastMessages) return false;
    if (!broadcast && !this.PressMessages) return false;

    // Involved persons are the listed recipients, or every map person minus the excluded ones when
    // the all-but flag is set, plus the sender. Every filter person must be among them: with
    // filter {A,B}, a message from A to all but C on map {A,B,C,D} gives {A,B,D} and matches.
    if (!this.Persons.isEmpty()) {
      SortedSet to;

      if (message.getTo()!=null) {
        if (message.isToAllBut()) {
          to=new TreeSet(mapData.getPersons());
          to.removeAll(message.getTo());
          
        } else
          to=new TreeSet(message.getTo());
      } else {
        if (message.isFakeToAllBut()) {
          to=new TreeSet(mapData.getPersons());
          to.removeAll(message.getFakeTo());
          
        } else
          to=new TreeSet(message.getFakeTo());
      }
    
      if (message.getFrom()!=null)
        to.add(message.getFrom());

      if (!to.containsAll(this.Persons)) return false;
    }
    
    // An empty Text disables the text test.
    if ((this.Text.length()>0) && (StringHelper.indexOfIgnoreCase(message.getMessageText(), this.Text)==-1)) return false;

    return true;
  }
  
  public boolean isMatching(DiaryEntry diaryEntry) {
    if (!this.DiaryMessages) return false;
    
    if (!this.Persons.isEmpty()) {
      // Diary entries match on their author only; an entry with no author fails whenever persons
      // are given.
      if (diaryEntry.getFrom()==null) return false;
      
      if (!this.Persons.contains(diaryEntry.getFrom())) return false;
    }
      
    if ((this.Text.length()>0) && (StringHelper.indexOfIgnoreCase(diaryEntry.getText(), this.Text)==-1)) return false;

    return true;
  }
  
  /**
   * True only for the filter that includes all categories and has no person or text restriction.
   */
  public boolean areAllMatching() {
    if (this.BroadcastMessages && this.PressMessages && this.DiaryMessages && this.Persons.isEmpty() && (this.Text.length()==0))
      return true;
    
    return false;
  }
  
  public boolean equals(Object object) {
    if (object==this)
      return true;
    
    if (!(object instanceof MessageFilter)) return false;
    
    MessageFilter other=(MessageFilter) object;
    
    if ((this.BroadcastMessages!=other.BroadcastMessages) ||
        (this.PressMessages!=other.PressMessages) ||
        (this.DiaryMessages!=other.DiaryMessages) ||
        (this.Text.equals(other.Text)==false) ||
        (this.Persons.equals(other.Persons)==false))
      return false;
    
    return true;
  }

  /**
   * Zero marks "not computed yet". The flags add 1, 2 and 4, and the text and persons hashes are
   * added to that sum.
   */
  public int hashCode() {
    if (this.HashCode==0) {
      if (this.BroadcastMessages) this.HashCode++;
      if (this.PressMessages) this.HashCode+=2;
      if (this.DiaryMessages) this.HashCode+=4;
      this.HashCode+=this.Text.hashCode();
      this.HashCode+=this.Persons.hashCode();
    }
    
    return this.HashCode;
  }
}
