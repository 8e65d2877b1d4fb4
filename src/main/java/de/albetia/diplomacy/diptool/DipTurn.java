/*
 * A game turn tied to its DipGame that records whether its orders were sent and builds a
 * multi-line text: game and phase, the turn date, the turn text with options chosen by what is
 * known, then the deadline. Both dates use one static short date-time formatter shared by all
 * turns and kept for the last locale used.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Turn;
import de.albetia.diplomacy.map.Phase;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DipTurn extends Turn
{
    private static final long serialVersionUID = -
    1910666479839063420L;
    private DipGame Game;
    private boolean OrdersSend;
    
    private static DateFormat CachedFormat;
    private static Locale CachedFormatLocale;
    
    DipTurn(int number, Phase phase, DipGame game)
    {
	super(number, phase);
	
	Game = game;
    }
    
    public DipGame getGame()
    {
	return Game;
    }
    
    public boolean isComplete()
    {
	// The inherited check gets told whether this turn is the game's newest one.
	return isComplete(isMostRecent());
    }
    
    public boolean isMostRecent()
    {
	// Identity comparison: only the very object the game holds as its newest turn counts.
	if (Game.getMostRecentTurn() == this)
	  return true;
	else
	  return false;
    }
    
    public void setOrdersSend(boolean ordersSend)
    {
    	OrdersSend = ordersSend;
    }
    
    public boolean areOrdersSend()
    {
    	return OrdersSend;
    }
    
    String getDescription(Locale locale)
    {
	StringBuffer b = new StringBuffer();
	
	b.append(getGame());
	b.append(' ');
	b.append(getPhase());
    	
	// Date
	Date date = getGame().getTurnDate(getNumber());
	if (date != null) 
	  {
	      if (locale == null)
	  	locale = Locale.getDefault();
	      
	      // The formatter is cached for the last used locale
	      synchronized (getClass())
		{
		    // The formatter is rebuilt only when the locale differs from the cached one; the class
		    // lock guards the static pair, since DateFormat instances are not synchronized.
		    if (CachedFormat == null || !CachedFormatLocale.equals(locale))
		      {
			CachedFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
							  DateFormat.SHORT, locale);
			CachedFormatLocale = locale;
		      }
		    b.append(" (");
		    b.append(CachedFormat.format(date));
		    b.append(')');
		}
	  }
	
	b.append('\n');
	
    	// Orders are shown only if known and non-empty, and for a movement phase only if the units
    	// are known too.
    	boolean areOrdersShown = (areOrdersKnown() && getOrders().size() != 0
    			&& (!getPhase().isMovement() || areUnitsKnown()));
		
		// Options for the text of the turn
		int flags = TOSTRING_CENTERS;
		if (areOrdersShown)
		    flags |= TOSTRING_ORDERS;
		
		// Dislodged units and builds are added when orders are hidden or this is the newest turn.
		if (!areOrdersShown || isMostRecent())
		    flags |= TOSTRING_DISLODGEDUNITS | TOSTRING_BUILDS;
	
	String text = toString(flags);
	// An empty turn text adds nothing, so no blank lines appear.
	if (text.length() != 0)
	  {
	      b.append('\n');
	      b.append(text);
	      b.append('\n');
	  }
	
	// date deadline
	Date deadline = getDeadline();
	if (deadline != null) 
	  {
	      if (locale == null)
	  	locale = Locale.getDefault();
	      synchronized (getClass())
		{
		    if (CachedFormat == null || !CachedFormatLocale.equals(locale))
		      {
			CachedFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,
							  DateFormat.SHORT, locale);
			CachedFormatLocale = locale;
		      }
		    b.append("\nDeadline: ");
		    b.append(CachedFormat.format(deadline));
		    b.append('\n');
		}
	  }
		
	return b.toString();
    }

}
