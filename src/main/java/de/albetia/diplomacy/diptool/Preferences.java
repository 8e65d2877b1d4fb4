/*
 * Holds the user's display, window and judge-list settings as a serializable object whose
 * package-visible fields are read through the getters and written directly by other classes in
 * this package. New instances and deserialized ones both start from setDefaults. On
 * deserialization the stream then overwrites whichever fields it carries, and readObject upgrades
 * the judge list according to the stored Version before stamping the object with the current
 * version. Every assignment to the judge list wraps a fresh TreeSet in an unmodifiable view, so
 * each change copies, edits and wraps again.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Judge;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

public class Preferences implements Serializable
{
    /**
     * Fixed so that preference streams written earlier still match this class; changing it makes
     * existing saved preferences fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = -7542217375385357209L;
    
    /**
     * Format numbers compared against the stored Version in readObject. A later format change
     * needs a new constant, a higher VERSION_CURRENT and a matching upgrade block in readObject.
     */
    private static final int VERSION_200 = 200;
    private static final int VERSION_250 = 250;
    private static final int VERSION_270 = 270;
    private static final int VERSION_CURRENT = VERSION_270;
    
    /**
     * Format number of the stored object; it decides which upgrade blocks readObject runs and is
     * reset to VERSION_CURRENT afterwards.
     */
    int            Version;
    boolean        ShowOrdersType;
    boolean        ShowOrdersPower;
    boolean        ShowCenters;
    boolean        ShowUnits;
    boolean        UnitIcons;
    boolean        ShowAbbreviations;
    Rectangle      WindowBounds;
    int            WindowDividerX;
    int            WindowDividerY;
    File           CurrentDirectory;
    File           CurrentFile;
    /**
     * Raw sorted set of Judge objects, ordered by Judge's own comparison and always held as an
     * unmodifiable view.
     */
    SortedSet      Judges;
    /**
     * Brightness and Highlighting are edited with sliders limited to 0 to 255.
     */
    int            Brightness;
    int            Highlighting;
    boolean        AntiAliasing;
    
    Preferences()
    {
        setDefaults();
    }
    
    /**
     * Assigns every instance field. It runs both for new objects and ahead of defaultReadObject,
     * so each field has a defined value even when a stream does not carry it.
     */
    private void setDefaults()
    {
        Version = VERSION_CURRENT;
        ShowOrdersType = false;
        ShowOrdersPower = true;
        ShowCenters = true;
        ShowUnits = true;
        UnitIcons = true;
        ShowAbbreviations = false;
        WindowBounds = new Rectangle(30, 30, 580, 420);
        WindowDividerX = 150;
        WindowDividerY = 200;
        // Starts file choosing in the working directory the program was launched from.
        CurrentDirectory = new File(System.getProperty("user.dir"));
        CurrentFile = null;
        // 0xCF is 207 and 0x10 is 16, both inside the 0 to 255 slider range.
        Brightness = 0xCF;
        Highlighting = 0x10;
        AntiAliasing = true;
        
        // Built as a mutable TreeSet so the entries can be added, then frozen as an unmodifiable
        // view at the end.
        SortedSet judges = new TreeSet();
        judges.add(new Judge("CLDR", "cldr@daga.cl", "cldr@diplored.org", ""));
        
        judges.add(new Judge("DE66", "judge@hell-on-earth.de", "", ""));
        
        judges.add(new Judge("DEAC", "deac@lepanto.de", "", "-- \nDEAC laeuft mit freundlicher Unterstuetzung von"));
        
        judges.add(new Judge("DEDO", "dedo@faztek.org", "", "\n--------------------------------------------------------------------------\n\t\t\tWelcome to the DEDO Judge"));
        
        judges.add(new Judge("DEUS", "deus@lepanto.de", "", "-- \nDEUS laeuft mit freundlicher Unterstuetzung von"));
        
        judges.add(new Judge("FROG", "juge@frog.born2play.org", "", "-----\nNotre site web | Our webpage -> http://frog.born2play.org\n\nRestez informe | Stay informed -> http://frog.born2play.org/listes/annonce.html"));
        
        judges.add(new Judge("ILGT", "judge@diplomacy.org.il", "", ""));
        
        judges.add(new Judge("NLDN", "judge@nldn.dyndns.org", "", ""));
        
        judges.add(new Judge("NZMB", "judge@gem.win.co.nz", "", ""));
        
        judges.add(new Judge("PTLX", "ptlx@faztek.org", "", "\t--------------------------------------------------------------------------\t\tBem vindo ao Juiz PTLX"));
        
        judges.add(new Judge("UKDP", "judge@uk.diplom.org", "", ""));
        
        judges.add(new Judge("USAL", "judge@usal.game-host.org", "", "-- \nSend remove requests to judgekeeper at usal dot game-host dot org"));
        
        judges.add(new Judge("USDP", "dpjudge@diplom.org", "", ""));
        
        judges.add(new Judge("USIN", "usin@diplomacy.thekleimans.com", "usin@thekleimans.com", ""));
        
        judges.add(new Judge("USOS", "usos@onesite.org", "", ""));
        
        judges.add(new Judge("USTR", "ustr@diplom.org", "ustr@devel.diplom.org", ""));
        
        judges.add(new Judge("USTT", "ustt@chloe.webjudge.net", "", ""));
        
        judges.add(new Judge("USTV", "ustv@faztek.org", "", ""));
        
        judges.add(new Judge("USTX", "ustx@spencersoft.net", "ustx@spencersoft.com", ""));
        
        judges.add(new Judge("USVG", "usvg@diplomacy.thekleimans.com", "usvg@thekleimans.com", ""));
        
        Judges = Collections.unmodifiableSortedSet(judges);
    }
    
    /**
     * Custom deserialization hook: defaults first, stream values second, then version-based
     * rewriting of the judge list.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        // Must come before defaultReadObject, which assigns only the fields present in the stream.
        // For example, a stream without AntiAliasing leaves it true instead of false. A stream
        // without a Version field keeps 270 from here and so skips both upgrade blocks.
        setDefaults();
        ois.defaultReadObject();
        // The blocks are cumulative: a stored Version of 200 runs this block and the next one, 250
        // runs only the next one, and 270 runs neither.
        if (Version <= VERSION_200)
        {
            // Copied into a TreeSet because the stored Judges is an unmodifiable view.
            SortedSet set = new TreeSet(Judges);
            
            Judge judge = Judge.getJudge(set, "DEAC", "deac@lepanto.de");
            // Replaces the entry only when its footer equals this exact earlier text, so an entry
            // whose footer differs in any character is left as it is.
            if (judge != null && judge.getFooter().equals("--\nDEAC laeuft mit freundlicher Unterstuetzung von iL solutions GmbH.\nUnsere Produkte finden Sie unter www.ilsolutions.de"))
            {
                set.remove(judge);
                set.add(new Judge("DEAC", "deac@lepanto.de", "", "-- \nDEAC laeuft mit freundlicher Unterstuetzung von"));
            }
            
            judge = Judge.getJudge(set, "DEDO", "dedo@faztek.org");
            if (judge != null && judge.getFooter().equals(""))
            {
                set.remove(judge);
                set.add(new Judge("DEDO", "dedo@faztek.org", "", "\t\n--------------------------------------------------------------------------\n                Welcome to the DEDO Judge"));
            }
            
            judge = Judge.getJudge(set, "USDP", "dpjudge@devel.diplom.org");
            // The last check stops the rewrite when some entry already holds the target address,
            // so the set does not gain a second entry with that address.
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "dpjudge@diplom.org") == null)
            {
                set.remove(judge);
                set.add(new Judge("USDP", "dpjudge@diplom.org", "", ""));
            }
            
            judge = Judge.getJudge(set, "USTR", "ustr@diplom.org");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "ustr@devel.diplom.org") == null)
            {
                set.remove(judge);
                set.add(new Judge("USTR", "ustr@devel.diplom.org", "", ""));
            }
            
            // Adds the entry only when neither its name nor its address is already in the list.
            if (Judge.getJudge(set, "DE66", null) == null && Judge.getJudge(set, null, "judge@hell-on-earth.de") == null)
            {
                set.add(new Judge("DE66", "judge@hell-on-earth.de", "", ""));
            }
            
            if (Judge.getJudge(set, "DEUS", null) == null && Judge.getJudge(set, null, "deus@lepanto.de") == null)
            {
                set.add(new Judge("DEUS", "deus@lepanto.de", "", "-- \nDEUS laeuft mit freundlicher Unterstuetzung von"));
            }
            
            if (Judge.getJudge(set, "NLDN", null) == null && Judge.getJudge(set, null, "judge@nldn.dyndns.org") == null)
            {
                set.add(new Judge("NLDN", "judge@nldn.dyndns.org", "", ""));
            }
            
            if (Judge.getJudge(set, "USBR", null) == null && Judge.getJudge(set, null, "judge@braincells.com") == null)
            {
                set.add(new Judge("USBR", "judge@braincells.com", "", ""));
            }
            
            if (Judge.getJudge(set, "USGG", null) == null && Judge.getJudge(set, null, "judge@game-garage.net") == null)
            {
                set.add(new Judge("USGG", "judge@game-garage.net", "", "---\n* USGG Diplomacy Judge,"));
            }
            
            Judges = Collections.unmodifiableSortedSet(set);
        }
        
        if (Version <= VERSION_250)
        {
            SortedSet set = new TreeSet(Judges);
            
            // Worked case for USTR at Version 200 with its default entry and an empty footer: the
            // block above moves it to the devel address, the plain address is then free, so the
            // block below turns it into the plain address with the devel address as second
            // address.
            Judge judge = Judge.getJudge(set, "CLDR", "cldr@diplored.org");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "cldr@daga.cl") == null)
            {
                set.remove(judge);
                set.add(new Judge("CLDR", "cldr@daga.cl", "cldr@diplored.org", ""));
            }
            
            judge = Judge.getJudge(set, "DEDO", "dedo@faztek.org");
            // Matches the exact footer written by the DEDO rewrite in the block above, so a
            // Version 200 entry with an empty footer passes through both rewrites and ends with
            // the current footer.
            if (judge != null && judge.getFooter().equals("\t\n--------------------------------------------------------------------------\n                Welcome to the DEDO Judge"))
            {
                set.remove(judge);
                set.add(new Judge("DEDO", "dedo@faztek.org", "", "\n--------------------------------------------------------------------------\n\t\t\tWelcome to the DEDO Judge"));
            }
            
            judge = Judge.getJudge(set, "USIN", "usin@thekleimans.com");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "usin@diplomacy.thekleimans.com") == null)
            {
                set.remove(judge);
                set.add(new Judge("USIN", "usin@diplomacy.thekleimans.com", "usin@thekleimans.com", ""));
            }
            
            judge = Judge.getJudge(set, "USTR", "ustr@devel.diplom.org");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "ustr@diplom.org") == null)
            {
                set.remove(judge);
                set.add(new Judge("USTR", "ustr@diplom.org", "ustr@devel.diplom.org", ""));
            }
            
            judge = Judge.getJudge(set, "USTX", "ustx@spencersoft.com");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "ustx@spencersoft.net") == null)
            {
                set.remove(judge);
                set.add(new Judge("USTX", "ustx@spencersoft.net", "ustx@spencersoft.com", ""));
            }
            
            judge = Judge.getJudge(set, "USVG", "usvg@thekleimans.com");
            if (judge != null && judge.getFooter().equals("") && Judge.getJudge(set, null, "usvg@diplomacy.thekleimans.com") == null)
            {
                set.remove(judge);
                set.add(new Judge("USVG", "usvg@diplomacy.thekleimans.com", "usvg@thekleimans.com", ""));
            }
            
            if (Judge.getJudge(set, "ILGT", null) == null && Judge.getJudge(set, null, "judge@diplomacy.org.il") == null)
            {
                set.add(new Judge("ILGT", "judge@diplomacy.org.il", "", ""));
            }
            
            if (Judge.getJudge(set, "PTLX", null) == null && Judge.getJudge(set, null, "ptlx@faztek.org") == null)
            {
                set.add(new Judge("PTLX", "ptlx@faztek.org", "", "\t--------------------------------------------------------------------------\t\tBem vindo ao Juiz PTLX"));
            }
            
            if (Judge.getJudge(set, "USAL", null) == null && Judge.getJudge(set, null, "judge@usal.game-host.org") == null)
            {
                set.add(new Judge("USAL", "judge@usal.game-host.org", "", "-- \nSend remove requests to judgekeeper at usal dot game-host dot org"));
            }
            
            if (Judge.getJudge(set, "USTT", null) == null && Judge.getJudge(set, null, "ustt@chloe.webjudge.net") == null)
            {
                set.add(new Judge("USTT", "ustt@chloe.webjudge.net", "", ""));
            }
            
            Judges = Collections.unmodifiableSortedSet(set);
        }
        
        // Stamped as current so that the next save and load of this object skips the upgrade
        // blocks.
        Version = VERSION_CURRENT;
    }
    
    public int getBrightness()
    {
        return Brightness;
    }

    public int getHighlighting()
    {
        return Highlighting;
    }

    /**
     * Returns the unmodifiable view itself; callers that edit the list copy it first, as
     * PreferencesDialog does.
     */
    public SortedSet getJudges()
    {
        return Judges;
    }

    public boolean showAbbreviations()
    {
        return ShowAbbreviations;
    }

    public boolean showCenters()
    {
        return ShowCenters;
    }

    public boolean showOrdersType()
    {
        return ShowOrdersType;
    }
    
    public boolean showOrdersPower()
    {
        return ShowOrdersPower;
    }
    
    public boolean showUnits()
    {
        return ShowUnits;
    }

    public boolean unitIcons()
    {
        return UnitIcons;
    }
    
    public boolean antiAliasing()
    {
        return AntiAliasing;
    }
}
