/*
 * Keeps one game's turns, messages, diary entries, turn dates, options, parameters, person infos
 * and result. Turns live in a TreeMap keyed by turn number, and createTurn keeps their phases
 * rising with the number. Messages are indexed three ways: by text hash, by exact date and by last
 * turn number. A transient per-turn message cache is built lazily from those indexes and the turn
 * dates, and every change either patches the cache or drops it for a rebuild. processTurns walks
 * the turns in order and derives missing centers, units and builds from the turn before and its
 * orders.
 */
package de.albetia.diplomacy.game;

import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.StringHelper;
import de.albetia.util.NormalizedMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Ordering and equality use the lowercased name first and the judge, ignoring case, second.
 * hashCode uses only the name, so games that compare equal always share a hash.
 */
public class Game implements Comparable, Serializable {
    private static final long serialVersionUID = -8453538606110600915L;
    /**
     * Measured in milliseconds, because it is compared with differences of Date.getTime(). In
     * createMessage, two otherwise matching messages whose dates are less than 30 seconds apart
     * count as the same message.
     */
    private static final long MAX_DATE_DIFFERENCE = 30000L;
    /**
     * Always lowercase: the constructor and readObject both lowercase it, and compareTo compares
     * it case-sensitively.
     */
    String                    Name;
    /**
     * Case-insensitive ordering makes hasOption("x") match a stored "X", and a duplicate that
     * differs only in case is dropped on insert.
     */
    private TreeSet           Options        = new TreeSet(
                                                     String.CASE_INSENSITIVE_ORDER);
    String                    Judge;
    private MapData           Map;
    /**
     * Integer turn number to Turn, in ascending order, so lastKey is the most recent turn. Numbers
     * may have gaps.
     */
    private TreeMap           Turns          = new TreeMap();
    private Person            Identity;
    /**
     * Shared counter for messages and diary entries. It is pre-incremented, so numbering starts at
     * 1 and a single sequence orders creation across both kinds. It is serialized, so numbering
     * continues after a reload.
     */
    private int               MessageNumber;
    /**
     * Integer of the text's hashCode to the SortedSet of messages with that hash. Different texts
     * can share a bucket, which is why duplicate checks also compare the text itself.
     */
    private Map               TextHash       = new HashMap();
    /**
     * Exact Date to the messages carrying it. Only dated messages are entered, and a key whose set
     * empties is removed.
     */
    private SortedMap         DateOrder      = new TreeMap();
    /**
     * A message's last turn number at creation, mapped to the messages with that number.
     * getMessages uses it to place undated messages.
     */
    private SortedMap         TurnOrder      = new TreeMap();
    /**
     * Turn number to that turn's start date. setTurnDate keeps the dates non-decreasing as the
     * turn number grows, which getMessageTurn and getMessages rely on for their half-open date
     * ranges.
     */
    private SortedMap         TurnDates      = new TreeMap();
    /**
     * Turn number to an unmodifiable list of that turn's messages. Null means invalid, and
     * getMessages then rebuilds it. It is transient, so it is always null after deserialization.
     */
    private transient Map     MessageCache;
    /**
     * Phase to the SortedSet of diary entries for that phase. Keys exist only while their set is
     * non-empty.
     */
    private SortedMap         DiaryEntries   = new TreeMap();
    /**
     * Null until setVictors is called. getVictors returns null and wasConceded throws while it is
     * null.
     */
    private SortedSet         Victors;
    private boolean           Concession;
    private String            Comment;
    private NormalizedMap     Parameters;
    private SortedSet         PersonInfos    = new TreeSet();
    private Phase             LastPhase;
    /**
     * Lazily filled Class objects, shared by all instances, that are passed to CollectionHelper as
     * element types.
     */
    static Class              stringClass;
    static Class              countryClass;

    /**
     * All three arguments must be non-null. The name is stored lowercased, so "Foo" and "foo" give
     * the same game identity.
     */
    public Game(String name, String judge, MapData map) {
        if(name == null  ||  judge == null  ||  map == null)
            throw new NullPointerException();
        this.Name = name.toLowerCase();
        this.Judge = judge;
        this.Map = map;
    }

    /**
     * Factory hook that createTurn uses for every new turn. Being protected, a subclass can
     * override it to supply its own Turn.
     */
    protected Turn internCreateTurn(int number, Phase phase) {
        return new Turn(number, phase);
    }

    protected boolean areMessagesCached() {
        if(this.MessageCache != null)
            return true;
        else
            return false;
    }

    public Person getIdentity() {
        return this.Identity;
    }

    public void setIdentity(Person person) {
        this.Identity = person;
    }

    /**
     * Walks the turns in ascending order and returns the last turn whose phase is not after the
     * entry's phase. An entry before the first turn maps to the first turn. Example: turn 1 is
     * phase A and turn 2 is phase C, so an entry in phase B gives 1. Returns -1 with no turns.
     */
    public int getDiaryEntryTurn(DiaryEntry entry) {
        if(this.Turns.size() == 0)
            return -1;
        Turn previous = null;
        Iterator iterator = this.Turns.values().iterator();
        Turn turn;
        while(iterator.hasNext()) {
            turn = (Turn)iterator.next();
            if(turn.getPhase().compareTo(entry.getPhase()) > 0) {
                if(previous == null)
                    return turn.getNumber();
                else
                    return previous.getNumber();
            }
            previous = turn;
        }
        return previous.getNumber();
    }

    /**
     * Dated messages go to the turn whose range [own start date, next turn's date) contains the
     * date. The first range is open below and the last is open above. Undated messages, and dated
     * ones outside every usable range, fall back to turn numbers.
     */
    public int getMessageTurn(Message message) {
        if(this.Turns.size() == 0)
            return -1;
        if(message.getMessageDate() != null) {
            Iterator iterator = this.Turns.keySet().iterator();
            Date startDate;
            Integer turnNumber;
            if(iterator.hasNext())
                turnNumber = (Integer)iterator.next();
            else
                turnNumber = null;
            // The earliest possible date, so the first turn also takes any message dated before
            // the second turn's date.
            startDate = new Date(Long.MIN_VALUE);
            while(turnNumber != null) {
                Date endDate;
                Integer nextTurnNumber;
                if(iterator.hasNext()) {
                    nextTurnNumber = (Integer)iterator.next();
                    endDate = (Date)this.TurnDates.get(nextTurnNumber);
                }
                else {
                    nextTurnNumber = null;
                    // The latest possible date, so the last turn takes everything dated from its
                    // own date on.
                    endDate = new Date(Long.MAX_VALUE);
                }
                // When a turn has no stored date, the range ending at it gets a null end and the
                // range starting at it gets a null start. Both are skipped, and messages dated
                // there reach the fallback.
                if(startDate != null  &&  endDate != null) {
                    if(     startDate.compareTo(message.getMessageDate()) <= 0
                        &&  endDate.compareTo(message.getMessageDate()) > 0
                      )
                        return turnNumber.intValue();
                }
                // Each range starts where the previous one ended, so consecutive ranges cover the
                // dates without overlap.
                startDate = endDate;
                turnNumber = nextTurnNumber;
            }
        }
        // Picks the largest turn number at or below the message's last turn number. Example: with
        // turns 1, 2 and 4 and a last turn number of 5, headMap(6).lastKey() is 4. If no turn is
        // numbered that low, lastKey throws NoSuchElementException.
        return ((Integer)this.Turns.headMap(
            new Integer(message.getLastTurnNumber() + 1)
        ).lastKey()).intValue();
    }

    /**
     * Merges duplicates within one phase. An entry with equal text whose person and number agree
     * counts as the same diary entry, where a null person or a -1 number matches anything. If the
     * existing entry already holds every field the caller gives, null is returned and nothing is
     * added. Otherwise missing fields are taken from it, it is deleted, and a fresh entry replaces
     * it. Example: existing (no person, 7) plus a new call (P, -1) yields (P, 7) with a new
     * message number.
     */
    public DiaryEntry createDiaryEntry(Person person, int number, String text, Phase phase) {
        SortedSet candidates = (SortedSet)this.DiaryEntries.get(phase);
        int messageNumber;
        // Iterates over a copy because deleteDiaryEntry removes from the same set while the loop
        // runs.
        for(Iterator iterator = candidates == null  ?  null : (new ArrayList(candidates)).iterator();  iterator != null  &&  iterator.hasNext(); ) {
            DiaryEntry entry = (DiaryEntry)iterator.next();
            if(     (person == null  ||  entry.getFrom() == null  ||  person == entry.getFrom())
                &&  (number == -1  ||  entry.getNumber() == -1  ||  number == entry.getNumber())
                &&  text.equals(entry.getText())
              ) {
                // The existing entry is at least as complete as the new data, so creating another
                // one would only duplicate it.
                if(     (person == null  ||  entry.getFrom() != null)
                    &&  (number == -1  ||  entry.getNumber() != -1)
                  ) return null;
                if(person == null)
                    person = entry.getFrom();
                if(number == -1)
                    number = entry.getNumber();
                this.deleteDiaryEntry(entry);
            }
        }

        // Takes the next number from the counter shared with messages, so a merged entry sorts as
        // the newest.
        messageNumber = ++this.MessageNumber;
        DiaryEntry newEntry = new DiaryEntry(person, number, text, phase, messageNumber);
        // The set is fetched again because a deletion above may have removed the phase's set after
        // it emptied.
        SortedSet entries = (SortedSet)this.DiaryEntries.get(phase);
        if(entries == null) {
            entries = new TreeSet();
            this.DiaryEntries.put(phase, entries);
        }
        entries.add(newEntry);
        return newEntry;
    }

    /**
     * Returns the first match, scanning phases in ascending order and each phase's set in its own
     * order. A null person matches any sender, and an entry numbered -1 matches any number.
     */
    public DiaryEntry getDiaryEntry(Person person, int number) {
        Iterator phaseIterator = this.DiaryEntries.values().iterator();
        Iterator entryIterator;
        while(phaseIterator.hasNext())
            for(entryIterator = ((SortedSet)phaseIterator.next()).iterator(); entryIterator.hasNext(); ) {
                DiaryEntry entry = (DiaryEntry)entryIterator.next();
                if(     (person == null  ||  entry.getFrom() == null  ||  person == entry.getFrom())
                    &&  (entry.getNumber() == -1  ||  number == entry.getNumber())
                  )
                    return entry;
            }
        return null;
    }

    /**
     * Removes the phase key once its set empties, so DiaryEntries keys only phases that still have
     * entries.
     */
    public void deleteDiaryEntry(DiaryEntry entry) {
        SortedSet entries = (SortedSet)this.DiaryEntries.get(entry.getPhase());
        if(entries != null) {
            entries.remove(entry);
            if(entries.isEmpty())
                this.DiaryEntries.remove(entry.getPhase());
        }
    }

    /**
     * Collects the entries from this turn's phase up to, but not including, the next existing
     * turn's phase. The first turn also takes all earlier phases, and the last turn takes all
     * later ones. This matches getDiaryEntryTurn. Example: with turns 1 (phase A) and 3 (phase C),
     * turn 1 gets headMap(C) and turn 3 gets tailMap(C). The method throws for an unknown turn
     * number.
     */
    public List getDiaryEntries(int turnNumber) {
        Turn turn = this.getTurn(turnNumber);
        if(turn == null)
            throw new IllegalArgumentException((new StringBuffer("The turn ")).append(turnNumber).append(" doesn't exist").toString());
        Turn nextTurn;
        // The next turn is the next existing number, found with tailMap(turnNumber + 1), so gaps
        // in numbering are skipped.
        if(turn == this.getMostRecentTurn())
            nextTurn = null;
        else
            nextTurn = (Turn)this.Turns.get(this.Turns.tailMap(
                new Integer(turnNumber + 1)
             ).firstKey());
        SortedMap phases;
        if(((Integer)this.Turns.firstKey()).intValue() == turnNumber)
            if(nextTurn == null)
                phases = this.DiaryEntries;
            else
                phases = this.DiaryEntries.headMap(nextTurn.getPhase());
        else
        if(nextTurn == null)
            phases = this.DiaryEntries.tailMap(turn.getPhase());
        else
            phases = this.DiaryEntries.subMap(turn.getPhase(), nextTurn.getPhase());
        ArrayList result = new ArrayList();
        SortedSet entries;
        // Results come in phase order and, within a phase, in the order of that phase's set.
        for(Iterator iterator = phases.values().iterator(); iterator.hasNext(); result.addAll(entries))
            entries = (SortedSet)iterator.next();

        return result;
    }

    /**
     * anonymous marks an anonymous message, toAllBut a to-all-but list and fakeToAllBut a fake
     * to-all-but list. The fake recipient list
     * and the text must not be null. A message without a sender must be anonymous. Its last turn
     * number is the newest turn's number, or 1 when there are no turns.
     */
    public Message createMessage(
        boolean anonymous,
        Person person,
        boolean toAllBut,
        Collection to,
        boolean fakeToAllBut,
        Collection fakeTo,
        String text,
        Date date
    ) {
        if(fakeTo == null  ||  text == null) throw new NullPointerException();
        // A message must have a known sender or be anonymous. Otherwise the else branch at the end
        // throws.
        if(anonymous  ||  person != null) {
            int lastTurnNumber;
            if(this.Turns.size() == 0)
                lastTurnNumber = 1;
            else
                lastTurnNumber = ((Turn)this.Turns.get(this.Turns.lastKey())).getNumber();
            // The text's hash selects the candidate duplicates, and the full text is still
            // compared below.
            Integer hashKey = new Integer(text.hashCode());
            SortedSet candidates = (SortedSet)this.TextHash.get(hashKey);
            int messageNumber;
            // Iterates over a copy because deleteMessage removes from this same bucket inside the
            // loop.
            for(
                Iterator iterator = candidates == null  ?  null : (new ArrayList(candidates)).iterator();
                iterator != null  &&  iterator.hasNext();
            ) {
                Message message = (Message)iterator.next();
                // Anonymity, fake recipients and text must match exactly. The sender, the
                // recipients and the date each match anything when unknown on either side. Since
                // && binds tighter than ||, known recipient lists must agree in both the list and
                // the toAllBut flag. Dates must lie less than 30 seconds apart. Two undated
                // messages must also share the last turn number.
                if(
                    anonymous == message.isAnonymous()  &&
                    (person == null  ||  message.getFrom() == null  ||  person == message.getFrom())  &&
                    (to == null  ||  message.getTo() == null  ||
                     toAllBut == message.isToAllBut()  &&
                     to.equals(message.getTo())
                    ) &&
                    fakeToAllBut == message.isFakeToAllBut()  &&
                    fakeTo.equals(message.getFakeTo())  &&
                    text.equals(message.getMessageText())  &&
                    (date == null  ||  message.getMessageDate() == null  ||  Math.abs(date.getTime() - message.getMessageDate().getTime()) < MAX_DATE_DIFFERENCE)  &&
                    (date != null  ||  message.getMessageDate() != null  ||  lastTurnNumber == message.getLastTurnNumber())
                  ) {
                    // The stored message already knows everything this call supplies, so it is
                    // treated as a duplicate and null is returned.
                    if(     (person == null  ||  message.getFrom() != null)  &&
                            (to == null  ||  message.getTo() != null)  &&
                            (date == null  ||  message.getMessageDate() != null)
                        ) return null;
                    // Unknown fields are filled from the old message before it is deleted, so the
                    // merged message keeps the best information of both. Example: an undated
                    // message seen again with a date becomes one dated message with a new number.
                    if(person == null)
                        person = message.getFrom();
                    if(to == null) {
                        to = message.getTo();
                        // The flag is copied together with the list, because the list alone does
                        // not say whether it is inclusive or exclusive.
                        toAllBut = message.isToAllBut();
                    }
                    if(date == null)
                        date = message.getMessageDate();
                    this.deleteMessage(message);
                }
            }

            messageNumber = ++this.MessageNumber;
            Message newMessage = new Message(anonymous, person, toAllBut, to, fakeToAllBut, fakeTo, text, date, lastTurnNumber, messageNumber);
            // The bucket is looked up again because deleting a matched message may have removed an
            // emptied bucket.
            SortedSet byText = (SortedSet)this.TextHash.get(hashKey);
            if(byText == null) {
                byText = new TreeSet();
                this.TextHash.put(hashKey, byText);
            }
            byText.add(newMessage);
            // Undated messages are not entered here and are placed only through TurnOrder.
            if(newMessage.getMessageDate() != null) {
                SortedSet byDate = (SortedSet)this.DateOrder.get(newMessage.getMessageDate());
                if(byDate == null) {
                    byDate = new TreeSet();
                    this.DateOrder.put(newMessage.getMessageDate(), byDate);
                }
                byDate.add(newMessage);
            }
            SortedSet byTurn = (SortedSet)this.TurnOrder.get(new Integer(newMessage.getLastTurnNumber()));
            if(byTurn == null) {
                byTurn = new TreeSet();
                this.TurnOrder.put(new Integer(newMessage.getLastTurnNumber()), byTurn);
            }
            byTurn.add(newMessage);
            // The cached list is patched only when the new message sorts after every other
            // message. That holds when it has the latest date key (or no date) and the highest
            // last turn number. Otherwise the cache is dropped, and getMessages rebuilds it on the
            // next call.
            if(this.MessageCache != null) {
                int turnNumber = this.getMessageTurn(newMessage);
                if(turnNumber != -1) {
                    if(     (newMessage.getMessageDate() != null  &&  !newMessage.getMessageDate().equals(this.DateOrder.lastKey()))  ||
                            (newMessage.getLastTurnNumber() != ((Integer)this.TurnOrder.lastKey()).intValue())
                        )
                        this.MessageCache = null;
                    else {
                        List cached = (List)this.MessageCache.get(new Integer(turnNumber));
                        ArrayList grown = new ArrayList(cached.size() + 1);
                        grown.addAll(cached);
                        grown.add(newMessage);
                        this.MessageCache.put(new Integer(turnNumber), Collections.unmodifiableList(grown));
                    }
                }
            }
            return newMessage;
        } else {
            throw new IllegalArgumentException("If from is unknown then the message must be anonymous");
        }
    }

    /**
     * Removes the message from all three indexes and drops any bucket that empties, keeping the
     * same invariant as createMessage.
     */
    public void deleteMessage(Message message) {
        Integer hashKey = new Integer(message.getMessageText().hashCode());
        SortedSet byText = (SortedSet)this.TextHash.get(hashKey);
        if(byText != null) {
            byText.remove(message);
            if(byText.isEmpty())
                this.TextHash.remove(hashKey);
        }
        if(message.getMessageDate() != null) {
            SortedSet byDate = (SortedSet)this.DateOrder.get(message.getMessageDate());
            if(byDate != null) {
                byDate.remove(message);
                if(byDate.isEmpty())
                    this.DateOrder.remove(message.getMessageDate());
            }
        }
        Integer lastTurnKey = new Integer(message.getLastTurnNumber());
        SortedSet byTurn = (SortedSet)this.TurnOrder.get(lastTurnKey);
        if(byTurn != null) {
            byTurn.remove(message);
            if(byTurn.isEmpty())
                this.TurnOrder.remove(lastTurnKey);
        }
        // The turn is computed after the indexes are updated, which works because getMessageTurn
        // reads only Turns and TurnDates.
        if(this.MessageCache != null) {
            int turnNumber = this.getMessageTurn(message);
            if(turnNumber != -1) {
                List cached = (List)this.MessageCache.get(new Integer(turnNumber));
                int index = cached.indexOf(message);
                // A dated message that is not last in its cached list may affect the order of
                // others, so the whole cache is dropped instead of patched.
                if(     (message.getMessageDate() != null  &&  index != cached.size()-1)
                  )
                    this.MessageCache = null;
                else {
                    // Cached lists are unmodifiable, so a copy is edited and stored in its place.
                    ArrayList shrunk = new ArrayList(cached);
                    shrunk.remove(index);
                    this.MessageCache.put(new Integer(turnNumber), Collections.unmodifiableList(shrunk));
                }
            }
        }
    }

    public List getMessages(int turnNumber) {
        // Rebuild the per-turn cache: dated messages are assigned by the turn date
        // ranges, undated ones by turn number, both merged by message number.
        if(this.MessageCache == null) {
            this.MessageCache = new HashMap();
            // Holds messages claimed by a date range. The turn-number pass removes them, so no
            // message appears under two turns.
            HashSet placedByDate = new HashSet();
            HashMap datedByTurn = new HashMap();
            Iterator datePassIterator = this.Turns.keySet().iterator();
            Date startDate;
            Integer turnKey;
            if(datePassIterator.hasNext())
                turnKey = (Integer)datePassIterator.next();
            else
                turnKey = null;
            // Same range scheme as getMessageTurn, so the cache and the single-message lookup
            // agree on which turn owns a dated message.
            startDate = new Date(Long.MIN_VALUE);
            while(turnKey != null)
            {
                Date endDate;
                Integer nextTurnKey;
                if(datePassIterator.hasNext()) {
                    nextTurnKey = (Integer)datePassIterator.next();
                    endDate = (Date)this.TurnDates.get(nextTurnKey);
                }
                else {
                    nextTurnKey = null;
                    endDate = new Date(Long.MAX_VALUE);
                }
                List dated;
                if(     startDate == null  ||
                        endDate == null
                  ) {
                    // A turn without a stored date leaves both ranges that touch it empty.
                    // Messages dated there stay out of placedByDate, so the turn-number pass places
                    // them instead, just as getMessageTurn falls back.
                    dated = Collections.EMPTY_LIST;
                }
                else {
                    dated = new ArrayList();
                    SortedSet bucket;
                    // DateOrder.subMap(start, end) is half-open and already date-ordered. A date
                    // equal to a turn's start therefore belongs to that turn, not the one before.
                    for(Iterator bucketIterator = this.DateOrder.subMap(startDate, endDate).values().iterator(); bucketIterator.hasNext(); dated.addAll(bucket))
                        bucket = (SortedSet)bucketIterator.next();

                }
                datedByTurn.put(turnKey, dated);
                placedByDate.addAll(dated);
                turnKey = nextTurnKey;
                startDate = endDate;
            }

            Iterator numberPassIterator = this.Turns.keySet().iterator();
            Integer currentKey;
            if(numberPassIterator.hasNext())
                currentKey = (Integer)numberPassIterator.next();
            else
                currentKey = null;
            // Starting at the smallest Integer lets the first turn also take messages whose last
            // turn number is below it.
            Integer fromNumber = new Integer(Integer.MIN_VALUE);
            while(currentKey != null)  {
                Integer nextKey;
                Integer toNumber;
                if(numberPassIterator.hasNext()) {
                    Integer followingKey = (Integer)numberPassIterator.next();
                    nextKey = followingKey;
                    toNumber = followingKey;
                }
                else {
                    nextKey = null;
                    toNumber = new Integer(Integer.MAX_VALUE);
                }
                List undated;
                // A LinkedList is used only when removeAll will strip date-placed messages from
                // the list.
                if(placedByDate.isEmpty())
                    undated = new ArrayList();
                else
                    undated = new LinkedList();
                SortedSet bucket;
                // Takes the messages whose last turn number is at least this turn's number and
                // below the next turn's number. Example: with turns 1 and 3, last turn numbers 1
                // and 2 go to turn 1, and 3 and above go to turn 3. This is the same result as the
                // headMap fallback in getMessageTurn.
                for(Iterator bucketIterator = this.TurnOrder.subMap(fromNumber, toNumber).values().iterator(); bucketIterator.hasNext(); undated.addAll(bucket))
                    bucket = (SortedSet)bucketIterator.next();

                if(!placedByDate.isEmpty())
                    undated.removeAll(placedByDate);
                List dated = (List)datedByTurn.get(currentKey);
                // Three cases follow: only dated messages, both kinds merged, or only undated
                // ones.
                if(undated.size() == 0) {
                    this.MessageCache.put(currentKey, Collections.unmodifiableList(dated));
                } else
                if(dated.size() != 0) {
                    // Merges by message number while leaving the dated order untouched. Before
                    // each dated message, every pending undated message with a smaller number is
                    // emitted. Example: dated numbers 4 and 9 with undated 2, 5 and 12 give 2, 4,
                    // 5, 9, 12.
                    ArrayList merged = new ArrayList(undated.size() + dated.size());
                    Iterator datedIterator = dated.iterator();
                    Iterator undatedIterator = undated.iterator();
                    Message undatedMessage;
                    if(undatedIterator.hasNext())
                        undatedMessage = (Message)undatedIterator.next();
                    else
                        undatedMessage = null;
                    Message datedMessage;
                    for(; datedIterator.hasNext();) {
                        for(datedMessage = (Message)datedIterator.next(); undatedMessage != null  &&  undatedMessage.getMessageNumber() < datedMessage.getMessageNumber();) {
                            merged.add(undatedMessage);
                            if(undatedIterator.hasNext())
                                undatedMessage = (Message)undatedIterator.next();
                            else
                                undatedMessage = null;
                        }

                        merged.add(datedMessage);
                    }

                    // The undated message already taken from the iterator but not yet placed must
                    // be added before the rest of the iterator.
                    if(undatedMessage != null)
                        merged.add(undatedMessage);
                    for(; undatedIterator.hasNext(); merged.add(undatedIterator.next()));
                    this.MessageCache.put(currentKey, Collections.unmodifiableList(merged));
                } else
                if(placedByDate.isEmpty())
                    this.MessageCache.put(currentKey, Collections.unmodifiableList(undated));
                else
                    this.MessageCache.put(currentKey, Collections.unmodifiableList(new ArrayList(undated)));
                currentKey = nextKey;
                fromNumber = toNumber;
            }
        }

        // A turn number with no cache entry is not an existing turn, so this throws instead of
        // returning an empty list.
        List messages = (List)this.MessageCache.get(new Integer(turnNumber));
        if(messages == null)
            throw new IllegalArgumentException((new StringBuffer("The turn ")).append(turnNumber).append(" doesn't exist").toString());
        else
            return messages;
    }

    /**
     * TurnDates must stay non-decreasing by turn number. A date earlier than an earlier turn's
     * date, or later than a later turn's date, is ignored without error. Unknown turn numbers are
     * ignored. A null date removes any entry. The cache is dropped when a date is stored or
     * removed.
     */
    public void setTurnDate(int turnNumber, Date date) {
        Integer turnKey = new Integer(turnNumber);
        if(date == null) {
            // Removal happens even for unknown turn numbers, and the cache is dropped because the
            // date ranges around that turn change.
            this.TurnDates.remove(turnKey);
            this.MessageCache = null;
            return;
        }
        if(!this.Turns.containsKey(turnKey))
            return;
        // Checks the nearest stored date below and above this turn. Example: with turn 1 dated a
        // and turn 3 dated c, where a < c, turn 2 accepts only dates d with a <= d <= c. Any other
        // date returns here silently.
        SortedMap otherDates = this.TurnDates.headMap(turnKey);
        if(     otherDates.size() > 0  &&
                ((Date)this.TurnDates.get(otherDates.lastKey())).compareTo(date) > 0
          )
            return;
        otherDates = this.TurnDates.tailMap(new Integer(turnNumber + 1));
        if(     otherDates.size() > 0  &&
                ((Date)this.TurnDates.get(otherDates.firstKey())).compareTo(date) < 0
          )
            return;
        // The cache is dropped because a new date moves range boundaries, so dated messages can
        // change turns.
        this.MessageCache = null;
        this.TurnDates.put(turnKey, date);
    }

    public Date getTurnDate(int turnNumber) {
        return (Date)this.TurnDates.get(new Integer(turnNumber));
    }

    public String getName() {
        return this.Name;
    }

    public String getJudge() {
        return this.Judge;
    }

    public MapData getMap() {
        return this.Map;
    }

    public SortedSet getOptions() {
        return Collections.unmodifiableSortedSet(this.Options);
    }

    /**
     * Replaces the whole option set with a new case-insensitive set filled by
     * CollectionHelper.addAll, which is given String as the element class.
     */
    public void setOptions(Collection options) {
        TreeSet newOptions = new TreeSet(String.CASE_INSENSITIVE_ORDER);
        Class elementClass;
        if(Game.stringClass == null) {
            try {
                elementClass = Class.forName("java.lang.String");
            }
            catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Game.stringClass = elementClass;
        } else {
            elementClass = Game.stringClass;
        }
        this.Options = (TreeSet)CollectionHelper.addAll(newOptions, options, elementClass);
        return;
    }

    /**
     * Case-insensitive because Options was built with String.CASE_INSENSITIVE_ORDER.
     */
    public boolean hasOption(String option) {
        return this.Options.contains(option);
    }

    public Turn getTurn(int turnNumber) {
        return (Turn)this.Turns.get(new Integer(turnNumber));
    }

    /**
     * Returns null when no turns exist. Otherwise it returns the turn with the highest number.
     */
    public Turn getMostRecentTurn() {
        if(this.Turns.isEmpty())
            return null;
        else
            return (Turn)this.Turns.get(this.Turns.lastKey());
    }

    /**
     * Relies on phases rising with turn number, which createTurn enforces, so the scan stops at
     * the first turn whose phase is later than the one sought.
     */
    public Turn getTurn(Phase phase) {
        for(Iterator iterator = this.Turns.values().iterator(); iterator.hasNext();) {
            Turn turn = (Turn)iterator.next();
            int comparison = turn.getPhase().compareTo(phase);
            if(comparison == 0)
                return turn;
            if(comparison > 0)
                return null;
        }

        return null;
    }

    public int getTurnIndex(int turnNumber) {
        return CollectionHelper.getIndex(this.Turns, new Integer(turnNumber));
    }

    public Collection getTurns() {
        // This is a read-only view of the live map values, so it reflects turns added or rolled
        // back later.
        return Collections.unmodifiableCollection(this.Turns.values());
    }

    public SortedSet getVictors() {
        if(this.Victors == null)
            return null;
        else
            return Collections.unmodifiableSortedSet(this.Victors);
    }

    /**
     * Throws until setVictors has been called, because a concession has no meaning before a result
     * is recorded.
     */
    public boolean wasConceded() {
        if(this.Victors == null)
            throw new IllegalStateException("Victors unknown");
        else
            return this.Concession;
    }

    /**
     * At least one victor is required, and a concession allows exactly one. Example: a two-country
     * draw with concession set to true throws.
     */
    public void setVictors(Collection victors, boolean concession) {
        if(victors.isEmpty())
            throw new IllegalArgumentException("No victor specified");
        if(concession  &&  victors.size() != 1)
            throw new IllegalArgumentException("Not one victor specified");
        TreeSet newVictors = new TreeSet();
        Class elementClass;
        if(Game.countryClass == null) {
            try {
                elementClass = Class.forName("de.albetia.diplomacy.map.Country");
            }
            catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Game.countryClass = elementClass;

        } else {
            elementClass = Game.countryClass;
        }
        this.Victors = (SortedSet)CollectionHelper.addAll(newVictors, victors, elementClass);
        this.Concession = concession;
        return;
    }

    public String getComment() {
        return this.Comment;
    }

    public void setComment(String comment) {
        this.Comment = comment;
    }

    /**
     * Returns null until setParameters has been called.
     */
    public Map getParameters() {
        if(this.Parameters == null)
            return null;
        else
            return Collections.unmodifiableMap(this.Parameters);
    }

    public String getParameter(String name) {
        if(this.Parameters == null)
            return null;
        else
            return (String)this.Parameters.get(name);
    }

    /**
     * Splits the value on commas and compares each trimmed item exactly with equals. Example: the
     * value "a, b" with the flag "b" gives true, while "B" gives false.
     */
    public boolean hasParameterFlag(String name, String flagName) {
        String value = this.getParameter(name);
        if(value == null)
            return false;
        String items[] = StringHelper.split(value, ",");
        for(int i = 0; i < items.length; i++)
            if(StringHelper.trim(items[i]).equals(flagName))
                return true;

        return false;
    }

    /**
     * Each comma-separated item is read as "key: value", split at its first colon, and the first
     * matching key wins. Example: from "x: 1, y: 2" the key "y" gives "2". Items without a colon
     * are skipped.
     */
    public String getParameterValue(String name, String key) {
        String value = this.getParameter(name);
        if(value == null)
            return null;
        String items[] = StringHelper.split(value, ",");
        for(int i = 0; i < items.length; i++) {
            int colon = items[i].indexOf(':');
            if(colon != -1)
                if(StringHelper.trim(items[i].substring(0, colon)).equals(key))
                    return StringHelper.trim(items[i].substring(colon + 1));
        }

        return null;
    }

    /**
     * Copies the map into a NormalizedMap that uses StringHelper.CASE_NORMALIZER. A "Variant"
     * value is then split on commas and each item is normalized; every item after the first
     * becomes an option. A single item clears the options. "Variant" and "Judge" are removed
     * afterwards, so they never appear in getParameters or getDescription. An empty map throws.
     */
    public void setParameters(Map map) {
        if(map.isEmpty()) {
            throw new IllegalArgumentException("No parameter specified");
        } else {
            NormalizedMap normalized = new NormalizedMap(StringHelper.CASE_NORMALIZER);
            Class keyClass;
            if(Game.stringClass == null) {
                try {
                    keyClass = Class.forName("java.lang.String");
                }
                catch(ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                Game.stringClass = keyClass;
            } else {
                keyClass = Game.stringClass;
            }
            Class valueClass;
            if(Game.stringClass == null) {
                try {
                    valueClass = Class.forName("java.lang.String");
                }
                catch(ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                Game.stringClass = valueClass;
            } else {
                valueClass = Game.stringClass;
            }
            this.Parameters = (NormalizedMap)CollectionHelper.putAll(normalized, map, keyClass, valueClass);
            // Example: a Variant value with three comma-separated items makes its second and third
            // items the options.
            String variant = (String)this.Parameters.get("Variant");
            if(variant != null) {
                String items[] = StringHelper.split(variant, ",");
                for(int i = 0; i < items.length; i++)
                    items[i] = StringHelper.normalize(items[i]);

                if(items.length <= 1)
                    this.setOptions(Collections.EMPTY_LIST);
                else
                    this.setOptions(Arrays.asList(items).subList(1, items.length));
            }
            this.Parameters.remove("Variant");
            this.Parameters.remove("Judge");
            return;
        }
    }

    /**
     * The equal element is removed before adding, because TreeSet.add keeps an existing element
     * that compares equal. Building a new set leaves views returned earlier by getPersonInfo
     * showing the old contents.
     */
    public void setPersonInfo(PersonInfo info) {
        if(info == null)
            throw new NullPointerException();
        TreeSet infos = new TreeSet(this.PersonInfos);
        infos.remove(info);
        infos.add(info);
        this.PersonInfos = infos;
    }

    public SortedSet getPersonInfo() {
        return Collections.unmodifiableSortedSet(this.PersonInfos);
    }

    public void setLastPhase(Phase phase) {
        if(phase == null)
            throw new NullPointerException();
        else
            this.LastPhase = phase;
    }

    public Phase getLastPhase() {
        return this.LastPhase;
    }

    /**
     * An existing turn must keep its phase, and only its date may change. A new turn's phase must
     * come after the nearest earlier turn and before the nearest later one. Directly adjacent
     * numbers must also satisfy canSucceed. With no earlier turn, the phase may not precede the
     * map's start phase, and turn 1 must be exactly that start phase. Example: with turns 1 and 4,
     * a new turn 3 must lie between their phases, and turn 4's phase must be able to succeed it.
     */
    public Turn createTurn(int turnNumber, Phase phase, Date date) {
        Turn turn = this.getTurn(turnNumber);
        if(turn != null) {
            if(!phase.equals(turn.getPhase()))
                throw new IllegalArgumentException("Illegal phase specified");
            if(date != null)
                this.setTurnDate(turnNumber, date);
        } else {
            SortedMap otherTurns = this.Turns.headMap(new Integer(turnNumber));
            if(otherTurns.size() != 0) {
                Turn previous = (Turn)otherTurns.get(otherTurns.lastKey());
                if(     previous.getPhase().compareTo(phase) >= 0  ||
                        previous.getNumber() == turnNumber-1  &&  !previous.getPhase().canSucceed(phase)
                  )
                    throw new IllegalArgumentException("Illegal phase specified");
            } else
            if(     this.Map.getStartPhase().compareTo(phase) > 0  ||
                    turnNumber == 1  &&  !phase.equals(this.Map.getStartPhase())
              )
                throw new IllegalArgumentException("Illegal phase specified");
            otherTurns = this.Turns.tailMap(new Integer(turnNumber+1));
            if(otherTurns.size() != 0) {
                Turn next = (Turn)otherTurns.get(otherTurns.firstKey());
                if(     phase.compareTo(next.getPhase()) >= 0  ||
                        next.getNumber() == turnNumber+1  &&
                        !phase.canSucceed(next.getPhase())
                  )
                    throw new IllegalArgumentException("Illegal phase specified");
            }
            turn = this.internCreateTurn(turnNumber, phase);
            Integer turnKey = new Integer(turnNumber);
            this.Turns.put(turnKey, turn);
            if(date != null) {
                // The date is stored directly only when no dates exist yet, or when this turn is
                // the newest and the date is not before the latest stored date. Otherwise
                // setTurnDate applies its ordering checks and may ignore the date.
                if(this.TurnDates.size() == 0  ||  this.Turns.lastKey().equals(turnKey)  &&  date.compareTo((Date)this.TurnDates.get(this.TurnDates.lastKey())) >= 0)
                    this.TurnDates.put(turnKey, date);
                else {
                    this.MessageCache = null;
                    this.setTurnDate(turnNumber, date);
                }
            }
            // The cache is kept only when the new turn is the last of several and nothing already
            // indexed can belong to it. No message may have a last turn number reaching it, and
            // its date must follow every message date. The new turn then gets an empty list; in
            // every other case the cache is dropped.
            if(this.MessageCache != null)
                if(     this.Turns.size() != 1  &&
                        ((Integer)this.Turns.lastKey()).intValue() == turnNumber  &&
                        (
                            this.TurnOrder.isEmpty()  ||
                            ((Integer)this.TurnOrder.lastKey()).intValue() < turnNumber
                        )  &&
                        (
                            date == null  ||
                            this.DateOrder.isEmpty()  ||
                            date.compareTo((Date)this.DateOrder.lastKey()) > 0
                        )
                  ) {
                    if(     ((Date)this.TurnDates.get(CollectionHelper.getBeforeLastKey(this.Turns))) != null  &&
                            date == null
                      )
                        this.MessageCache = null;
                    else
                        this.MessageCache.put(turnKey, Collections.EMPTY_LIST);
                } else {
                    this.MessageCache = null;
                }
        }
        return turn;
    }

    /**
     * Every turn numbered above turnNumber is removed together with its date, through the tailMap
     * view. Turn turnNumber either loses its orders (clearOrders) or keeps only orders without
     * the RESULT_NOORDER bit, with their results reset to 0. Earlier turns stay untouched.
     */
    public void rollback(int turnNumber, boolean clearOrders) {
        // Iterates the tailMap view, so iterator.remove deletes turns from Turns itself. Messages
        // and diary entries are kept and fall to the remaining turns on the next lookup.
        for(Iterator iterator = this.Turns.tailMap(new Integer(turnNumber)).values().iterator(); iterator.hasNext();) {
            Turn turn = (Turn)iterator.next();
            if(turn.getNumber() == turnNumber) {
                if(clearOrders) {
                    turn.setOrders(null);
                } else
                if(turn.areOrdersKnown()) {
                    ArrayList kept = new ArrayList(turn.getOrders().size());
                    Iterator orderIterator = turn.getOrders().iterator();
                    while(orderIterator.hasNext()) {
                        Order order = (Order)orderIterator.next();
                        // Orders carrying the RESULT_NOORDER bit are dropped, and kept orders lose
                        // their adjudication results.
                        if((order.getResult() & Order.RESULT_NOORDER) == 0) {
                            order.setResult(0);
                            kept.add(order);
                        }
                    }
                    turn.setOrders(kept);
                }
            } else {
                this.TurnDates.remove(new Integer(turn.getNumber()));
                iterator.remove();
            }
        }

        // Removed turns and dates change every turn range, so the message cache must be rebuilt.
        this.MessageCache = null;
    }

    /**
     * This applies only to home centers type HOME_CENTERS_PHASE and phases after the map's home-centers phase. It
     * returns the centers of the turn at that phase, or of the first later turn if it directly
     * follows the turn before it, and otherwise null.
     */
    public Map getSpecialPhaseCenters(Phase phase) {
        if(this.Map.getHomeCentersType() != MapData.HOME_CENTERS_PHASE)
            return null;
        if(this.Map.getHomeCentersPhase().compareTo(phase) >= 0)
            return null;
        Turn previous = null;
        Turn turn;
        // Stops at the first turn at or after the home-centers phase. Example: if turn 4 lies
        // before that phase and turn 5 after it, turn 5's centers are returned. With turns 3 and 5
        // instead, the gap gives null.
        for(Iterator iterator = this.Turns.values().iterator(); iterator.hasNext(); previous = turn) {
            turn = (Turn)iterator.next();
            int comparison = turn.getPhase().compareTo(this.Map.getHomeCentersPhase());
            if(comparison == 0)
                return turn.getCenters();
            if(comparison > 0) {
                if(     previous != null  &&
                        previous.getNumber() == turn.getNumber()-1
                  )
                    return turn.getCenters();
                else
                    return null;
            }
        }

        return null;
    }

    /**
     * Phases after the home-centers phase under HOME_CENTERS_PHASE use getSpecialPhaseCenters.
     * Every other phase needs a turn at exactly that phase.
     */
    public Map getSpecialCenters(Phase phase) {
        if(     this.Map.getHomeCentersType() == MapData.HOME_CENTERS_PHASE  &&
                phase.compareTo(this.Map.getHomeCentersPhase()) > 0
          ) {
            return this.getSpecialPhaseCenters(phase);
        } else {
            Turn turn = this.getTurn(phase);
            if(turn == null)
                return null;
            else
                return turn.getCenters();
        }
    }

    /**
     * Runs a single pass in ascending turn order, so each turn can use what the pass already
     * derived for the turn before. Turn 1 is filled from the map's start centers and units. Later
     * turns copy or update centers, units and builds from the previous turn and its orders. Values
     * that are already known are left alone.
     */
    public void processTurns() {
        Iterator iterator = this.Turns.values().iterator();
        while(iterator.hasNext()) {
            Turn turn = (Turn)iterator.next();
            if(turn.getNumber() == 1) {
                if(!turn.areCentersKnown()) {
                    // Every country's start centers are recorded as owned by that country.
                    turn.setCenters(new TreeMap());
                    for(
                        Iterator countryIterator = this.Map.getCountries().iterator();
                        countryIterator.hasNext();
                        )
                    {
                        Country country = (Country)countryIterator.next();
                        for(
                            Iterator centerIterator =
                                country.getStartCenters().iterator();
                            centerIterator.hasNext();
                            )
                            turn.setCenter(
                                (Province)centerIterator.next(),
                                country);
                    }
                }
                if(!turn.areUnitsKnown()) {
                    // The units start from an empty set and are then filled with each country's
                    // start units.
                    turn.setUnits(Collections.EMPTY_SET);
                    for(
                        Iterator countryIterator = this.Map.getCountries().iterator();
                        countryIterator.hasNext();
                        )
                    {
                        Country country = (Country)countryIterator.next();
                        for(
                            Iterator unitIterator =
                                country.getStartUnits().iterator();
                            unitIterator.hasNext();
                            )
                            turn.addUnit(
                                new Unit(
                                    country,
                                    (SubProvince)unitIterator.next()));
                    }

                }
                if(turn.getPhase().isRetreat()) {
                    if(!turn.areDislodgedUnitsKnown())
                        turn.setDislodgedUnits(Collections.EMPTY_SET);
                }
                if(turn.getPhase().isAdjustment())
                    if(!turn.areBuildsKnown()) {
                        // On turn 1 each country's builds are its center count minus its unit
                        // count. Example: 3 centers and 2 units give 1, and a negative result
                        // means removals.
                        turn.setBuilds(new TreeMap());
                        Country country;
                        for(
                            Iterator countryIterator = this.Map.getCountries().iterator();
                            countryIterator.hasNext();
                            )
                        {
                            country = (Country)countryIterator.next();
                            turn.setBuilds(
                                country,
                                turn.getCenters(country).size());
                        }

                        Country owner;
                        for(
                            Iterator unitIterator = turn.getUnits().values().iterator();
                            unitIterator.hasNext();
                            turn.setBuilds(
                                owner,
                                turn.getBuilds(owner) - 1))
                            owner = ((Unit)unitIterator.next()).getCountry();

                    }
            } else {
                // The previous turn is looked up by number minus one, so after a gap in numbering
                // nothing is inherited.
                Turn previous = this.getTurn(turn.getNumber()-1);
                // Centers are inherited after an adjustment turn, or within the same year when
                // this turn is not an adjustment turn. An adjustment turn following a same-year
                // turn does not inherit them.
                if(     !turn.areCentersKnown()  &&
                        previous != null  &&
                        previous.areCentersKnown()  &&
                        (
                            previous.getPhase().isAdjustment()  ||
                            turn.getPhase().getYear() == previous.getPhase().getYear()  &&
                            !turn.getPhase().isAdjustment()
                        )
                  )
                    turn.setCenters(previous.getCenters());
                if(     turn.getPhase().isAdjustment()  &&
                        !turn.areBuildsKnown()  &&
                        turn.areOrdersKnown()
                  ) {
                    turn.setBuilds(new TreeMap());
                    Order order;
                    for(
                        Iterator orderIterator = turn.getOrders().iterator();
                        orderIterator.hasNext();
                        )
                    {
                        order = (Order)orderIterator.next();
                        // Builds and removes count as +1 and -1 builds.
                        if(order.getType() == Order.TYPE_BUILD)
                            turn.setBuilds(
                                order.getCountry(),
                                turn.getBuilds(order.getCountry()) + 1);
                        else
                        if(order.getType() == Order.TYPE_REMOVE)
                            turn.setBuilds(
                                order.getCountry(),
                                turn.getBuilds(order.getCountry()) - 1);
                    }

                }
                // Units are derived only when the previous turn's units and orders are known, and
                // only from a retreat or adjustment turn.
                if(     !turn.areUnitsKnown()  &&
                        previous != null  &&
                        previous.areUnitsKnown()  &&
                        previous.areOrdersKnown()
                  )
                    try {
                        if(previous.getPhase().isRetreat()) {
                            turn.setUnits(previous.getUnits().values());
                            Order order;
                            for(
                                Iterator orderIterator = previous.getOrders().iterator();
                                orderIterator.hasNext();
                                )
                            {
                                order = (Order)orderIterator.next();
                                // Only retreats without the RESULT_DESTROYED bit leave a unit,
                                // placed at the order's second sub-province.
                                if(     order.getType() == Order.TYPE_RETREAT  &&
                                        (order.getResult() & Order.RESULT_DESTROYED) == 0
                                  )
                                    turn.addUnit(
                                        new Unit(
                                            order.getCountry(),
                                            order.getSecond()));
                            }

                        } else
                        if(previous.getPhase().isAdjustment()) {
                            turn.setUnits(previous.getUnits().values());
                            Order order;
                            for(
                                Iterator orderIterator = previous.getOrders().iterator();
                                orderIterator.hasNext();
                                )
                            {
                                order = (Order)orderIterator.next();
                                if(order.getType() == Order.TYPE_BUILD)
                                    turn.addUnit(
                                        new Unit(
                                            order.getCountry(),
                                            order.getFirst()));
                                else
                                if(order.getType() == Order.TYPE_REMOVE)
                                    turn.removeUnit(
                                        order.getFirst().getProvince());
                            }

                        }
                    }
                    catch(RuntimeException e) {
                        // Any failure while rebuilding leaves the units unknown instead of partly
                        // built.
                        turn.setUnits(null);
                    }
            }
            if(     (
                        turn.getPhase().isMovement()  ||
                        turn.getPhase().isAdjustment()
                    )  &&
                    turn.areUnitsKnown()  &&
                    turn.areOrdersKnown()
              ) {
                // Orders naming a different coast than the one the unit is on are
                // replaced by orders naming the unit's actual coast.
                LinkedList oldOrders = new LinkedList();
                LinkedList newOrders = new LinkedList();
                // Replacements are collected first and applied after the loop, so the order
                // collection is not changed while it is being iterated.
                for(
                    Iterator orderIterator = turn.getOrders().iterator();
                    orderIterator.hasNext();
                    )
                {
                    Order order = (Order)orderIterator.next();
                    if(order.isSupport())
                    {
                        // This applies only when the supported sub-province is a sea sub-province
                        // of a province that is not sea. Example: a support that names one coast
                        // while the unit stands on another coast of the same province.
                        if(     order.getSecond().isSea()  &&
                                !order.getSecond().getProvince().isSea()
                          ) {
                            Unit unit = turn.getUnit(order.getSecond().getProvince());
                            if(     unit != null  &&
                                    unit.getSubProvince().isSea()  &&
                                    unit.getSubProvince() != order.getSecond()
                              ) {
                                Order replacement;
                                if(order.getType() == Order.TYPE_SUPPORTHOLD)
                                    replacement = new Order(
                                        order.getCountry(),
                                        Order.TYPE_SUPPORTHOLD,
                                        order.getFirst(),
                                        unit.getSubProvince());
                                else
                                    replacement = new Order(
                                        order.getCountry(),
                                        Order.TYPE_SUPPORTMOVE,
                                        order.getFirst(),
                                        unit.getSubProvince(),
                                        order.getLast(),
                                        order.getCoastHint());
                                // Each replacement keeps the result of the order it replaces, so
                                // adjudication outcomes survive the coast change.
                                replacement.setResult(order.getResult());
                                oldOrders.add(order);
                                newOrders.add(replacement);
                            }
                        }
                    } else
                    if(     order.getType() == Order.TYPE_REMOVE  &&
                            order.getFirst().isSea()  &&
                            !order.getFirst().getProvince().isSea()
                      ) {
                        Unit unit = turn.getUnit(
                            order.getFirst().getProvince());
                        if(     unit != null  &&
                                unit.getSubProvince().isSea()  &&
                                unit.getSubProvince() != order.getFirst()
                          ) {
                            Order replacement = new Order(
                                order.getCountry(),
                                Order.TYPE_REMOVE,
                                unit.getSubProvince());
                            replacement.setResult(order.getResult());
                            oldOrders.add(order);
                            newOrders.add(replacement);
                        }
                    }
                }
                Order oldOrder;
                for(
                    Iterator oldIterator = oldOrders.iterator();
                    oldIterator.hasNext();
                    turn.removeOrder(oldOrder))
                    oldOrder = (Order)oldIterator.next();

                Order newOrder;
                for(
                    Iterator newIterator = newOrders.iterator();
                    newIterator.hasNext();
                    turn.addOrder(newOrder))
                    newOrder = (Order)newIterator.next();

            }
        }
    }

    /**
     * Builds a plain-text summary in sections: variant and options, role, result, persons,
     * parameters and comment. Each optional section appears only when its data is set.
     */
    public String getDescription() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Variant: ");
        buffer.append(this.Map.getName());
        for(Iterator iterator = this.Options.iterator(); iterator.hasNext();) {
            buffer.append(' ');
            buffer.append((String)iterator.next());
        }

        buffer.append('\n');
        if(this.Identity != null) {
            buffer.append("\nRole: ");
            buffer.append(this.Identity.getName());
            buffer.append('\n');
        }
        if(this.Victors != null) {
            // A single victor prints as "Victor", and several print as "Draw Participants".
            if(this.Victors.size() == 1)
                buffer.append("\nVictor: ");
            else
                buffer.append("\nDraw Participants: ");
            buffer.append(Person.toString(this.Victors, 0));
            if(this.Concession)
                buffer.append(" (Concession)");
            buffer.append('\n');
        }
        if(!this.PersonInfos.isEmpty()) {
            // The label column is as wide as the longest person name. It is at least 15
            // characters, the length of "    from S1901M", whenever some info starts after the
            // map's start phase.
            int labelWidth = 0;
            Iterator widthIterator = this.PersonInfos.iterator();
            do {
                if(!widthIterator.hasNext())
                    break;
                PersonInfo info = (PersonInfo)widthIterator.next();
                labelWidth = Math.max(labelWidth, info.getPerson().getName().length());
                if(!info.getFirstPhase().equals(this.Map.getStartPhase()))
                    labelWidth = Math.max(labelWidth, "    from S1901M".length());
            } while(true);
            buffer.append("\nPersons\n\n");
            Person previousPerson = null;
            Iterator infoIterator = this.PersonInfos.iterator();
            do {
                if(!infoIterator.hasNext())
                    break;
                PersonInfo info = (PersonInfo)infoIterator.next();
                String label;
                // Consecutive infos for one person are grouped. When the first info starts after
                // the start phase, the name goes on its own line followed by indented "from"
                // labels.
                if(previousPerson != info.getPerson()) {
                    label = info.getPerson().getName();
                    if(!info.getFirstPhase().equals(this.Map.getStartPhase())) {
                        buffer.append(label);
                        buffer.append(":\n");
                        label = (new StringBuffer("    from ")).append(info.getFirstPhase().toShortString()).toString();
                    }
                } else {
                    label = (new StringBuffer("    from ")).append(info.getFirstPhase().toShortString()).toString();
                }
                buffer.append(label);
                buffer.append(":");
                buffer.append(StringHelper.repeat(" ", labelWidth - label.length()));
                buffer.append(' ');
                buffer.append(info.toString());
                buffer.append('\n');
                previousPerson = info.getPerson();
            } while(true);
        }
        if(this.Parameters != null) {
            buffer.append("\nParameters\n\n");
            int keyWidth = 0;
            String key;
            for(Iterator keyIterator = this.Parameters.keySet().iterator(); keyIterator.hasNext(); ) {
                key = (String)keyIterator.next();
                // Keys containing a space neither count toward the width nor get padded.
                if(key.indexOf(' ') == -1)
                    keyWidth = Math.max(keyWidth, key.length());
            }

            java.util.Map.Entry entry;
            for(Iterator entryIterator = this.Parameters.entrySet().iterator(); entryIterator.hasNext(); ) {
                entry = (java.util.Map.Entry)entryIterator.next();
                key = (String)entry.getKey();
                buffer.append(key);
                buffer.append(": ");
                if(key.indexOf(' ') == -1)
                    buffer.append(StringHelper.repeat(" ", keyWidth - key.length()));
                buffer.append((String)entry.getValue());
                buffer.append('\n');
            }

        }
        if(this.Comment != null  &&  this.Comment.length() != 0) {
            buffer.append("\nComment\n\n");
            buffer.append(this.Comment);
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * True for the same object, or for another Game that compareTo ranks equal. A non-Game
     * argument gives false instead of an exception.
     */
    public boolean equals(Object obj) {
        if(obj != this  &&  (!(obj instanceof Game)  ||  this.compareTo(obj) != 0))
            return false;
        else
            return true;
    }

    /**
     * Compares names case-sensitively (both are lowercase) and then judges ignoring case. A
     * non-Game argument throws ClassCastException.
     */
    public int compareTo(Object obj) {
        int result;
        result = this.Name.compareTo(((Game)obj).Name);
        if(result != 0)
            return result;
        result = this.Judge.compareToIgnoreCase(((Game)obj).Judge);
        if(result != 0)
            return result;
        else
            return result;
    }

    public int hashCode() {
        return this.Name.hashCode();
    }

    public String toString() {
        return (new StringBuffer(String.valueOf(this.Name))).append(" (").append(this.Judge).append(")").toString();
    }

    /**
     * Containers that the stream supplies as null are replaced with empty ones. The name is
     * lowercased again. MessageCache stays null, so the first getMessages call rebuilds it.
     */
    private void readObject(ObjectInputStream os) throws IOException, ClassNotFoundException {
        os.defaultReadObject();
        if(this.TextHash == null)
            this.TextHash = new HashMap();
        if(this.DateOrder == null)
            this.DateOrder = new TreeMap();
        if(this.TurnOrder == null)
            this.TurnOrder = new TreeMap();
        if(this.TurnDates == null)
            this.TurnDates = new TreeMap();
        if(this.PersonInfos == null)
            this.PersonInfos = new TreeSet();
        if(this.DiaryEntries == null)
            this.DiaryEntries = new TreeMap();
        this.Name = this.Name.toLowerCase();
    }

}
