/*
 * Builds a static XHTML web site from a single game, one game group, or a map of game groups,
 * using a modal Swing dialog that asks for the base directory, a root name (map targets only) and
 * whether each power gets its own press tab. The constructor first checks the whole target with
 * testRoot, testGroup and testGame, which also add up TotalTurns for the progress bar; any error
 * stops everything before the dialog opens. On OK, a task run under ModalProgressMonitor writes
 * diptool.css and then works down through createRootWeb, createGroupWeb and createGameWeb, each
 * writing an index.html and, for games, turn pages and PNG maps. Every file is built in the single
 * shared Buffer between startFile and endFile. appendHeader reads fields that the create methods
 * set just before each page (RootName, GroupName, GameName, PageName, Columns, Rows,
 * ExistMessages), so those assignments must come before the header is written.
 */
package de.albetia.diplomacy.addins;

import de.albetia.diplomacy.diptool.DipGame;
import de.albetia.diplomacy.diptool.DipGameGroup;
import de.albetia.diplomacy.diptool.HelpDialog;
import de.albetia.diplomacy.diptool.Preferences;
import de.albetia.diplomacy.game.DiaryEntry;
import de.albetia.diplomacy.game.Game;
import de.albetia.diplomacy.game.GameGroup;
import de.albetia.diplomacy.game.Message;
import de.albetia.diplomacy.game.PersonInfo;
import de.albetia.diplomacy.game.Turn;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.helper.CollectionHelper;
import de.albetia.helper.IOHelper;
import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;
import de.albetia.util.IntegerMap;
import de.albetia.util.ModalProgressMonitor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Serves as the listener for its own dialog buttons and keeps all generation state in instance
 * fields, so one instance handles one dialog and one run at a time. Every page follows the same
 * call order: startFile, appendHeader, page content, appendFooter, endFile.
 */
public class WebAddIn implements ActionListener {
    /**
     * Pixel size of the large map images (*-big.png and the per-turn order maps); IMAGE_WIDTH also
     * sets the width of the navigation tables in diptool.css.
     */
    private static final int IMAGE_WIDTH = 640;
    private static final int IMAGE_HEIGHT = 480;
    /**
     * Pixel size of the thumbnails shown in the game overview grid.
     */
    private static final int IMAGE_SMALLWIDTH = 160;
    private static final int IMAGE_SMALLHEIGHT = 120;
    /**
     * Passed unchanged as the last argument of every createPNG call.
     */
    private static final int IMAGE_BRIGHTNESS = 207;

    /**
     * A dash plus the observer's abbreviation in lower case. It ends the names of the results
     * pages and forms the CSS classes .color-… and .bgcolor-… for the observer view; for an
     * abbreviation XY it would be "-xy".
     */
    private static final String OBSERVER_SUFFIX = new StringBuffer("-").append(Person.OBSERVER.getAbbreviation().toLowerCase()).toString();
    /**
     * Same pattern for the master person; it ends the names of the press pages that show every
     * message.
     */
    private static final String MASTER_SUFFIX = new StringBuffer("-").append(Person.MASTER.getAbbreviation().toLowerCase()).toString();

    /**
     * Swing components of the options dialog, created once and placed and labelled in init.
     */
    private GridBagLayout contentLayout = new GridBagLayout();
    private JPanel fieldsPanel = new JPanel();
    private GridBagLayout fieldsLayout = new GridBagLayout();
    private JPanel directoryPanel = new JPanel();
    private GridBagLayout directoryLayout = new GridBagLayout();
    private JPanel buttonPanel = new JPanel();
    private BorderLayout buttonLayout = new BorderLayout();
    private JLabel JRootNameLabel = new JLabel();
    private JTextField JRootNameTextField = new JTextField();
    private JLabel JBaseDirectoryLabel = new JLabel();
    private JTextField JBaseDirectoryTextField = new JTextField();
    private JButton JBrowseButton = new JButton();
    private JLabel JOptionsLabel = new JLabel();
    private JCheckBox JCountryTabsCheckBox = new JCheckBox();
    private JButton JOKButton = new JButton();
    private JButton JCancelButton = new JButton();

    /**
     * Game, game group or Map of groups that the site is built from; assigned only after
     * validation passes, and its runtime type picks the dialog layout and the create method.
     */
    private Object target;
    /**
     * Path of the directory or file being produced, shown as the progress note. It becomes null
     * only once the whole run finishes, and actionPerformed reads that null as success; otherwise
     * the path names the file that failed.
     */
    private String CurrentPath;
    /**
     * Maps each GameGroup, by identity, to its unique directory name. Only createRootWeb fills it,
     * and appendHeader and appendRootOverview read it to build group links, so those only work for
     * map targets.
     */
    private Map GroupDirectories;
    /**
     * Number of turns finished so far in the current run across all games; used as the numerator
     * of the progress bar.
     */
    private int CurrentTurn;
    /**
     * Sum of the turn counts of every validated game, added by testGame during construction; used
     * as the denominator of the progress bar.
     */
    private int TotalTurns = 0;
    /**
     * Shared text buffer for the file being produced; startFile clears it and endFile encodes and
     * writes it.
     */
    private StringBuffer Buffer = new StringBuffer();
    /**
     * The non-null ones among RootName, GroupName, GameName and PageName are joined by en dashes
     * in the page title, and their combination sets the relative path to diptool.css. RootName is
     * non-null only for map targets.
     */
    private String RootName;
    private String GroupName;
    private String GameName;
    private String PageName;
    /**
     * Number of cells in the header's tab row, filler included: 2 with only a Results tab, 4 with
     * Results and Press, and 4 + 2 × countries with power tabs. It is the colspan of the coloured
     * rows under the tabs.
     */
    private int Columns;
    /**
     * Rowspan of the left separator cells in the side column: one Overview row, one row per listed
     * group or turn, and one filler row.
     */
    private int Rows;
    /**
     * State of the power-tab checkbox, read when OK is pressed.
     */
    private boolean ShowCountryTabs;
    /**
     * True when the current game has at least one message or diary entry in any turn; it turns on
     * the press pages, the Press tab, the big images for every turn and the Messages table.
     */
    private boolean ExistMessages;

    private JDialog OptionsDialog;
    private ModalProgressMonitor ProgressMonitor;

    /**
     * Validates the target and gathers every problem instead of stopping at the first one. If any
     * are found it shows them all in a single error dialog and returns without building the
     * options dialog. Any other target type throws IllegalArgumentException. A lone game is
     * checked with an empty prefix, so its error titles fall back to "Game".
     */
    public WebAddIn(JFrame frame, Preferences prefs, Object target) {
        Collection errors = new LinkedList();
        if (target instanceof DipGame)
            testGame((DipGame)target, "", errors);
        else
        if (target instanceof DipGameGroup)
            testGroup((DipGameGroup)target, "", errors);
        else
        if (target instanceof Map)
            testRoot((Map)target, errors);
        else
            throw new IllegalArgumentException("Type must not be 'Turn'");
        // Errors are joined with a newline between them and none after the last one.
        if (!errors.isEmpty()) {
            StringBuffer message = new StringBuffer();
            for (Iterator i = errors.iterator(); i.hasNext(); ) {
                String error = (String)i.next();
                message.append(error);
                if (i.hasNext())
                    message.append("\n");
            }
            SwingHelper.showMessageDialog(frame, "Cannot create the web site because of the following errors:", message.toString(), "DipTool Web Add-In", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The target is stored only once validation has passed, so init and actionPerformed never
        // see a target that failed.
        this.target = target;
        OptionsDialog = new JDialog(frame, "DipTool Web Add-In", true);
        init();
        OptionsDialog.pack();
        OptionsDialog.setLocationRelativeTo(frame);
        // The dialog is modal, so this call returns only after a Cancel or a successful OK
        // disposes it.
        OptionsDialog.show();
    }

    /**
     * Lays out the dialog. Row 0 holds the base directory field and Browse button; the root name
     * row appears only for map targets; the options row follows. F1 opens the "webaddin" help
     * topic.
     */
    private void init() {
        // The window close button does nothing, so the dialog closes only through Cancel or a
        // successful OK.
        OptionsDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        OptionsDialog.setResizable(false);
        HelpDialog.addF1Listener(OptionsDialog, "webaddin");
        OptionsDialog.getContentPane().setLayout(contentLayout);
        OptionsDialog.getContentPane().add(fieldsPanel,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        OptionsDialog.getContentPane().add(buttonPanel,
            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        fieldsPanel.setLayout(fieldsLayout);
        fieldsPanel.add(JBaseDirectoryLabel,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        fieldsPanel.add(directoryPanel,
            new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        // Grid row of the options checkbox; it moves down one row when the root name row is
        // present.
        int row;
        if (target instanceof Map) {
            fieldsPanel.add(JRootNameLabel,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            fieldsPanel.add(JRootNameTextField,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            row = 2;
        }
        else
            row = 1;
        fieldsPanel.add(JOptionsLabel,
            new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        fieldsPanel.add(JCountryTabsCheckBox,
            new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        directoryPanel.setLayout(directoryLayout);
        directoryPanel.add(JBaseDirectoryTextField,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        directoryPanel.add(JBrowseButton,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        buttonPanel.setLayout(buttonLayout);
        buttonPanel.add(JOKButton, BorderLayout.WEST);
        buttonPanel.add(JCancelButton, BorderLayout.EAST);
        JBaseDirectoryLabel.setText("Base directory");
        JBaseDirectoryLabel.setDisplayedMnemonic('d');
        JBaseDirectoryLabel.setLabelFor(JBaseDirectoryTextField);
        JBaseDirectoryTextField.setColumns(30);
        JBrowseButton.setText("Browse...");
        JBrowseButton.setMnemonic('b');
        JBrowseButton.setActionCommand("Browse");
        JBrowseButton.setDefaultCapable(false);
        JBrowseButton.addActionListener(this);
        JRootNameLabel.setText("Root name");
        JRootNameLabel.setDisplayedMnemonic('r');
        JRootNameLabel.setLabelFor(JRootNameTextField);
        JOptionsLabel.setText("Options");
        JCountryTabsCheckBox.setText("Create a tab for each power");
        JCountryTabsCheckBox.setMnemonic('t');
        JOKButton.setText("OK");
        JOKButton.setMnemonic('o');
        JOKButton.setActionCommand("OK");
        JOKButton.addActionListener(this);
        // Enter triggers OK; Browse and Cancel are not default-capable, so they never take over
        // the Enter key.
        OptionsDialog.getRootPane().setDefaultButton(JOKButton);
        JCancelButton.setText("Cancel");
        JCancelButton.setMnemonic('c');
        JCancelButton.setActionCommand("Cancel");
        JCancelButton.setDefaultCapable(false);
        JCancelButton.addActionListener(this);
    }

    /**
     * Dispatches on the action command strings set in init: Browse, OK and Cancel.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("Browse")) {
            String text = JBaseDirectoryTextField.getText().trim();
            JFileChooser fc;
            // The chooser opens in the parent of the typed path, so "/tmp/site" opens "/tmp"; with
            // an empty field it opens the process working directory.
            if (text.length() > 0)
                fc = new JFileChooser(new File(text).getParentFile());
            else
                fc = new JFileChooser(new File(System.getProperty("user.dir")));
            fc.setDialogTitle("Base Directory");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (fc.showDialog(OptionsDialog, "OK") == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                if (file != null) {
                    try {
                        // The canonical path is stored, so the field never holds relative
                        // segments.
                        JBaseDirectoryTextField.setText(file.getCanonicalFile().getPath());
                    }
                    catch (IOException ex) {
                        JOptionPane.showMessageDialog(OptionsDialog, new StringBuffer("Cannot access '").append(file).append("'.").toString(), "DipTool Web Add-In", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
        else
        if (e.getActionCommand().equals("OK")) {
            String rootname;
            if (target instanceof Map) {
                // For map targets the root name is normalized and must not be empty; if it is,
                // focus returns to the field and the dialog stays open.
                rootname = StringHelper.normalize(JRootNameTextField.getText());
                if (rootname.equals("")) {
                    JRootNameTextField.requestFocusInWindow();
                    JOptionPane.showMessageDialog(OptionsDialog, "Please enter the root name.", "DipTool Web Add-In", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
            }
            else
                rootname = null;
            File basedirectory;
            try {
                String text = JBaseDirectoryTextField.getText().trim();
                // An empty field is turned into an IOException, so it is handled by the same catch
                // as a path that cannot be made canonical.
                if (text.length() == 0)
                    throw new IOException("Empty path");
                basedirectory = new File(text).getCanonicalFile();
            }
            catch (IOException ex) {
                JBaseDirectoryTextField.requestFocusInWindow();
                JOptionPane.showMessageDialog(OptionsDialog, "Please enter a valid base directory.", "DipTool Web Add-In", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The checkbox is read once here, before the generation task starts, and stays fixed
            // for the whole run.
            ShowCountryTabs = JCountryTabsCheckBox.isSelected();
            ProgressMonitor = new ModalProgressMonitor();
            // The task is handed to ModalProgressMonitor.show; the lines after this call read
            // CurrentPath and isCanceled as the outcome of the run.
            ProgressMonitor.show(OptionsDialog, "DipTool Web Add-In", new Runnable() {
                public void run() {
                    try {
                        // The counter and the page names restart for every run, since OK may be
                        // pressed again after a failure.
                        CurrentTurn = 0;
                        GroupName = null;
                        GameName = null;
                        PageName = null;
                        ProgressMonitor.setMessage("Creating");
                        CurrentPath = basedirectory.toString();
                        ProgressMonitor.setNote(CurrentPath, true);
                        // mkdirs creates any missing parents of the base directory; the later
                        // create methods use mkdir because their parent already exists by then.
                        basedirectory.mkdirs();
                        // The shared stylesheet sits in the base directory; appendHeader links to
                        // it with "", "../" or "../../" depending on how deep each page lies.
                        writeCSS(basedirectory);
                        if (target instanceof DipGame)
                            createGameWeb((DipGame)target, basedirectory);
                        else
                        if (target instanceof DipGameGroup)
                            createGroupWeb((DipGameGroup)target, basedirectory);
                        else
                        if (target instanceof Map)
                            createRootWeb((Map)target, basedirectory, rootname);
                        // Reached only when every file was written. Any IOException, including the
                        // "User abort" thrown by endFile, skips this line and leaves CurrentPath
                        // naming the failing path.
                        CurrentPath = null;
                    }
                    catch (IOException ex) {
                        // Ignore
                    }
                }
            });
            // On success the dialog closes. On failure it stays open so the user can change the
            // directory and press OK again, and the error message is skipped when the failure came
            // from the user cancelling.
            if (CurrentPath == null)
                OptionsDialog.dispose();
            else
            if (!ProgressMonitor.isCanceled())
                JOptionPane.showMessageDialog(OptionsDialog, new StringBuffer("Cannot create '").append(CurrentPath).append("'.").toString(), "DipTool Web Add-In", JOptionPane.ERROR_MESSAGE);
        }
        else
        if (e.getActionCommand().equals("Cancel"))
            OptionsDialog.dispose();
    }

    /**
     * An empty map counts as an error. Each group is then checked with the prefix "<group>/", so
     * its game errors read like "<group>/<game>: …".
     */
    private void testRoot(Map map, Collection errors) {
        if (map.isEmpty())
            errors.add("Root: No groups");
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            GameGroup group = (GameGroup)i.next();
            testGroup(group, new StringBuffer(String.valueOf(group.toString())).append("/").toString(), errors);
        }
    }

    /**
     * Adds "<game>/" to the prefix for each game; a group with no games produces no error here.
     */
    private void testGroup(GameGroup group, String prefix, Collection errors) {
        for (Iterator i = group.getGames().iterator(); i.hasNext(); ) {
            Game game = (Game)i.next();
            testGame(game, new StringBuffer(String.valueOf(prefix)).append(game).append("/").toString(), errors);
        }
    }

    /**
     * Checks that the game has turns and that every turn is complete. The newest turn is passed
     * true to isComplete and getMissingInformation, so it can be judged by different rules than
     * earlier turns. Turn errors use the prefix directly, so "Club/G1/" and a turn give
     * "Club/G1/<turn>: …". TotalTurns grows even when errors are found.
     */
    private void testGame(Game game, String prefix, Collection errors) {
        String title;
        // The title drops the trailing slash, so "Club/G1/" becomes "Club/G1"; an empty prefix (a
        // lone game) becomes "Game".
        if (prefix.endsWith("/"))
            title = prefix.substring(0, prefix.length() - 1);
        else
            title = prefix;
        if (title.length() == 0)
            title = "Game";
        Turn newestTurn = game.getMostRecentTurn();
        if (newestTurn == null)
            errors.add(new StringBuffer(String.valueOf(title)).append(": No turns").toString());
        for (Iterator i = game.getTurns().iterator(); i.hasNext(); ) {
            Turn turn = (Turn)i.next();
            if (!turn.isComplete(turn == newestTurn))
                errors.add(new StringBuffer(String.valueOf(prefix)).append(turn).append(": The information about the ").append(turn.getMissingInformation(turn == newestTurn)).append(" is missing").toString());
        }
        TotalTurns += game.getTurns().size();
    }

    /**
     * Gives every group a unique directory name, writes the root index page, then builds each
     * group below its directory.
     */
    private void createRootWeb(Map map, File basedirectory, String rootname) throws IOException {
        CurrentPath = basedirectory.toString();
        ProgressMonitor.setNote(CurrentPath, true);
        basedirectory.mkdir();
        GroupDirectories = new IdentityHashMap();
        // Create unique names
        Set directories = new HashSet();
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            GameGroup group = (GameGroup)i.next();
            // The char array is compacted in place: only lower-cased ASCII letters and digits are
            // kept, and length is a write index that never passes the read index j. For example,
            // "Club A!" becomes "cluba".
            char[] path = group.toString().toCharArray();
            int length = 0;
            for (int j = 0; j < path.length; j++) {
                char ch = Character.toLowerCase(path[j]);
                if (ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9')
                    path[length++] = ch;
            }
            String directory;
            // A name with no ASCII letters or digits becomes "x".
            if (length == 0)
                directory = "x";
            else
                directory = new String(path, 0, length);
            // A name already taken gets the first free suffix from 2 upward, so three groups all
            // giving "cluba" become "cluba", "cluba-2" and "cluba-3". The add in the loop
            // condition also reserves the suffixed name.
            if (!directories.add(directory)) {
                for (int j = 2; ; j++)
                    if (directories.add(new StringBuffer(String.valueOf(directory)).append("-").append(j).toString())) {
                        directory = new StringBuffer(String.valueOf(directory)).append("-").append(j).toString();
                        break;
                    }
            }
            GroupDirectories.put(group, directory);
        }
        // The root page has one tab (the root name) plus the filler cell, and its side column
        // lists every group between the Overview row and the filler row.
        Columns = 2;
        Rows = 2 + map.size();
        // Create index.html
        RootName = rootname;
        startFile(new File(basedirectory, "index.html"));
        appendHeader(map, Person.OBSERVER, null);
        appendRootOverview(map);
        appendFooter();
        endFile();
        // Descend into directories
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            GameGroup group = (GameGroup)i.next();
            createGroupWeb(group, new File(basedirectory, (String)GroupDirectories.get(group)));
        }
    }

    /**
     * Writes a group's index page and then each of its games. Under a map target the header's root
     * is the whole map with this group selected, so the side list shows every group and highlights
     * this one; for a group target the side list is empty and Rows is 2.
     */
    private void createGroupWeb(GameGroup group, File basedirectory) throws IOException {
        CurrentPath = basedirectory.toString();
        ProgressMonitor.setNote(CurrentPath, true);
        basedirectory.mkdir();
        if (RootName == null) {
            Columns = 2;
            Rows = 2;
        }
        else {
            Columns = 2;
            Rows = ((Map)target).size() + 2;
        }
        // Create index.html
        GroupName = group.toString();
        startFile(new File(basedirectory, "index.html"));
        if (RootName != null)
            appendHeader(target, Person.OBSERVER, group);
        else
            appendHeader(group, Person.OBSERVER, null);
        appendGroupOverview(group);
        appendFooter();
        endFile();
        // Descend into directories
        for (Iterator i = group.getGames().iterator(); i.hasNext(); ) {
            Game game = (Game)i.next();
            // Game directories use game.getName() unchanged, which matches the links built in
            // appendGroupOverview.
            createGameWeb(game, new File(basedirectory, game.getName()));
        }
    }

    /**
     * Writes one game's files: game.css, index.html, and for each turn an observer results page,
     * plus, when press exists, a master press page and optionally one page per power, then the PNG
     * maps. Columns must be set before writeGameCSS, because the tab width is derived from it.
     */
    private void createGameWeb(Game game, File gamedirectory) throws IOException {
        GameName = new StringBuffer("Game ").append(game.getName()).toString();
        CurrentPath = gamedirectory.toString();
        ProgressMonitor.setNote(CurrentPath, true);
        gamedirectory.mkdir();
        Turn newestTurn = game.getMostRecentTurn();
        // The scan stops at the first turn with a message or diary entry; the flag is reset here
        // because it carries over from the previous game.
        ExistMessages = false;
        for (Iterator i = game.getTurns().iterator(); i.hasNext(); ) {
            Turn turn = (Turn)i.next();
            if (!game.getMessages(turn.getNumber()).isEmpty() || !game.getDiaryEntries(turn.getNumber()).isEmpty()) {
                ExistMessages = true;
                break;
            }
        }
        if (ExistMessages) {
            if (ShowCountryTabs)
                Columns = (2 + game.getMap().getCountries().size()) * 2;
            else
                Columns = 4;
        }
        else
            Columns = 2;
        // One Overview row, one row per turn and one filler row in the side column.
        Rows = 1 + game.getTurns().size() + 1;
        writeGameCSS(game, gamedirectory);
        // Create index.html
        PageName = "Overview";
        startFile(new File(gamedirectory, "index.html"));
        appendHeader(game, Person.OBSERVER, null);
        appendGameOverview(game);
        appendFooter();
        endFile();
        // Create other pages
        int lastWinter = -1;
        // previousTurn, currentTurn and nextTurn form a sliding window over the turn iterator,
        // which supplies the Previous and Next links; nextTurn is read ahead one step.
        Turn previousTurn = null;
        Turn currentTurn;
        Iterator i = game.getTurns().iterator();
        if (i.hasNext())
            currentTurn = (Turn)i.next();
        else
            currentTurn = null;
        Turn nextTurn;
        if (i.hasNext())
            nextTurn = (Turn)i.next();
        else
            nextTurn = null;
        while (currentTurn != null) {
            PageName = currentTurn.getPhase().toString();
            // The results page is named "<short phase in lower case>-<observer abbr>.html", the
            // same form used by the header's side list and the navigation links.
            startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString().toLowerCase())).append(OBSERVER_SUFFIX).append(".html").toString()));
            appendHeader(game, Person.OBSERVER, currentTurn);
            appendNavigation(previousTurn, nextTurn, OBSERVER_SUFFIX);
            appendResults(game, currentTurn);
            appendNavigation(previousTurn, nextTurn, OBSERVER_SUFFIX);
            appendFooter();
            endFile();
            if (ExistMessages) {
                PageName = new StringBuffer(String.valueOf(currentTurn.getPhase().toString())).append(" (Press)").toString();
                startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString().toLowerCase())).append(MASTER_SUFFIX).append(".html").toString()));
                appendHeader(game, Person.MASTER, currentTurn);
                appendNavigation(previousTurn, nextTurn, MASTER_SUFFIX);
                appendPress(game, Person.MASTER, currentTurn);
                appendNavigation(previousTurn, nextTurn, MASTER_SUFFIX);
                appendFooter();
                endFile();
                if (ShowCountryTabs) {
                    for (Iterator j = game.getMap().getCountries().iterator(); j.hasNext(); ) {
                        Country country = (Country)j.next();
                        PageName = new StringBuffer(String.valueOf(currentTurn.getPhase().toString())).append(" (").append(country.getName()).append(")").toString();
                        // The whole file name is lower-cased so it matches the links appendHeader
                        // builds from the lower-cased abbreviation.
                        startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString())).append("-").append(country.getAbbreviation()).append(".html").toString().toLowerCase()));
                        appendHeader(game, country, currentTurn);
                        appendNavigation(previousTurn, nextTurn, new StringBuffer("-").append(country.getAbbreviation().toLowerCase()).toString());
                        appendPress(game, country, currentTurn);
                        appendNavigation(previousTurn, nextTurn, new StringBuffer("-").append(country.getAbbreviation().toLowerCase()).toString());
                        appendFooter();
                        endFile();
                    }
                }
            }
            // Create images
            if (currentTurn.getPhase().getYear() != lastWinter || currentTurn == game.getMostRecentTurn() && currentTurn.getPhase().isAdjustment()) {
                lastWinter = currentTurn.getPhase().getYear();
                startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString().toLowerCase())).append("-small.png").toString()));
                endFile(game.getMap().createPNG(IMAGE_SMALLWIDTH, IMAGE_SMALLHEIGHT, currentTurn.getCenters(), currentTurn.getUnits().values(), (Collection)null, false, true, false, IMAGE_BRIGHTNESS));
            }
            // The big image without orders is used by the press pages, which exist for every turn
            // when ExistMessages is true, and by the results page of the newest turn.
            if (ExistMessages || currentTurn == newestTurn) {
                startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString().toLowerCase())).append("-big.png").toString()));
                endFile(game.getMap().createPNG(IMAGE_WIDTH, IMAGE_HEIGHT, currentTurn.getCenters(), currentTurn.getUnits().values(), (Collection)null, true, false, true, IMAGE_BRIGHTNESS));
            }
            // Every turn except the newest also gets an image that includes its orders;
            // appendResults shows it on that turn's results page.
            if (currentTurn != newestTurn) {
                startFile(new File(gamedirectory, new StringBuffer(String.valueOf(currentTurn.getPhase().toShortString().toLowerCase())).append(".png").toString()));
                endFile(game.getMap().createPNG(IMAGE_WIDTH, IMAGE_HEIGHT, currentTurn.getCenters(), currentTurn.getUnits().values(), currentTurn.getOrders(), true, true, true, IMAGE_BRIGHTNESS));
            }
            previousTurn = currentTurn;
            currentTurn = nextTurn;
            if (i.hasNext())
                nextTurn = (Turn)i.next();
            else
                nextTurn = null;
            // Progress counts turns across all games of the run, against the TotalTurns summed
            // during validation.
            CurrentTurn++;
            ProgressMonitor.setProgress(CurrentTurn, TotalTurns);
        }
        // Cleared so that a following group index page is not treated as a game page when its
        // title and stylesheet path are built.
        GameName = null;
        PageName = null;
    }

    /**
     * Escapes text with StringHelper.toXML so it can be placed inside the XHTML markup.
     */
    private String getText(String text) {
        return StringHelper.toXML(text);
    }

    private void appendText(String text) {
        Buffer.append(StringHelper.toXML(text));
    }

    /**
     * When link is false, the text is shown bold and unlinked; headers use this for the current
     * page's own tab or list entry. The tab flag only adds the "tab" class, which removes the
     * underline.
     */
    private String getLink(String text, String href, boolean link, boolean tab) {
        if (link)
            if (tab)
                return new StringBuffer("<a class=\"tab\" href=\"").append(href).append("\">").append(getText(text)).append("</a>").toString();
            else
                return new StringBuffer("<a href=\"").append(href).append("\">").append(getText(text)).append("</a>").toString();
        else
            return new StringBuffer("<b>").append(getText(text)).append("</b>").toString();
    }

    /**
     * Writes everything up to the content cell: the XML prolog, head, title and stylesheets, a tab
     * row for the views (Results, Press, one per power) or for the root or group name, coloured
     * rows in the active view's colour, and a side column listing groups (map root) or turns (game
     * root). selected is null on overview pages, a Turn on turn pages, or a GameGroup on a group
     * page under a root. The content cell stays open for appendFooter to close.
     */
    private void appendHeader(Object root, Person person, Object selected) {
        String selectedPhase, personSuffix;
        int focusColumn;
        Game game;
        if (root instanceof Game)
            game = (Game)root;
        else
            game = null;
        Buffer.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n");
        Buffer.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\r\n");
        Buffer.append("                      \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\r\n");
        Buffer.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
        Buffer.append("<head>\r\n");
        Buffer.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\r\n");
        Buffer.append("<title>");
        boolean first = true;
        if (RootName != null) {
            appendText(RootName);
            first = false;
        }
        if (GroupName != null) {
            if (!first)
                Buffer.append(" &ndash; ");
            appendText(GroupName);
            first = false;
        }
        if (GameName != null) {
            if (!first)
                Buffer.append(" &ndash; ");
            appendText(GameName);
            first = false;
        }
        // A page name always follows a game name in practice, since PageName is only set inside
        // createGameWeb.
        if (PageName != null) {
            Buffer.append(" &ndash; ");
            appendText(PageName);
            first = false;
        }
        Buffer.append("</title>\r\n");
        // Stylesheet depth: a game under a root is two levels down (root/group/game), a game under
        // a group or a group under a root is one level down, and anything else sits in the base
        // directory. A lone game is written into the base directory itself, so "diptool.css"
        // resolves.
        if (GameName != null && RootName != null)
            Buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"../../diptool.css\"/>\r\n");
        else
        if (GameName != null && GroupName != null || GroupName != null && RootName != null)
            Buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"../diptool.css\"/>\r\n");
        else
            Buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"diptool.css\"/>\r\n");
        if (GameName != null)
            Buffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"game.css\"/>\r\n");
        Buffer.append("</head>\r\n");
        Buffer.append("<body class=\"color-text bgcolor-text\">\r\n");
        Buffer.append("<table class=\"fullsize\"><tbody>\r\n");
        Buffer.append("<tr><td class=\"fullsize border\">\r\n");
        Buffer.append("<table class=\"fullsize\"><tbody>\r\n");
        // Only game pages get an h1; its parts link to the root index two levels up, the group
        // index one level up, and the game index except when this page is the overview.
        if (game != null) {
            Buffer.append("<tr><td colspan=\"2\">\r\n");
            Buffer.append("<h1>");
            first = true;
            if (RootName != null) {
                Buffer.append("<a href=\"../../index.html\">");
                appendText(RootName);
                Buffer.append("</a>");
                first = false;
            }
            if (GroupName != null) {
                if (!first)
                    Buffer.append(" &ndash; ");
                Buffer.append("<a href=\"../index.html\">");
                appendText(GroupName);
                Buffer.append("</a>");
                first = false;
            }
            if (GameName != null) {
                if (!first)
                    Buffer.append(" &ndash; ");
                // PageName is always set by createGameWeb before a game page's header, so this
                // call does not see null.
                if (!PageName.equals("Overview"))
                    Buffer.append("<a href=\"index.html\">");
                appendText(GameName);
                if (!PageName.equals("Overview"))
                    Buffer.append("</a>");
                first = false;
            }
            Buffer.append("</h1>\r\n");
            Buffer.append("</td></tr>\r\n");
            // Each tab links to the same phase in another view; on the overview page, which has no
            // selected turn, the tabs point to the first turn.
            if (selected == null)
                selectedPhase = ((Turn)CollectionHelper.getFirst(game.getTurns())).getPhase().toShortString().toLowerCase();
            else
                selectedPhase = ((Turn)selected).getPhase().toShortString().toLowerCase();
        }
        else
            selectedPhase = null;
        // Suffix of the view this page belongs to; it colours the rows under the tabs and the side
        // column, and the side list's turn links keep it so navigation stays in the same view.
        personSuffix = new StringBuffer("-").append(person.getAbbreviation().toLowerCase()).toString();
        focusColumn = 0;
        Buffer.append("<tr><td colspan=\"2\">\r\n");
        Buffer.append("<table class=\"fullwidth\"><tbody>\r\n");
        Buffer.append("<tr>\r\n");
        // byperson holds the suffix of each tab as it is written; the first tab always uses the
        // observer colour.
        String byperson = OBSERVER_SUFFIX;
        if (root instanceof Map)
            Buffer.append(new StringBuffer("<td class=\"tab-h bgcolor").append(byperson).append("\"><b>").append(getText(RootName)).append("</b></td>\r\n").toString());
        else
        if (root instanceof GameGroup)
            Buffer.append(new StringBuffer("<td class=\"tab-h bgcolor").append(byperson).append("\"><b>").append(getText(GroupName)).append("</b></td>\r\n").toString());
        else
            Buffer.append(new StringBuffer("<td class=\"gametab-h bgcolor").append(byperson).append("\">").append(getLink("Results", new StringBuffer(String.valueOf(selectedPhase)).append(byperson).append(".html").toString(), person != Person.OBSERVER, true)).append("</td>\r\n").toString());
        if (game != null)
            if (ExistMessages) {
                // focusColumn is the index of the active tab: 0 for Results, 1 for Press, 2 and up
                // for powers in map order. It matches the press pages' Person.MASTER and each
                // country's own pages.
                if (person == Person.MASTER)
                    focusColumn = 1;
                Buffer.append("<td class=\"sep-h\"/>\r\n");
                byperson = MASTER_SUFFIX;
                Buffer.append(new StringBuffer("<td class=\"gametab-h bgcolor").append(byperson).append("\">").append(getLink("Press", new StringBuffer(String.valueOf(selectedPhase)).append(byperson).append(".html").toString(), person != Person.MASTER, true)).append("</td>\r\n").toString());
                if (ShowCountryTabs) {
                    int c = 2;
                    for (Iterator i = game.getMap().getCountries().iterator(); i.hasNext(); ) {
                        Country country = (Country)i.next();
                        if (person == country)
                            focusColumn = c;
                        Buffer.append("<td class=\"sep-h\"/>\r\n");
                        byperson = new StringBuffer("-").append(country.getAbbreviation().toLowerCase()).toString();
                        Buffer.append(new StringBuffer("<td class=\"gametab-h bgcolor").append(byperson).append("\">").append(getLink(country.getName(), new StringBuffer(String.valueOf(selectedPhase)).append(byperson).append(".html").toString(), person != country, true)).append("</td>\r\n").toString());
                        c++;
                    }
                }
        }

        Buffer.append("<td class=\"fil-h\"/>\r\n");
        Buffer.append("</tr>\r\n");
        Buffer.append("<tr>\r\n");
        // Every tab before the active one takes two cells (tab and separator), so a spacer of
        // focusColumn × 2 cells comes first; it is left out for column 0 so no zero colspan is
        // written. With Columns 4 and Press active this gives 2, then the coloured cell, then 4 −
        // 2 − 1 = 1.
        if (focusColumn != 0)
            Buffer.append(new StringBuffer("<td class=\"sep-v\" colspan=\"").append(focusColumn * 2).append("\"/>\r\n").toString());
        Buffer.append(new StringBuffer("<td class=\"sep-v bgcolor").append(personSuffix).append("\"/>\r\n").toString());
        Buffer.append(new StringBuffer("<td class=\"sep-v\" colspan=\"").append(Columns - focusColumn * 2 - 1).append("\"/>\r\n").toString());
        Buffer.append("</tr>\r\n");
        // Two full-width rows in the view's colour join the active tab to the content area below.
        Buffer.append(new StringBuffer("<tr><td class=\"sep-v bgcolor").append(personSuffix).append("\" colspan=\"").append(Columns).append("\"/></tr>\r\n").toString());
        Buffer.append(new StringBuffer("<tr><td class=\"sep-v bgcolor").append(personSuffix).append("\" colspan=\"").append(Columns).append("\"/></tr>\r\n").toString());
        Buffer.append("</tbody></table>\r\n");
        Buffer.append("</td></tr>\r\n");
        Buffer.append(new StringBuffer("<tr><td class=\"fullheight bgcolor").append(personSuffix).append("\">\r\n").toString());
        Buffer.append("<table class=\"fullheight\"><tbody>\r\n");
        Buffer.append("<tr><td class=\"sep-v\" colspan=\"5\"/></tr>\r\n");
        Buffer.append("<tr><td class=\"sep-v\" colspan=\"5\"/></tr>\r\n");
        Buffer.append("<tr>\r\n");
        // The two left separator cells span all Rows rows of the side column, so each later row
        // supplies only its tab cell and two right separators.
        Buffer.append(new StringBuffer("<td class=\"sep-h\" rowspan=\"").append(Rows).append("\"/>\r\n").toString());
        Buffer.append(new StringBuffer("<td class=\"sep-h\" rowspan=\"").append(Rows).append("\"/>\r\n").toString());
        String classselected, prefix;
        // The Overview tab exists only in the observer view. It is highlighted and unlinked on
        // overview pages and linked from every other page; only the unhighlighted form is padded
        // with four non-breaking spaces on each side.
        if (person == Person.OBSERVER) {
            if (selected != null) {
                classselected = "";
                prefix = "&#160;&#160;&#160;&#160;";
            }
            else {
                classselected = " bgcolor-text";
                prefix = "";
            }
            // Outside a game, Overview leads one level up; this case arises for a group page under
            // a root, where it returns to the root index.
            if (game == null)
                Buffer.append(new StringBuffer("<td class=\"tab-v").append(classselected).append("\">").append(prefix).append(getLink("Overview", "../index.html", selected != null, true)).append(prefix).append("</td>\r\n").toString());
            else
                Buffer.append(new StringBuffer("<td class=\"tab-v").append(classselected).append("\">").append(prefix).append(getLink("Overview", "index.html", selected != null, true)).append(prefix).append("</td>\r\n").toString());
        }
        else {
            // Press and power views have no overview of their own, so a blank cell keeps the side
            // column aligned.
            classselected = "";
            Buffer.append("<td class=\"tab-v\">&#160;</td>\r\n");
        }
        // The separator cells take the same highlight class as the tab, so the highlight covers
        // the whole row.
        Buffer.append(new StringBuffer("<td class=\"sep-h").append(classselected).append("\"/>\r\n").toString());
        Buffer.append(new StringBuffer("<td class=\"sep-h").append(classselected).append("\"/>\r\n").toString());
        Buffer.append("</tr>\r\n");
        if (root instanceof Map || root instanceof Game) {
            Iterator i;
            if (root instanceof Map)
                i = ((Map)root).values().iterator();
            else
                i = game.getTurns().iterator();
            while (i.hasNext()) {
                Object item = i.next();
                Buffer.append("<tr>\r\n");
                // Items are compared with selected by identity; the selected one is highlighted
                // and unlinked, and the others are padded and linked.
                if (item != selected) {
                    classselected = "";
                    prefix = "&#160;&#160;&#160;&#160;";
                }
                else {
                    classselected = " bgcolor-text";
                    prefix = "";
                }
                String href;
                // From the root index a group link is "<dir>/index.html"; from a group page one
                // level down it needs "../" first.
                if (root instanceof Map)
                    if (selected == null)
                        href = new StringBuffer(String.valueOf((String)GroupDirectories.get(item))).append("/index.html").toString();
                    else
                        href = new StringBuffer("../").append((String)GroupDirectories.get(item)).append("/index.html").toString();
                else
                    href = new StringBuffer(String.valueOf(((Turn)item).getPhase().toShortString().toLowerCase())).append(personSuffix).append(".html").toString();
                Buffer.append(new StringBuffer("<td class=\"tab-v").append(classselected).append("\">").append(prefix).append(getLink(item.toString(), href, item != selected, true)).append(prefix).append("</td>\r\n").toString());
                Buffer.append(new StringBuffer("<td class=\"sep-h").append(classselected).append("\"/>\r\n").toString());
                Buffer.append(new StringBuffer("<td class=\"sep-h").append(classselected).append("\"/>\r\n").toString());
                Buffer.append("</tr>\r\n");
            }
        }
        Buffer.append("<tr>\r\n");
        // The filler row takes the rest of the side column's height.
        Buffer.append("<td class=\"fil-v\" colspan=\"3\"/>\r\n");
        Buffer.append("</tr>\r\n");
        Buffer.append("</tbody></table>\r\n");
        Buffer.append("</td>\r\n");
        // Opens the content cell that the page body fills and appendFooter closes.
        Buffer.append("<td class=\"fullsize border\">\r\n");
    }

    /**
     * Closes the content cell, the rows and tables, body and html that appendHeader opened; it
     * must follow every appendHeader call.
     */
    private void appendFooter() {
        Buffer.append("</td>\r\n");
        Buffer.append("</tr>\r\n");
        Buffer.append("</tbody></table>\r\n");
        Buffer.append("</td></tr>\r\n");
        Buffer.append("</tbody></table>\r\n");
        Buffer.append("</body>\r\n");
        Buffer.append("</html>\r\n");
    }

    /**
     * Lists each group with a link to its directory's index and a game count, worded "1 game" or
     * "<n> games".
     */
    private void appendRootOverview(Map map) {
        Buffer.append("<h5>Groups</h5>\r\n");
        Buffer.append("<table><tbody>\r\n");
        for (Iterator i = map.values().iterator(); i.hasNext(); ) {
            GameGroup group = (GameGroup)i.next();
            Buffer.append("<tr>\r\n");
            Buffer.append(new StringBuffer("<td class=\"ldata\">").append(getLink(group.toString(), new StringBuffer(String.valueOf((String)GroupDirectories.get(group))).append("/index.html").toString(), true, false)).append("</td>\r\n").toString());
            Buffer.append("<td class=\"sep-h\"/>\r\n");
            if (group.getGames().size() == 1)
                Buffer.append("<td class=\"ldata\">1 game</td>");
            else
                Buffer.append(new StringBuffer("<td class=\"ldata\">").append(group.getGames().size()).append(" games</td>").toString());
            Buffer.append("</tr>\r\n");
        }
        Buffer.append("</tbody></table>\r\n");
    }

    /**
     * Lists each game with a link to its own directory. A game with victors shows "Victor:" for
     * one person, "Draw Participants:" otherwise, and "(Concession)" when conceded; a game without
     * victors gets an empty cell.
     */
    private void appendGroupOverview(GameGroup group) {
        Buffer.append("<h5>Games</h5>\r\n");
        Buffer.append("<table><tbody>\r\n");
        for (Iterator i = group.getGames().iterator(); i.hasNext(); ) {
            Game game = (Game)i.next();
            Buffer.append("<tr>\r\n");
            Buffer.append(new StringBuffer("<td class=\"ldata\">").append(getLink(game.getName(), new StringBuffer(String.valueOf(game.getName())).append("/index.html").toString(), true, false)).append("</td>\r\n").toString());
            Buffer.append("<td class=\"sep-h\"/>\r\n");
            if (game.getVictors() != null) {
                Buffer.append("<td class=\"ldata\">");
                if (game.getVictors().size() == 1)
                    Buffer.append("Victor: ");
                else
                    Buffer.append("Draw Participants: ");
                Buffer.append(Person.toString(game.getVictors(), Person.TOSTRING_HTML));
                if (game.wasConceded())
                    Buffer.append(" (Concession)");
                Buffer.append("</td>\r\n");
            }
            else
                Buffer.append("<td class=\"ldata\"/>\r\n");
            Buffer.append("</tr>\r\n");
        }
        Buffer.append("</tbody></table>\r\n");
    }

    /**
     * Writes nothing when the turn has neither neighbour, which happens with a single turn. The
     * links keep the caller's suffix so they stay in the same view.
     */
    private void appendNavigation(Turn previous, Turn next, String personSuffix) {
        if (previous != null || next != null) {
            Buffer.append("<table class=\"nav\"><tbody>\r\n");
            Buffer.append("<tr>\r\n");
            if (previous != null)
                Buffer.append(new StringBuffer("<td class=\"nav\">").append(getLink("Previous Turn", new StringBuffer(String.valueOf(previous.getPhase().toShortString().toLowerCase())).append(personSuffix).append(".html").toString(), true, true)).append("</td>\r\n").toString());
            Buffer.append("<td class=\"fullwidth\"/>\r\n");
            if (next != null)
                Buffer.append(new StringBuffer("<td class=\"nav\">").append(getLink("Next Turn", new StringBuffer(String.valueOf(next.getPhase().toShortString().toLowerCase())).append(personSuffix).append(".html").toString(), true, true)).append("</td>\r\n").toString());
            Buffer.append("</tr>\r\n");
            Buffer.append("</tbody></table>\r\n");
        }
    }

    /**
     * The game overview page: a grid of year thumbnails, then the variant, the result, persons,
     * parameters, the comment, supply-centre counts per year and, when press exists, message
     * counts per year.
     */
    private void appendGameOverview(Game game) {
        Buffer.append("<table><tbody>\r\n");
        Buffer.append("<tr>\r\n");
        int column = 0;
        int lastWinter = -1;
        for (Iterator i = game.getTurns().iterator(); i.hasNext(); ) {
            Turn turn = (Turn)i.next();
            // Same selection test as createGameWeb uses when writing thumbnails, so each linked
            // -small.png exists.
            if (turn.getPhase().getYear() != lastWinter || turn == game.getMostRecentTurn() && turn.getPhase().isAdjustment()) {
                // A new row is opened only when another cell is about to follow, so the grid never
                // ends with an empty row.
                if (column == 4) {
                    Buffer.append("</tr>\r\n");
                    Buffer.append("<tr>\r\n");
                    column = 0;
                } 
                String year = Integer.toString(turn.getPhase().getYear());
                // A second entry in the same year only happens for a newest adjustment turn, which
                // is labelled "(Winter)".
                if (turn.getPhase().getYear() == lastWinter)
                    year = new StringBuffer(String.valueOf(year)).append(" (Winter)").toString();
                Buffer.append(new StringBuffer("<td class=\"border\"><p class=\"overview\"><a href=\"").append(turn.getPhase().toShortString().toLowerCase()).append(OBSERVER_SUFFIX).append(".html\">\r\n").toString());
                Buffer.append(new StringBuffer(String.valueOf(year)).append("<br/>\r\n").toString());
                Buffer.append(new StringBuffer("<img alt=\"Map ").append(year).append("\" src=\"").append(turn.getPhase().toShortString().toLowerCase()).append("-small.png\"/></a></p>\r\n").toString());
                Buffer.append("<br/>\r\n");
                Buffer.append("</td>\r\n");
                column++;
                lastWinter = turn.getPhase().getYear();
            }
        }
        // Pads the last row out to four cells; six thumbnails give a padding colspan of 2, no
        // thumbnails give 4, and a full row needs none.
        if (column != 4)
            Buffer.append(new StringBuffer("<td colspan=\"").append(4 - column).append("\"/>\r\n").toString());
        Buffer.append("</tr>\r\n");
        Buffer.append("</tbody></table>\r\n");
        // Variant
        Buffer.append("<h5>Variant</h5><p>");
        Buffer.append(game.getMap().getName());
        // The variant line is the map name followed by each game option, separated by single
        // spaces.
        for (Iterator i = game.getOptions().iterator(); i.hasNext(); ) {
            Buffer.append(" ");
            Buffer.append((String)i.next());
        }
        Buffer.append("</p>\r\n");
        Collection victors = game.getVictors();
        if (victors != null) {
            // One victor gets a "Victor" heading, marked as a concession when conceded; any other
            // count is shown as draw participants.
            if (victors.size() == 1) {
                if (game.wasConceded())
                    Buffer.append("<h5>Victor (Concession)</h5><p>");
                else
                    Buffer.append("<h5>Victor</h5><p>");
            }
            else
                Buffer.append("<h5>Draw Participants</h5><p>");
            Buffer.append(Person.toString(victors, Person.TOSTRING_HTML | Person.TOSTRING_CSS));
            Buffer.append("</p>\r\n");
        }
        // Entries for the same person are grouped only when they are adjacent, since each is
        // compared with the previous entry alone. A person who starts at the map's start phase
        // shows their name on the first row; otherwise a second row "from <short phase>" carries
        // the name. Later entries for the same person add only "from <short phase>" rows.
        if (!game.getPersonInfo().isEmpty()) {
            Buffer.append("<h5>Persons</h5>\r\n");
            Buffer.append("<table><tbody>\r\n");
            Person previous = null;
            for (Iterator i = game.getPersonInfo().iterator(); i.hasNext(); ) {
                PersonInfo info = (PersonInfo)i.next();
                Buffer.append("<tr>");
                if (previous != info.getPerson()) {
                    Buffer.append("<td class=\"ldata\">");
                    Buffer.append(info.getPerson().toString(Person.TOSTRING_HTML | Person.TOSTRING_CSS));
                    Buffer.append("</td>");
                    if (!info.getFirstPhase().equals(game.getMap().getStartPhase())) {
                        Buffer.append("<td class=\"sep-h\"/><td class=\"ldata\"/></tr>\r\n<tr><td class=\"ldata\">&#160;&#160;&#160;&#160;from ");
                        appendText(info.getFirstPhase().toShortString());
                        Buffer.append("</td>");
                    }
                }
                else {
                    Buffer.append("<td class=\"ldata\">&#160;&#160;&#160;&#160;from ");
                    appendText(info.getFirstPhase().toShortString());
                    Buffer.append("</td>");
                }
                Buffer.append("<td class=\"sep-h\"/><td class=\"ldata\">");
                appendText(info.getName());
                Buffer.append("</td></tr>\r\n");
                previous = info.getPerson();
            }
            Buffer.append("</tbody></table>\r\n");
        }
        // Parameters
        Map parameters = game.getParameters();
        if (parameters != null) {
            Buffer.append("<h5>Parameters</h5>\r\n");
            Buffer.append("<table><tbody>\r\n");
            for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                Buffer.append("<tr>\r\n");
                // Parameter keys and values are escaped before output.
                Buffer.append(new StringBuffer("<td class=\"ldata\">").append(getText((String)entry.getKey())).append("</td>\r\n").toString());
                Buffer.append("<td class=\"sep-h\"/>\r\n");
                Buffer.append(new StringBuffer("<td class=\"ldata\">").append(getText((String)entry.getValue())).append("</td>\r\n").toString());
                Buffer.append("</tr>\r\n");
            }
            Buffer.append("</tbody></table>\r\n");
        }
        // Comment
        if (game.getComment() != null) {
            Buffer.append("<h5>Comment</h5>\r\n<p>");
            // The comment is escaped first and its newlines then become <br/> tags; in the
            // opposite order the tags themselves would be escaped.
            Buffer.append(StringHelper.replaceAll(getText(game.getComment()), "\n", "<br/>\r\n"));
            Buffer.append("</p>\r\n");
        }
        // Centers
        Buffer.append("<h5>Centers</h5>\r\n");
        Buffer.append("<table><tbody>\r\n");
        Buffer.append("<tr><td class=\"ldata\"/><td class=\"sep-h\"/>");
        for (Iterator i = game.getMap().getCountries().iterator(); i.hasNext(); ) {
            Country country = (Country)i.next();
            Buffer.append(new StringBuffer("<td class=\"cdata\">").append(country.toString(Person.TOSTRING_HTML | Person.TOSTRING_CSS)).append("</td>").toString());
        }
        Buffer.append("</tr>\r\n");
        lastWinter = -1;
        for (Iterator i = game.getTurns().iterator(); i.hasNext(); ) {
            Turn turn = (Turn)i.next();
            if (turn.getPhase().getYear() != lastWinter || turn == game.getMostRecentTurn() && turn.getPhase().isAdjustment()) {
                Buffer.append("<tr>");
                String year = Integer.toString(turn.getPhase().getYear());
                if (turn.getPhase().getYear() == lastWinter)
                    year = new StringBuffer(String.valueOf(year)).append(" (Winter)").toString();
                Buffer.append(new StringBuffer("<td class=\"ldata\">").append(year).append("</td>").toString());
                Buffer.append("<td class=\"sep-h\"/>");
                for (Iterator j = game.getMap().getCountries().iterator(); j.hasNext(); ) {
                    Country country = (Country)j.next();
                    int centers = turn.getCenters(country).size();
                    // Powers with no centres get an empty cell instead of a zero.
                    if (centers != 0)
                        Buffer.append(new StringBuffer("<td class=\"cdata\"><span class=\"color-").append(country.getAbbreviation().toLowerCase()).append("\">").append(centers).append("</span></td>").toString());
                    else
                        Buffer.append("<td class=\"cdata\"/>");
                }
                Buffer.append("</tr>\r\n");
                lastWinter = turn.getPhase().getYear();
            }
        }
        Buffer.append("</tbody></table>\r\n");
        // Messages & Diaries
        if (ExistMessages) {
            Buffer.append("<h5>Messages</h5>\r\n");
            Buffer.append("<table><tbody>\r\n");
            Buffer.append("<tr><td class=\"ldata\"/><td class=\"sep-h\"/>");
            for (Iterator i = game.getMap().getPersons().iterator(); i.hasNext(); ) {
                Person person = (Person)i.next();
                Buffer.append(new StringBuffer("<td class=\"cdata\">").append(person.toString(Person.TOSTRING_HTML | Person.TOSTRING_CSS)).append("</td>").toString());
            }
            Buffer.append("</tr>\r\n");
            IntegerMap count = new IntegerMap();
            Iterator j = game.getTurns().iterator();
            Turn turn = (Turn)j.next();
            // Counts are summed per sending person over every turn of a year, and a row is written
            // when the next turn has a different year or the turns run out; the counts then
            // restart. S1901 with two messages from one person and F1901 with one more gives a
            // single 1901 row showing 3.
            while (turn != null) {
                for (Iterator i = game.getMessages(turn.getNumber()).iterator(); i.hasNext(); ) {
                    Message message = (Message)i.next();
                    count.increment(message.getFrom());
                }
                for (Iterator i = game.getDiaryEntries(turn.getNumber()).iterator(); i.hasNext(); ) {
                    DiaryEntry entry = (DiaryEntry)i.next();
                    count.increment(entry.getFrom());
                }
                int year = turn.getPhase().getYear();
                if (j.hasNext())
                    turn = (Turn)j.next();
                else
                    turn = null;
                if (turn == null || turn.getPhase().getYear() != year) {
                    Buffer.append("<tr>");
                    Buffer.append(new StringBuffer("<td class=\"ldata\">").append(year).append("</td>").toString());
                    Buffer.append("<td class=\"sep-h\"/>");
                    for (Iterator i = game.getMap().getPersons().iterator(); i.hasNext(); ) {
                        Person person = (Person)i.next();
                        if (count.contains(person))
                            Buffer.append(new StringBuffer("<td class=\"cdata\"><span class=\"color-").append(person.getAbbreviation().toLowerCase()).append("\">").append(count.get(person)).append("</span></td>").toString());
                        else
                            Buffer.append("<td class=\"cdata\"/>");
                    }
                    Buffer.append("</tr>\r\n");
                    count = new IntegerMap();
                }
            }
            Buffer.append("</tbody></table>\r\n");
        }
    }

    /**
     * The newest turn shows the big image without orders and lists dislodged units and builds;
     * earlier turns show the image with orders and list the orders. Adjustment phases also list
     * supply centres. When the turn text is empty, only the image appears.
     */
    private void appendResults(Game game, Turn turn) {
        Buffer.append("<p class=\"orders\">\r\n");
        Buffer.append(new StringBuffer("<img alt=\"Map ").append(getText(turn.getPhase().toString())).append("\" src=\"").append(turn.getPhase().toShortString().toLowerCase()).append(game.getMostRecentTurn() == turn ? "-big" : "").append(".png\"/>\r\n").toString());
        int options;
        if (game.getMostRecentTurn() != turn)
            options = Turn.TOSTRING_HTML | Turn.TOSTRING_CSS | Turn.TOSTRING_ORDERS;
        else
            options = Turn.TOSTRING_HTML | Turn.TOSTRING_CSS | Turn.TOSTRING_DISLODGEDUNITS | Turn.TOSTRING_BUILDS;
        if (turn.getPhase().isAdjustment())
            options |= Turn.TOSTRING_CENTERS;
        String text = turn.toString(options);
        if (text.length() != 0) {
            Buffer.append("<br/>\r\n");
            Buffer.append("<br/>\r\n");
            Buffer.append(text);
            Buffer.append("\r\n");
        }
        Buffer.append("</p>\r\n");
    }

    /**
     * Press page for one view: the turn's state, then each message and diary entry that isVisible
     * accepts for this person, and, for every turn but the newest, the full results with orders
     * below.
     */
    private void appendPress(Game game, Person person, Turn turn) {
        Buffer.append("<p class=\"orders\">\r\n");
        Buffer.append(new StringBuffer("<img alt=\"Map ").append(getText(turn.getPhase().toString())).append("\" src=\"").append(turn.getPhase().toShortString().toLowerCase()).append("-big.png\"/>\r\n").toString());
        int options = Turn.TOSTRING_HTML | Turn.TOSTRING_CSS | Turn.TOSTRING_DISLODGEDUNITS | Turn.TOSTRING_BUILDS;
        String text = turn.toString(options);
        if (text.length() != 0) {
            Buffer.append("<br/>\r\n");
            Buffer.append("<br/>\r\n");
            Buffer.append(text);
            Buffer.append("\r\n");
        }
        Buffer.append("</p>\r\n");
        for (Iterator i = game.getMessages(turn.getNumber()).iterator(); i.hasNext(); ) {
            Message message = (Message)i.next();
            if (message.isVisible(person)) {
                Buffer.append("<br/>\r\n");
                Buffer.append("<br/>\r\n");
                Buffer.append("<p class=\"message\">\r\n");
                Buffer.append(message.toString(Message.TOSTRING_BODY | Message.TOSTRING_HTML | Message.TOSTRING_CSS, null));
                Buffer.append("\r\n");
                Buffer.append("</p>\r\n");
            }
        }
        for (Iterator i = game.getDiaryEntries(turn.getNumber()).iterator(); i.hasNext(); ) {
            DiaryEntry entry = (DiaryEntry)i.next();
            if (entry.isVisible(person)) {
                Buffer.append("<br/>\r\n");
                Buffer.append("<br/>\r\n");
                Buffer.append("<p class=\"message\">\r\n");
                Buffer.append(entry.toString(DiaryEntry.TOSTRING_BODY | DiaryEntry.TOSTRING_HTML | DiaryEntry.TOSTRING_CSS));
                Buffer.append("\r\n");
                Buffer.append("</p>\r\n");
            }
        }
        if (game.getMostRecentTurn() != turn) {
            Buffer.append("<br/>\r\n");
            appendResults(game, turn);
        }
    }

    /**
     * Writes the stylesheet shared by all pages of the run. The observer and master colours come
     * from Person, and their backgrounds are mixed with the map's land colour; power colours go
     * into each game's game.css.
     */
    private void writeCSS(File basedirectory) throws IOException {
        startFile(new File(basedirectory, "diptool.css"));
        Buffer.append("body { position: absolute; top: 0px; left: 0px; width: 100%; height: 100%; margin: 0px; }\r\n");
        Buffer.append("h1 { margin:9px; font-family: Verdana, Geneva, sans-serif; font-weight:bold; text-decoration:none; font-size: 18px; line-height: 27px; }\r\n");
        Buffer.append("h5 { margin-top:18px; margin-bottom:18px; font-family: Verdana, Geneva, sans-serif; font-weight:bold; text-decoration:none; font-size: 13px; line-height: 18px; }\r\n");
        Buffer.append("img { border: 0px; }\r\n");
        Buffer.append("a { text-decoration:underline; color: #000000; }\r\n");
        Buffer.append("a.tab { text-decoration:none; }\r\n");
        Buffer.append("p { margin: 0px; }\r\n");
        Buffer.append("p.orders { text-align: left; }\r\n");
        Buffer.append("p.message { text-align: left; }\r\n");
        Buffer.append("p.overview { text-align: center; }\r\n");
        Buffer.append("table { border-collapse: collapse; empty-cells: show; }\r\n");
        Buffer.append("table.nav { margin-top:18px; margin-bottom:18px; width: " + IMAGE_WIDTH + "px; }" + "\r\n");
        Buffer.append("td { vertical-align: top; padding: 0px; font-family: Verdana, Geneva, sans-serif; font-weight:normal; text-decoration:none; font-size: 13px; line-height: 18px; }\r\n");
        Buffer.append("td.border { padding: 8px; }\r\n");
        Buffer.append("td.tab-h { width: 15%; padding: 2px; white-space: nowrap; text-align: center; }\r\n");
        Buffer.append("td.sep-h { width: 1px; padding-left: 4px; }\r\n");
        Buffer.append("td.fil-h { padding-left: 1px; }\r\n");
        Buffer.append("td.tab-v { padding: 2px; white-space: nowrap; text-align: center; }\r\n");
        Buffer.append("td.sep-v { height: 4px; padding-top: 4px; }\r\n");
        Buffer.append("td.fil-v { height: 100%; padding-top: 8px; }\r\n");
        Buffer.append("td.ldata { padding-left: 2px; padding-right: 2px; white-space: nowrap; text-align: left; }\r\n");
        Buffer.append("td.cdata { padding-left: 2px; padding-right: 2px; white-space: nowrap; text-align: center; }\r\n");
        Buffer.append("td.nav { padding: 2px; white-space: nowrap; border: 1px solid #000000; }\r\n");
        Buffer.append(".fullwidth { width: 100%; }\r\n");
        Buffer.append(".fullheight { height: 100%; }\r\n");
        Buffer.append(".fullsize { width: 100%; height: 100%; }\r\n");
        Buffer.append(".color-text { background-color: #000000; }\r\n");
        Buffer.append(".bgcolor-text { background-color: #ffffff; }\r\n");
        Buffer.append(new StringBuffer(".color").append(OBSERVER_SUFFIX).append(" { color: ").append(SwingHelper.getString(Person.OBSERVER.getColor())).append("; }\r\n").toString());
        Buffer.append(new StringBuffer(".bgcolor").append(OBSERVER_SUFFIX).append(" { background-color: ").append(SwingHelper.getString(SwingHelper.mixColor(MapData.COLOR_LAND, Person.OBSERVER.getColor(), 48))).append("; }\r\n").toString());
        Buffer.append(new StringBuffer(".color").append(MASTER_SUFFIX).append(" { color: ").append(SwingHelper.getString(Person.MASTER.getColor())).append("; }\r\n").toString());
        Buffer.append(new StringBuffer(".bgcolor").append(MASTER_SUFFIX).append(" { background-color: ").append(SwingHelper.getString(SwingHelper.mixColor(MapData.COLOR_LAND, Person.MASTER.getColor(), 48))).append("; }\r\n").toString());
        endFile();
    }

    /**
     * Tab width in percent: Columns/2 equals the number of tabs, since each tab has a partner cell
     * (separator or filler). Columns is at least 2, so the division is safe. Columns 2 gives
     * min(99, 15) = 15, and 9 tabs (Columns 18) give 99/9 = 11. Each power gets a darker text
     * colour and a background mixed with the land colour.
     */
    private void writeGameCSS(Game game, File gamedirectory) throws IOException {
        int width = Math.min((int)(99 / (Columns / 2)), 15);
        startFile(new File(gamedirectory, "game.css"));
        Buffer.append(new StringBuffer("td.gametab-h { width: ").append(width).append("%; padding: 2px; white-space: nowrap; text-align: center; }\r\n").toString());
        for (Iterator i = game.getMap().getCountries().iterator(); i.hasNext(); ) {
            Country country = (Country)i.next();
            Buffer.append(new StringBuffer(".color-").append(country.getAbbreviation().toLowerCase()).append(" { color: ").append(SwingHelper.getString(country.getColor().darker())).append("; }\r\n").toString());
            Buffer.append(new StringBuffer(".bgcolor-").append(country.getAbbreviation().toLowerCase()).append(" { background-color: ").append(SwingHelper.getString(SwingHelper.mixColor(MapData.COLOR_LAND, country.getColor(), 48))).append("; }\r\n").toString());
        }
        endFile();
    }

    /**
     * Must be called before anything is appended for a new file: it empties the shared buffer and
     * sets CurrentPath, which both endFile overloads write to.
     */
    private void startFile(File file) {
        Buffer.setLength(0);
        CurrentPath = file.toString();
        ProgressMonitor.setNote(CurrentPath, true);
    }

    /**
     * Encodes the buffer as ISO-8859-1 to match the charset declared in each page's prolog and
     * meta tag; String.getBytes replaces characters outside that set.
     */
    private void endFile() throws IOException {
        endFile(Buffer.toString().getBytes("ISO-8859-1"));
    }

    /**
     * Writes data to CurrentPath. Cancellation is checked after each file and turned into an
     * IOException, which ends the run with CurrentPath still set; actionPerformed then skips the
     * error dialog because isCanceled is true.
     */
    private void endFile(byte[] data) throws IOException {
        IOHelper.writeFile(CurrentPath, data);
        if (ProgressMonitor.isCanceled())
            throw new IOException("User abort");
    }
}
