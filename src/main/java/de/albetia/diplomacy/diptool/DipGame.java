/*
 * Game subclass that keeps the shared tree model DipTool.Model in step with turn, diary and
 * message changes, and gives views filtered by a per-game MessageFilter. While bit 2 of the group
 * options is set, new diary entries and messages are refused and null is returned. Filtered
 * message lists are cached through soft references. Changes that affect whole turns clear that
 * cache and fire structureChanged, while single inserts and deletes fire node-level events when
 * areMessagesCached allows. Filter and cache are transient and are rebuilt in readObject, which
 * also fills ReadFiles and PasswordData when the stream lacks them.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.DiaryEntry;
import de.albetia.diplomacy.game.Game;
import de.albetia.diplomacy.game.Message;
import de.albetia.diplomacy.game.MessageFilter;
import de.albetia.diplomacy.game.Turn;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.util.IdentityHashReference;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DipTool Game<br>
 * - discards diary entries and messages if disabled by the group options<br>
 * - provides filtered views
 * 
 * @see de.albetia.diplomacy.diptool.DipGameGroup
 */
public class DipGame extends Game
{
  private static final long serialVersionUID = 1194502129611433117L;
  
  private DipGameGroup Group;
  
  /**
   * Wrapped in a synchronized set so it can be updated from more than one thread.
   */
  Set ReadFiles = Collections.synchronizedSet(new HashSet());
  private transient MessageFilter Filter;
  /**
   * Maps an IdentityHashReference key to a SoftReference holding the filtered list. The garbage
   * collector may clear a value, and then the list is rebuilt on the next request.
   */
  private transient Map MessageCache;
  
  byte[] PasswordData;
  /**
   * Transient, so it is never written out when the game is serialized.
   */
  transient String SessionPassword;

  private EmailAccount EmailAccount;
  
  boolean AutoOrderEditing;
  boolean EditProxyOrders;
  
  DipGame(String name, String description, MapData mapdata, DipGameGroup group)
  {
    super(name, description, mapdata);
    Group = group;
    Filter = new MessageFilter(true, true, true, "", Collections.EMPTY_LIST);
    PasswordData = DipTool.encodePassword("");
    MessageCache = new HashMap();
  }

  public DipGameGroup getGroup()
  {
    return(Group);
  }
  
  protected Turn internCreateTurn(int number, Phase phase)
  {
    return(new DipTurn(number, phase, this));
  }
  
  public Turn createTurn(int number, Phase phase, Date phasedate)
  { 
    // Tested before super.createTurn, so re-creating a turn that already exists fires no model
    // event.
    boolean present = getTurn(number) != null;
    Turn newturn = super.createTurn(number, phase, phasedate);

    if (!present) {
      if (areMessagesCached()) {
        // A new turn with no diary entries can be announced as a single inserted node. Otherwise
        // the whole game subtree is refreshed.
        if (getDiaryEntries(newturn.getNumber()).isEmpty())
          DipTool.Model.nodeInserted(newturn);
        else
          DipTool.Model.structureChanged(this);
      } else {
        MessageCache.clear();
        DipTool.Model.structureChanged(this);
      }
    }

    return(newturn);
  }
    
  public void rollback(int turn, boolean deleteForever)
  {
    super.rollback(turn, deleteForever);
    MessageCache.clear();
    DipTool.Model.structureChanged(this);
  }
  
  public DiaryEntry createDiaryEntry(Person sender, int category, String entry, Phase phase)
  {
    // With this option bit set, nothing is stored and the caller gets null.
    if ((Group.Options & 2) != 0)
      return(null);
    
    DiaryEntry newentry = super.createDiaryEntry(sender, category, entry, phase);
    if (newentry != null) {
      // An entry that belongs to no existing turn is stored without any model event.
      Turn turn = getTurn(getDiaryEntryTurn(newentry));
      if (turn != null) {
        if (areMessagesCached()) {
          // Only entries that pass the current filter are announced as tree nodes.
          if (Filter.isMatching(newentry))
            DipTool.Model.nodeInserted(turn, newentry);
        } else
          DipTool.Model.structureChanged(turn);
      }
    }
    return(newentry);
  }
  
  public void deleteDiaryEntry(DiaryEntry entry)
  {
    Turn turn = getTurn(getDiaryEntryTurn(entry));
    if (turn == null)
      super.deleteDiaryEntry(entry);
    else if (Filter.isMatching(entry)) {
      if (areMessagesCached()) {
        // The child index must be read before the deletion, because afterwards the entry is no
        // longer among the turn's children.
        int nr = DipTool.Model.getIndexOfChild(turn, entry);
        super.deleteDiaryEntry(entry);
        DipTool.Model.nodeRemoved(turn, entry, nr);
      } else {
        super.deleteDiaryEntry(entry);
        DipTool.Model.structureChanged(turn);
      }
    } else
      super.deleteDiaryEntry(entry);
  }

  public Message createMessage(boolean isgroup, Person sender, boolean anonymous, 
  	                           Collection recipients, boolean smsonly, Collection recidences, String message, 
                               Date sendtime)
  {
    if ((Group.Options & 2) != 0)
      return(null);
    
    Message newmsg = super.createMessage(isgroup, sender, anonymous, recipients, smsonly, recidences, message, sendtime);
    if (newmsg != null) {
      Turn turn = getTurn(getMessageTurn(newmsg));
      if (turn != null) {
        if (areMessagesCached()) {
          if (Filter.isMatching(newmsg, getMap()))
            DipTool.Model.nodeInserted(turn, newmsg);
        } else
          DipTool.Model.structureChanged(turn);
      }
    }
    return(newmsg);
  }
  
  public void deleteMessage(Message message)
  {
    Turn turn = getTurn(getMessageTurn(message));
    if (turn == null)
      super.deleteMessage(message);
    else {
      // Position in the filtered list, taken before the message is removed. It is passed to
      // nodeRemoved only when the message matches the filter.
      int nr=-1;
      if (areMessagesCached())
        nr = getFilteredMessages(turn.getNumber()).indexOf(message);
      super.deleteMessage(message);
      if (areMessagesCached()) {
        if (Filter.isMatching(message, getMap()))
          DipTool.Model.nodeRemoved(turn, message, nr);
      } else
        DipTool.Model.structureChanged(turn);
    }
  }
  
  public MessageFilter getFilter()
  {
    return(Filter);
  }
  
  public void setFilter(MessageFilter filter)
  {
    // Only a different filter clears the cache and refreshes every turn. An equal filter is simply
    // stored.
    if (!filter.equals(Filter)) {
      Filter = filter;
      MessageCache.clear();
      Iterator iter = getTurns().iterator();
      while (iter.hasNext())
        DipTool.Model.structureChanged(iter.next());
    } else
      Filter = filter;      
  }

  public List getFilteredMessages(int turnnr)
  {
    List list = super.getMessages(turnnr);
    // When the filter matches everything, the underlying list is returned directly and nothing is
    // cached.
    if (Filter.areAllMatching())
      return(list);
    // The cache is keyed by the identity of the unfiltered message list
    IdentityHashReference hkey = new IdentityHashReference(new SoftReference(list));
    // A cache hit needs both a map entry and a soft reference that has not yet been cleared.
    Reference ref = (Reference) MessageCache.get(hkey);
    if (ref != null) {
      List cachedlist = (List) ref.get();
      if (cachedlist != null)
        return(cachedlist);
    }

    // Keeps the original message order. The result is wrapped as unmodifiable, so callers cannot
    // change the cached list.
    List filtered = new ArrayList(list.size());
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Message msg = (Message) iter.next();
      if (Filter.isMatching(msg, getMap()))
        filtered.add(msg);
    }
    list = Collections.unmodifiableList(filtered);
    MessageCache.put(hkey, new SoftReference(list));
    return(list);
  }

  public List getFilteredDiaryEntries(int turnnr)
  {
    // Diary entries are filtered again on every call and, unlike messages, are never cached.
    List entries = super.getDiaryEntries(turnnr);
    if (Filter.areAllMatching())
      return(entries);
    
    List filtered = new ArrayList(entries.size());
    Iterator iter = entries.iterator();
    while (iter.hasNext()) {
      DiaryEntry entry = (DiaryEntry) iter.next();
      if (Filter.isMatching(entry))
        filtered.add(entry);
    }
    return(Collections.unmodifiableList(filtered));
  }
  
  public void setTurnDate(int turnnr, Date newdate)
  {
    super.setTurnDate(turnnr, newdate);
    // The cache is dropped and the whole game subtree refreshed after a turn date changes.
    MessageCache.clear();
    DipTool.Model.structureChanged(this);
  }

  void setEmailAccount(EmailAccount mailaccount)
  {
    EmailAccount = mailaccount;
  }

  EmailAccount getEmailAccount()
  {
    return(EmailAccount);
  }
  
  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    // After the default fields are read, the transient filter is reset to the same default the
    // constructor uses, and the cache starts empty.
    stream.defaultReadObject();
    Filter = new MessageFilter(true, true, true, "", Collections.EMPTY_LIST);
    MessageCache = new HashMap();
    // A stream without ReadFiles or PasswordData leaves them null, so they get the same initial
    // values the constructor would give.
    if (ReadFiles == null)
      ReadFiles = Collections.synchronizedSet(new HashSet());
    if (PasswordData == null)
      PasswordData = DipTool.encodePassword("");
  }
}
