/*
 * Runs the main window of a Diplomacy game manager. The left side is a tree of e-mail accounts and
 * game groups, with games, turns and messages below them. The right side holds a map panel over a
 * text area, plus a toolbar, menus and pop-up menus whose action commands all arrive at action, or
 * at orderMenuAction for order edits. Game data sits in the static CurrentDTF and is stored as a
 * gzipped serialized object by readFile and writeFile; Preferences is written to the home
 * directory on close. The tree selection decides what getCurrentMap and getCurrentTurn return, and
 * each selection change refreshes the menus, toolbar, text and map. Order editing is a small state
 * machine in the Edited fields: setOrdersEditing picks the turn, drags, clicks and menu choices
 * build orders (some over several clicks), and endOrderEditing resets it.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.DecisionAdjudicator;
import de.albetia.diplomacy.game.DiaryEntry;
import de.albetia.diplomacy.game.Message;
import de.albetia.diplomacy.game.MessageFilter;
import de.albetia.diplomacy.game.Order;
import de.albetia.diplomacy.game.Unit;
import de.albetia.diplomacy.map.Coast;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.diplomacy.map.Phase;
import de.albetia.diplomacy.map.Province;
import de.albetia.diplomacy.map.SubProvince;
import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;
import de.albetia.util.ExtensionFileFilter;
import de.albetia.util.MenuAdapter;
import de.albetia.util.ModalProgressMonitor;
import de.albetia.util.ProgressInputStream;
import de.albetia.util.ProgressObjectOutputStream;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TooManyListenersException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.MenuEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * One frame holds the whole interface. Its Edited fields are shared by the mouse, drag-and-drop
 * and menu handlers, which take turns on the Swing event thread, so each handler must leave them
 * in a state the next event can read.
 */
public class DipTool extends JFrame {
	// Swing
	private BorderLayout borderLayout = new BorderLayout();
	/**
	 * JSplitPane1 puts the tree scroll pane on the left and JSplitPane2 on the right; JSplitPane2
	 * stacks the map panel above the order text area. The full-screen action lifts JMapPanel out
	 * of this nesting and puts it back later.
	 */
	private JSplitPane JSplitPane2 = new JSplitPane();
	private JScrollPane JGameScrollPane = new JScrollPane();
	private JTree JGameTree = new JTree();
	private JSplitPane JSplitPane1 = new JSplitPane();
	private MapPanel JMapPanel = new MapPanel();
	private JScrollPane JOrderScrollPane = new JScrollPane();
	private JTextArea JOrderTextArea = new JTextArea();
	private Border JGrayLineBorder;
	private JToolBar JToolBar1 = new JToolBar();
	private JLabel JStatusBarLabel = new JLabel();
	private JButton JNewButton = new JButton();
	private JButton JOpenButton = new JButton();
	private JButton JSaveButton = new JButton();
	private JToggleButton JAbbreviationsButton = new JToggleButton();
	private JToggleButton JCentersButton = new JToggleButton();
	private JToggleButton JUnitsButton = new JToggleButton();
	private JToggleButton JOrdersTypeButton = new JToggleButton();
	private JToggleButton JOrdersPowerButton = new JToggleButton();
	private JToggleButton JEditOrdersButton = new JToggleButton();
	private JToggleButton JFullScreenButton = new JToggleButton();
	private JMenuBar JMenuBar = new JMenuBar();
	private JMenu JFileMenu = new JMenu();
	private JMenu JShowMapMenu = new JMenu();
	private JCheckBoxMenuItem JAutoSaveMenuItem = new JCheckBoxMenuItem();
	private JMenu JEmailAccountMenu = new JMenu();
	private JMenu JGroupMenu = new JMenu();
	private JMenuItem JScanClipboardMenuItem;
	private JMenu JGameMenu = new JMenu();
	private JMenu JTurnMenu = new JMenu();
	private JMenuItem JClearOrdersMenuItem;
	private JMenuItem JAdjudicateMenuItem;
	private JMenuItem JRollBackMenuItem;
	private JMenu JHelpMenu = new JMenu();
	private JPopupMenu JRootPopupMenu = new JPopupMenu();
	private JMenu JShowMapPopupMenu = new JMenu();
	private JCheckBoxMenuItem JAutoSavePopupMenuItem = new JCheckBoxMenuItem();
	private JPopupMenu JAccountPopupMenu = new JPopupMenu();
	private JPopupMenu JGroupPopupMenu = new JPopupMenu();
	private JMenuItem JScanClipboardPopupMenuItem;
	private JPopupMenu JGamePopupMenu = new JPopupMenu();
	private JMenu JTurnSubMenu = new JMenu();
	private JMenuItem JRollBackSubMenuItem;
	private JPopupMenu JTurnPopupMenu = new JPopupMenu();
	private JMenuItem JClearOrdersPopupMenuItem;
	private JMenuItem JAdjudicatePopupMenuItem;
	private JMenuItem JRollBackPopupMenuItem;
	
	/**
	 * Blank icon that createMenuItem uses when it is given an empty icon path, as opposed to a
	 * null one, which leaves the item with no icon.
	 */
	private final static ImageIcon TransparentIcon = getIcon("/images/transparent16.gif");
	/**
	 * Depth of each node kind in a tree path. Accounts and groups are both direct children of the
	 * root, so both sit at depth 1. A path whose count is greater than a constant contains that
	 * level: root/group/game has a count of 3, which is greater than PATH_COMPONENT_GAME (2) but
	 * not PATH_COMPONENT_TURN (3).
	 */
	private final static int PATH_COMPONENT_ROOT = 0;
	private final static int PATH_COMPONENT_EMAILACCOUNT = 1;
	private final static int PATH_COMPONENT_GROUP = 1;
	private final static int PATH_COMPONENT_GAME = 2;
	private final static int PATH_COMPONENT_TURN = 3;
	private final static int PATH_COMPONENT_MESSAGE = 4;
	
	/**
	 * Draws the map of the selected game, or the starting-position map chosen from the menu, and
	 * lays the order being edited over the stored orders.
	 */
	private class MapPanel extends JPanel {
		MapPanel() {
		}
		
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			
			// With no game in the selection and no starting-position map, only the background is
			// painted.
			MapData map = getCurrentMap();
			if (map == null)
				return;
			
			DipTurn turn = getCurrentTurn();
			Collection units;
			SortedSet orders;
			Map centers;
			// No turn is selected, as when a starting-position map is shown or a game has no turns
			// yet, so units and centers are built from each country's start units and start
			// centers. No orders are drawn in this case.
			if (turn == null) {
				units = new ArrayList();
				centers = new TreeMap();
				
				for (Iterator countries = map.getCountries().iterator(); countries.hasNext();) {
					Country country = (Country) countries.next();
					for (Iterator startUnits = country.getStartUnits().iterator(); startUnits.hasNext();)
						units.add(new Unit(country, (SubProvince) startUnits.next()));
					
					for (Iterator startCenters = country.getStartCenters().iterator(); startCenters.hasNext();)
						centers.put((Province) startCenters.next(), country);
				}
				
				orders = null;
			} else {
				// Units that the turn does not know are passed as null, so the map draws no units
				// at all rather than an empty set.
				if (turn.areUnitsKnown())
					units = turn.getUnits().values();
				else
					units = null;
				
				orders = turn.getOrders();
				centers = turn.getCenters();
			}
			
			// Each toolbar toggle removes a layer by nulling it before painting. Orders stay only
			// while at least one of the two order colourings is switched on.
			if (!Preferences.showCenters())
				centers = null;
			
			if (!Preferences.showUnits())
				units = null;
			
			if (!Preferences.showOrdersType() && !Preferences.showOrdersPower())
				orders = null;
			
			// The edited order is shown on a copy of the order set, so the turn's own orders
			// change only when a drop or click commits. For example, while a unit's hold is
			// dragged into a move, the copy lacks the hold (EditedOldOrder) and holds the preview
			// move (EditedOrder).
			if (orders != null && (EditedOrder != null || EditedOldOrder != null)) {
				orders = new TreeSet(orders);
				if (EditedOldOrder != null)
					orders.remove(EditedOldOrder);
				
				if (EditedOrder != null)
					orders.add(EditedOrder);
			}
			
			// Highlights are kept as subprovinces for hit-testing, but the map shades whole
			// provinces, so each one is reduced to its province here.
			Set highlighted;
			if (EditedHighlighted != null) {
				highlighted = new HashSet();
				for (Iterator i = EditedHighlighted.iterator(); i.hasNext();)
					highlighted.add(((SubProvince) i.next()).getProvince());
			} else
				highlighted = null;
			
			map.paint(g, JMapPanel.getRectangle(), centers, units, orders, highlighted, Preferences.unitIcons(), Preferences.showOrdersPower(), Preferences.showAbbreviations(), Preferences.getBrightness(), Preferences.getHighlighting(), Preferences.antiAliasing(), Preferences.antiAliasing());
		}
		
		/**
		 * Panel-local bounds, starting at 0,0. Painting, hit-testing in getSubProvince and
		 * repaint-bound calculations all use this same rectangle, so they agree on where each
		 * province is.
		 */
		public Rectangle2D getRectangle() {
			return new Rectangle2D.Double(0, 0, JMapPanel.getWidth(), JMapPanel.getHeight());
		}
	}
	
	/**
	 * Chooses a tree icon from the type of the node, and for games and turns from their state.
	 */
	private static class GameTreeRenderer extends DefaultTreeCellRenderer {
		private ImageIcon AccountIcon = DipTool.getIcon("/images/emailaccount16.gif");
		private ImageIcon GameIcon = DipTool.getIcon("/sun/game16.gif");
		private ImageIcon GameOrdersIcon = DipTool.getIcon("/images/gameorders16.gif");
		private ImageIcon GameLateIcon = DipTool.getIcon("/images/gamelate16.gif");
		private ImageIcon GameWarningIcon = DipTool.getIcon("/images/gamewarning16.gif");
		private ImageIcon GameNoOrdersIcon = DipTool.getIcon("/images/gamenoorders16.gif");
		private ImageIcon TurnOKIcon = DipTool.getIcon("/images/turncomplete16.gif");
		private ImageIcon TurnBadIcon = DipTool.getIcon("/images/turnincomplete16.gif");
		private ImageIcon MessageIcon = DipTool.getIcon("/images/message16.gif");
		private ImageIcon MessageXIcon = DipTool.getIcon("/images/messagex16.gif");
		private ImageIcon MessageAllIcon = DipTool.getIcon("/images/messageall16.gif");
		private ImageIcon DiaryIcon = DipTool.getIcon("/images/diary16.gif");
		
		GameTreeRenderer() {
		}
		
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			
			// The renderer looks the node up by row rather than using value. A row without a path
			// keeps the default icon set by the superclass call.
			TreePath path = tree.getPathForRow(row);
			if (path == null)
				return this;
			
			Object last = path.getLastPathComponent();
			if (last instanceof EmailAccount)
				setIcon(AccountIcon);
			else if (last instanceof DipGame) {
				DipGame game = (DipGame) last;
				// The checks run in order and the first one that matches wins. Example: a game
				// played as a country, with no victors, orders not yet sent and a deadline five
				// hours away, is not late, but the deadline falls within the eight-hour window (8
				// * 3600 * 1000 ms), so it gets the warning icon. The same game with orders sent
				// gets the orders icon, whatever the deadline.
				DipTurn turn = (DipTurn) game.getMostRecentTurn();
				if (turn == null)
					setIcon(GameIcon);
				else if (turn.areOrdersSend())
					setIcon(GameOrdersIcon);
				else if (turn.getDeadline() == null)
					setIcon(GameIcon);
				else if ((game.getIdentity() instanceof Country || game.getIdentity() == Person.MASTER) && game.getVictors() != null)
					setIcon(GameNoOrdersIcon);
				else if (game.getIdentity() instanceof Country && turn.areNoOrdersNeeded((Country) game.getIdentity()))
					setIcon(GameNoOrdersIcon);
				else if ((game.getIdentity() instanceof Country || game.getIdentity() == Person.MASTER) && turn.getDeadline().getTime() < System.currentTimeMillis())
					setIcon(GameLateIcon);
				else if (game.getIdentity() instanceof Country && turn.getDeadline().getTime() < System.currentTimeMillis() + 8 * 3600 * 1000)
					setIcon(GameWarningIcon);
				else if (game.getIdentity() == Person.MASTER)
					setIcon(GameNoOrdersIcon);
				else
					setIcon(GameIcon);
			} else if (last instanceof DipTurn) {
				// A turn is marked complete or incomplete according to its own isComplete check.
				if (((DipTurn) last).isComplete())
					setIcon(TurnOKIcon);
				else
					setIcon(TurnBadIcon);
			} else if (last instanceof Message) {
				// The fake flag decides which recipient set picks the icon. Broadcasts get the all
				// icon; all-but messages and messages to more than one recipient get the multiple
				// icon; single-recipient messages get the plain icon.
				Message message = (Message) last;
				if (message.isFake()) {
					if (message.isBroadcast())
						setIcon(MessageAllIcon);
					else if (message.isToAllBut() || message.getTo().size() > 1)
						setIcon(MessageXIcon);
					else
						setIcon(MessageIcon);
				} else if (message.isFakeBroadcast())
					setIcon(MessageAllIcon);
				else if (message.isFakeToAllBut() || message.getFakeTo().size() > 1)
					setIcon(MessageXIcon);
				else
					setIcon(MessageIcon);
			} else if (last instanceof DiaryEntry)
				setIcon(DiaryIcon);
			
			return this;
		}
	}
	
	// Drag and Drop Editing
	private class ImmediateDragGestureRecognizer extends MouseDragGestureRecognizer implements DragGestureListener {
		/**
		 * Starts a drag as soon as the mouse is pressed on a unit, instead of waiting for
		 * movement. It registers itself as its own gesture listener, so mousePressed and
		 * dragGestureRecognized work as one pair. Only one listener is allowed, and this is the
		 * first, so the TooManyListenersException branch is not expected to run.
		 */
		ImmediateDragGestureRecognizer() {
			super(DragSource.getDefaultDragSource(), JMapPanel, DnDConstants.ACTION_COPY);
			try {
				super.addDragGestureListener(this);
			} catch (TooManyListenersException e) {
				assert false : "Cannot register one listener";
			}
		}
		
		/**
		 * Only the left and right buttons do anything. A press can turn on editing, open the order
		 * pop-up, start a drag, toggle an adjustment order, or complete a multi-click order,
		 * depending on the phase and on whether highlights are waiting.
		 */
		public void mousePressed(MouseEvent event) {
			// Start editing if necessary.
			if (event.getButton() == MouseEvent.BUTTON1 || event.getButton() == MouseEvent.BUTTON3) {
				// When no turn is being edited, the press first tries to start editing the
				// selected turn. If the game does not allow automatic editing, the user is asked,
				// and that press only turns editing on; it does not act on the map.
				if (EditedTurn == null) {
					DipTurn turn = getCurrentTurn();
					if (turn == null)
						return;
					
					boolean autoEdit = turn.getGame().AutoOrderEditing;
					setOrdersEditing(true, !autoEdit);
					if (!autoEdit)
						return;
				}
				
				// setOrdersEditing may refuse, for example when the turn is not the most recent or
				// is incomplete. This check stops the press in that case.
				if (EditedTurn == null)
					return;
				
				// A right press always opens the pop-up. A left press starts a drag in the
				// movement and retreat phases, toggles a build or removal in the adjustment phase,
				// or, when EditedHighlighted is set, picks the next target of an order begun from
				// the menu.
				if (event.getButton() == MouseEvent.BUTTON3)
					showOrderPopupMenu(event.getPoint());
				else if (EditedHighlighted == null) {
					if (!EditedTurn.getPhase().isAdjustment()) {
						// The press is appended as the gesture's trigger event and the gesture is
						// fired at once, which calls dragGestureRecognized below.
						super.appendEvent(event);
						super.fireDragGestureRecognized(DnDConstants.ACTION_COPY, event.getPoint());
					} else
						clickEdit(event.getPoint());
				} else
					// Completing a move/support/convoy request.
					completeOrder(event.getPoint());
			}
		}
		
		/**
		 * Starts dragging the unit under the press. It records the unit's location and the country
		 * the new order will belong to, and remembers the unit's current order so the drop can
		 * replace it. dragAndDropEdit then builds the order as the pointer moves.
		 */
		public void dragGestureRecognized(DragGestureEvent event) {
			// Only movement and retreat phase.
			SubProvince province = getSubProvince(event.getDragOrigin());
			if (province == null)
				return;
			
			Unit unit;
			if (EditedTurn.getPhase().isMovement())
				unit = EditedTurn.getUnit(province.getProvince());
			else if (EditedTurn.getPhase().isRetreat())
				unit = EditedTurn.getDislodgedUnit(province.getProvince());
			else
				return;
			
			if (unit == null)
				return;
			
			EditedSubProvinces.clear();
			EditedSubProvinces.add(unit.getSubProvince());
			// With proxy editing on, movement orders are entered for the game's own identity even
			// when the unit belongs to another country; in every other case they belong to the
			// unit's owner.
			if (EditedTurn.getGame().EditProxyOrders && EditedTurn.getPhase().isMovement())
				EditedCountry = (Country) EditedTurn.getGame().getIdentity();
			else
				EditedCountry = unit.getCountry();
			
			// The existing order is taken out of the painted view at once (paintComponent removes
			// EditedOldOrder), and its area is repainted.
			EditedOldOrder = EditedTurn.getOrder(EditedCountry, province.getProvince());
			updateMap(EditedOldOrder, null);
			
			// The drop target stays inactive outside a unit drag, so other drags over the map are
			// ignored. It is switched off again when the drag ends, dropped or not.
			JMapPanel.getDropTarget().setActive(true);
			// The transfer data is the unit's text. Only the drop target in this frame acts on the
			// drag, through the shared Edited fields. The cursor switches between the drop and
			// no-drop shapes as the drag enters and leaves the map.
			event.startDrag(DragSource.DefaultMoveNoDrop, new StringSelection(unit.toString(Unit.TOSTRING_COUNTRY)), new DragSourceAdapter() {
				public void dragDropEnd(DragSourceDropEvent event) {
					JMapPanel.getDropTarget().setActive(false);
					endOrderEditing();
				}
				
				public void dragEnter(DragSourceDragEvent event) {
					event.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
				}
				
				public void dragExit(DragSourceEvent event) {
					event.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
				}
			});
		}
	}
	
	/**
	 * Every menu item, toolbar button and check item made for the main UI routes its action
	 * command through this one listener into action.
	 */
	private ActionListener ActionForwarder = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			action(e);
		}
	};
	
	/**
	 * Items in the map's order pop-up route through this listener into orderMenuAction, which
	 * reads the Edited fields set up when the pop-up was built.
	 */
	private ActionListener OrderMenuActionForwarder = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			orderMenuAction(e);
		}
	};
	
	// Common
	static DipTreeModel Model;
	/**
	 * The file currently open. It is replaced as a whole by newFile and readFile; dialogs and
	 * add-ins elsewhere in the package reach it through this static.
	 */
	static DipToolFile CurrentDTF;
	/**
	 * False once anything changes through changed; save() checks it to decide whether to ask
	 * before discarding data.
	 */
	static boolean Saved;
	/**
	 * Names of the available maps, sorted without regard to case. It is empty until initMaps has
	 * parsed the map list.
	 */
	static SortedSet Maps;
	/**
	 * Add-ins in the order they were parsed. The index in this list is the number in each "AddIn
	 * n" action command.
	 */
	private ArrayList AddIns = new ArrayList();
	/**
	 * User settings. They are loaded in the constructor, changed by the toolbar toggles and window
	 * layout, and serialized on close.
	 */
	static Preferences Preferences;
	/**
	 * The platform locale, saved before main switches the default to US. It is used for the dates
	 * and texts in the order text area.
	 */
	static Locale DefaultLocale;
	// Not persistent
	private DipTurn EditedTurn;
	/**
	 * Only for adjustment phases: the center data that setOrdersEditing fetched for the turn's
	 * phase, passed to isHomeCenter to decide where builds are allowed.
	 */
	private Map EditedSpecialCenters;
	/**
	 * The subprovinces of the order under construction. Entry 0 is always the acting unit's
	 * location; later entries are the railway, the supported or convoyed unit, or the sea steps of
	 * a convoy route, added click by click.
	 */
	private ArrayList EditedSubProvinces = new ArrayList();
	/**
	 * Country that owns the order being built. It can differ from the unit's country when proxy
	 * orders are edited.
	 */
	private Country EditedCountry;
	/**
	 * The order the edit will replace. It is hidden from the map while the edit is in progress and
	 * removed on commit.
	 */
	private Order EditedOldOrder;
	/**
	 * Preview of the order being dragged. It is drawn by paintComponent and committed on drop.
	 */
	private Order EditedOrder;
	/**
	 * Subprovinces that the next click may pick. While it is non-null, a left click completes the
	 * order through completeOrder instead of starting a drag.
	 */
	private Collection EditedHighlighted;
	/**
	 * Type of the multi-click order in progress. completeOrder switches on it, and 14 marks a
	 * convoy move whose route is picked step by step.
	 */
	private int EditedOrderType;
	/**
	 * Text shown in the status bar while a multi-click order is built; it grows with each pick.
	 */
	private String EditedOrderText;
	/**
	 * When set, the map panel and text area show this starting-position map instead of the
	 * selection. Selecting any node other than the root clears it.
	 */
	private MapData StartingPositionMap;
	
	static {
		// Defaults for the static state; the constructor then replaces Preferences with the stored
		// copy, if one can be read.
		Model = new DipTreeModel();
		CurrentDTF = new DipToolFile();
		Saved = true;
		Maps = Collections.unmodifiableSortedSet(new TreeSet(String.CASE_INSENSITIVE_ORDER));
		Preferences = new Preferences();
	}
	
	/**
	 * Loads an image from the class path. The paths start with "/", so they are resolved from the
	 * class path root.
	 */
	private static ImageIcon getIcon(String file) {
		return new ImageIcon(DipTool.class.getResource(file));
	}
	
	/**
	 * XORs each UTF-8 byte with a one-byte key that is rotated left by one bit after each byte, so
	 * the key pattern repeats every eight bytes. The input string is not changed; getBytes returns
	 * a fresh array.
	 */
	static byte[] encodePassword(String password) {
		try {
			byte[] bytes = password.getBytes("UTF-8");
			byte key = 0x35;
			
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] ^= key;
				// Rotate left: the shifted key keeps its low eight bits, and the old top bit comes
				// back in at the bottom. For example 0x35 becomes 0x6A, and 0x9A becomes 0x35. The
				// & 0x01 is needed because shifting a negative byte right copies its sign bit.
				key = (byte) ((key << 1) | (((key >> 7) & 0x01)));
			}
			
			return bytes;
		} catch (UnsupportedEncodingException e) {
			assert false : "UTF-8 not supported";
			return new byte[0];
		}
	}
	
	/**
	 * Runs the same XOR sequence as encodePassword on a copy of the bytes. Applying the same key
	 * sequence twice gives back the original bytes, so this returns the original string.
	 */
	static String decodePassword(byte[] bytes) {
		try {
			byte[] decoded = new byte[bytes.length];
			System.arraycopy(bytes, 0, decoded, 0, bytes.length);
			byte key = 0x35;
			
			for (int i = 0; i < decoded.length; i++) {
				decoded[i] ^= key;
				key = (byte) ((key << 1) | (((key >> 7) & 0x01)));
			}
			
			return new String(decoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			assert false : "UTF-8 not supported";
			return "";
		}
	}
	
	/**
	 * A starting-position map chosen from the menu takes priority. Otherwise the map comes from
	 * the game in the selected path, and there is none when the selection is above game level.
	 */
	private MapData getCurrentMap() {
		if (StartingPositionMap != null)
			return StartingPositionMap;
		
		TreePath path = JGameTree.getSelectionPath();
		if (path != null && path.getPathCount() > DipTool.PATH_COMPONENT_GAME)
			return ((DipGame) path.getPathComponent(DipTool.PATH_COMPONENT_GAME)).getMap();
		else
			return null;
	}
	
	/**
	 * A selected turn, or a message or diary entry below it, gives that turn. A selected game
	 * gives its most recent turn, which is null when it has none. Anything above game level gives
	 * null.
	 */
	private DipTurn getCurrentTurn() {
		TreePath path = JGameTree.getSelectionPath();
		if (path != null && path.getPathCount() > DipTool.PATH_COMPONENT_GAME) {
			if (path.getPathCount() > DipTool.PATH_COMPONENT_TURN)
				return (DipTurn) path.getPathComponent(DipTool.PATH_COMPONENT_TURN);
			else
				return (DipTurn) ((DipGame) path.getPathComponent(DipTool.PATH_COMPONENT_GAME)).getMostRecentTurn();
		} else
			return null;
	}
	
	/**
	 * Every change to CurrentDTF must call this, or save() will treat the data as saved and drop
	 * the change without asking.
	 */
	static void changed() {
		Saved = false;
	}
	
	static boolean existsGroup(String name) {
		return CurrentDTF.Groups.containsKey(name);
	}
	
	static boolean existsEmailAccount(String name) {
		return CurrentDTF.Accounts.containsKey(name);
	}
	
	/**
	 * Copies the stored display flags onto the toolbar toggles, which are otherwise only read from
	 * when clicked.
	 */
	private void restoreConfig() {
		JAbbreviationsButton.setSelected(Preferences.ShowAbbreviations);
		JCentersButton.setSelected(Preferences.ShowCenters);
		JUnitsButton.setSelected(Preferences.ShowUnits);
		JOrdersTypeButton.setSelected(Preferences.ShowOrdersType);
		JOrdersPowerButton.setSelected(Preferences.ShowOrdersPower);
	}
	
	/**
	 * Dialogs shown during a long task use the progress dialog as parent, so they appear above it
	 * instead of behind it.
	 */
	private Window getParentWindow(ModalProgressMonitor monitor) {
		if (monitor != null)
			return monitor.getDialog();
		else
			return this;
	}
	
	/**
	 * Joins the error strings one per line and shows them in a single dialog; an empty collection
	 * shows nothing.
	 */
	private void showErrors(Collection errors, ModalProgressMonitor monitor) {
		if (errors.isEmpty())
			return;
		
		StringBuffer text = new StringBuffer();
		for (Iterator i = errors.iterator(); i.hasNext();) {
			text.append((String) i.next());
			if (i.hasNext())
				text.append("\n");
		}
		
		SwingHelper.showMessageDialog(getParentWindow(monitor), "The following errors occured:", text.toString(), "DipTool", JOptionPane.ERROR_MESSAGE);
	}
	
	private void showOutOfMemoryError(String prefix, ModalProgressMonitor monitor) {
		// Rounds the current heap size up to whole 16 MiB units to suggest a larger heap. Example:
		// a 40 MiB heap gives factor 3, and the message suggests -Xmx112m (64 + 16 × 3).
		int factor = (int) ((Runtime.getRuntime().totalMemory() + 16 * 1024 * 1024 - 1) / (16 * 1024 * 1024));
		JOptionPane.showMessageDialog(getParentWindow(monitor), prefix + ":\nOut of memory. Please restart DipTool and increase the memory allocation pool size, e.g. java -Xmx" + (64 + 16 * factor) + "m -jar DipTool.jar", "DipTool", JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Scans one group's configured sources, refreshes the UI, then reports the collected errors.
	 * Running out of memory gets its own message instead of ending the task.
	 */
	private void scan(final DipGameGroup group, ModalProgressMonitor monitor) {
		try {
			Collection errors = group.scan(monitor);
			updateUI();
			showErrors(errors, monitor);
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot scan '" + group + "'", monitor);
		}
	}
	
	/**
	 * Fetches messages for one account; this frame is passed in so the account can call back into
	 * it during the fetch.
	 */
	private void getMessages(final EmailAccount account, ModalProgressMonitor monitor) {
		try {
			Collection errors = account.getMessages(this, monitor);
			updateUI();
			showErrors(errors, monitor);
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot get messages from '" + account + "'", monitor);
		}
	}
	
	/**
	 * Clears the data only after save() has agreed, which may mean asking or saving first. Returns
	 * false when the user cancels, so callers can stop too.
	 */
	private boolean newFile() {
		if (!save())
			return false;
		
		CurrentDTF = new DipToolFile();
		Model.structureChanged(Model.getRoot());
		Saved = true;
		
		Preferences.CurrentFile = null;
		updateMenus();
		return true;
	}
	
	/**
	 * Loads a file as gzipped Java serialization while the monitor shows progress. After the new
	 * data is installed, it fetches messages and scans groups with their automatic options.
	 * Returns false, with a message already shown, on any failure; CurrentDTF then stays as it
	 * was.
	 */
	private boolean readFile(final File file, ModalProgressMonitor monitor) {
		boolean success = true;
		FileInputStream istream = null;
		
		try {
			if (monitor != null) {
				monitor.setMessage("Opening");
				monitor.setNote(file.getPath(), true);
				// Reading the file fills 900 of the 1000 progress units. Fetching messages
				// (900–950) and scanning (950–1000) share the rest.
				monitor.setRange(0, 900, 1000);
			}
			
			istream = new FileInputStream(file);
			// Progress is measured on the compressed bytes against file.length(), so it reaches
			// the end when the whole file has been read. Decompressing and buffering happen above
			// that count.
			InputStream istream2 = new ProgressInputStream(monitor, istream, file.length());
			istream2 = new GZIPInputStream(istream2, 16 * 1024);
			istream2 = new BufferedInputStream(istream2, 16 * 1024);
			
			ObjectInputStream oistream = new ObjectInputStream(istream2);
			Object first = oistream.readObject();
			
			final DipToolFile dtf;
			// Older formats start with the groups map.
			if (first instanceof SortedMap) {
				if (first instanceof TreeMap)
					dtf = new DipToolFile(null, (SortedMap) first, DipToolFile.VERSION_100);
				else {
					int version = oistream.readInt();
					SortedMap maps = (SortedMap) oistream.readObject();
					dtf = new DipToolFile(maps, (SortedMap) first, version);
				}
			} else
				dtf = (DipToolFile) first;
			
			// Brings data read in any older layout up to the current one before it is shown.
			dtf.updateVersion();
			
			// The new data, tree, file name and menus are swapped in one Runnable, run through
			// SwingHelper.invokeAndWait, so the tree never shows a mix of old and new file.
			SwingHelper.invokeAndWait(new Runnable() {
				public void run() {
					CurrentDTF = dtf;
					Model.structureChanged(Model.getRoot());
					
					Preferences.CurrentFile = file;
					updateMenus();
					Saved = true;
				}
			});
			
			// The automatic fetch and scan run only after the file is installed, since they read
			// CurrentDTF.
			getMessages(false, monitor, 900, 950, 1000);
			scan(false, monitor, 950, 1000, 1000);
		} catch (Exception e) {
			// No message is shown when the user canceled the monitor.
			if (!monitor.isCanceled()) {
				JOptionPane.showMessageDialog(getParentWindow(monitor), "Cannot open '" + file + "':\n" + StringHelper.getMessage(e), "DipTool", JOptionPane.ERROR_MESSAGE);
			}
			
			success = false;
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot open '" + file + "'", monitor);
			success = false;
		}
		
		// Only the file stream is closed. This releases the file whether reading succeeded or not;
		// a failure to close is ignored.
		try {
			if (istream != null)
				istream.close();
		} catch (IOException e) {
		}
		
		return success;
	}
	
	/**
	 * Serializes CurrentDTF, gzipped, into a temporary file and moves it over the target only once
	 * every step has worked. On success it records the file as current and marks the data saved.
	 */
	private boolean writeFile(File file, ModalProgressMonitor monitor) {
		if (monitor != null) {
			monitor.setMessage("Saving");
			monitor.setNote(file.getPath(), true);
		}
		
		// Count the units to estimate the progress.
		int count = 0;
		// Progress is measured in units, counting units and dislodged units only where the turn
		// knows them. The count is passed to the progress stream with Unit.class as what it
		// measures.
		for (Iterator groups = CurrentDTF.Groups.values().iterator(); groups.hasNext();) {
			DipGameGroup group = (DipGameGroup) groups.next();
			for (Iterator games = group.getGames().iterator(); games.hasNext();) {
				DipGame game = (DipGame) games.next();
				for (Iterator turns = game.getTurns().iterator(); turns.hasNext();) {
					DipTurn turn = (DipTurn) turns.next();
					if (turn.areUnitsKnown())
						count += turn.getUnits().size();
					if (turn.areDislodgedUnitsKnown())
						count += turn.getDislodgedUnits().size();
				}
			}
		}
		
		boolean success = true;
		FileOutputStream ostream = null;
		// Written beside the file and moved over it only when complete, so a cancel or a write
		// error keeps the old file.
		File temp = null;
		
		try {
			// The temporary file is created in the target's own directory, so the final move stays
			// within that directory.
			temp = File.createTempFile("DipTool", ".tmp", file.getAbsoluteFile().getParentFile());
			ostream = new FileOutputStream(temp);
			GZIPOutputStream gzostream = new GZIPOutputStream(ostream, 16 * 1024);
			BufferedOutputStream bostream = new BufferedOutputStream(gzostream, 16 * 1024);
			ProgressObjectOutputStream oostream = new ProgressObjectOutputStream(monitor, bostream, Unit.class, count);
			
			oostream.writeObject(CurrentDTF);
			oostream.flush();
			bostream.flush();
			// finish writes the gzip trailer. Without it the file could not be read back, even
			// though all the serialized bytes were flushed.
			gzostream.finish();
		} catch (IOException e) {
			if (monitor == null || !monitor.isCanceled())
				JOptionPane.showMessageDialog(getParentWindow(monitor), "Cannot save as '" + file + "':\n" + StringHelper.getMessage(e), "DipTool", JOptionPane.ERROR_MESSAGE);
			success = false;
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot save as '" + file + "'", monitor);
			success = false;
		}
		
		// Closing happens before the move. If closing or moving fails, a message is shown only
		// when no earlier error has already been reported.
		try {
			if (ostream != null)
				ostream.close();
			if (success)
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			if (success) {
				JOptionPane.showMessageDialog(getParentWindow(monitor), "Cannot save as '" + file + "':\n" + StringHelper.getMessage(e), "DipTool", JOptionPane.ERROR_MESSAGE);
				success = false;
			}
		}
		// After any failure the temporary file is deleted and the old file stays as it was.
		if (!success && temp != null)
			temp.delete();
		
		if (success) {
			Preferences.CurrentFile = file;
			Saved = true;
		}
		
		return success;
	}
	
	// monitor could be null.
	private void scan(boolean force, ModalProgressMonitor monitor, int from, int to, int total) {
		// Scans every group whose lowest Options bit is set, or every group when force is true;
		// groups with no scan directories are always skipped. One counting pass sizes the progress
		// slices, then a second pass with the same filter scans. All errors are shown together at
		// the end.
		try {
			Collection errors = new ArrayList();
			
			// This pass must use exactly the same filter as the scanning loop below. If it counted
			// a different number, the slices would not add up to the whole range. When the count
			// is 0, the second loop does no work, so the division below never runs.
			int progressNum = 0;
			for (Iterator i = CurrentDTF.Groups.values().iterator(); i.hasNext();) {
				DipGameGroup group = (DipGameGroup) i.next();
				if (!force && (group.Options & 1) == 0)
					continue;
				
				if (group.ScanDirectories.isEmpty())
					continue;
				
				progressNum++;
			}
			
			int progressPos = 0;
			for (Iterator i = CurrentDTF.Groups.values().iterator(); i.hasNext();) {
				DipGameGroup group = (DipGameGroup) i.next();
				if (!force && (group.Options & 1) == 0)
					continue;
				
				if (group.ScanDirectories.isEmpty())
					continue;
				
				// Each group gets an equal slice of from..to. Example: from 950, to 1000, two
				// groups give 950–975 and 975–1000. Integer division rounds down, but the last
				// slice always ends exactly at to.
				if (monitor != null)
					monitor.setRange(from + progressPos * (to - from) / progressNum, from + (progressPos + 1) * (to - from) / progressNum, total);
				
				progressPos++;
				errors.addAll(group.scan(monitor));
			}
			
			updateUI();
			showErrors(errors, monitor);
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot scan all groups", monitor);
		}
	}
	
	// monitor could be null.
	private void getMessages(boolean force, ModalProgressMonitor monitor, int from, int to, int total) {
		// Same two-pass scheme as scan, over e-mail accounts. An account takes part if it is set
		// to fetch on opening (or force is true) and canGetMessages reports it is able to fetch.
		try {
			Collection errors = new ArrayList();
			
			int progressNum = 0;
			for (Iterator i = CurrentDTF.Accounts.values().iterator(); i.hasNext();) {
				EmailAccount account = (EmailAccount) i.next();
				if (!force && !account.isActive(EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING))
					continue;
				
				if (!account.canGetMessages())
					continue;
				
				progressNum++;
			}
			
			int progressPos = 0;
			for (Iterator i = CurrentDTF.Accounts.values().iterator(); i.hasNext();) {
				EmailAccount account = (EmailAccount) i.next();
				if (!force && !account.isActive(EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING))
					continue;
				
				if (!account.canGetMessages())
					continue;
				
				if (monitor != null)
					monitor.setRange(from + progressPos * (to - from) / progressNum, from + (progressPos + 1) * (to - from) / progressNum, total);
				
				progressPos++;
				errors.addAll(account.getMessages(this, monitor));
			}
			
			updateUI();
			showErrors(errors, monitor);
		} catch (OutOfMemoryError e) {
			showOutOfMemoryError("Cannot get messages from all accounts", monitor);
		}
	}
	
	/**
	 * Asks about unsaved data first, then opens a chooser in the current file's folder, or in the
	 * home folder when no file is open. Returns the canonical file, or null on cancel or error.
	 */
	private File getOpenFileName() {
		if (!save())
			return null;
		
		JFileChooser fc;
		if (Preferences.CurrentFile == null)
			fc = new JFileChooser(new File(System.getProperty("user.home")));
		else
			fc = new JFileChooser(Preferences.CurrentFile.getParent());
		
		fc.setFileFilter(new ExtensionFileFilter("dtf", "DipTool Files"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		
		File file = fc.getSelectedFile();
		if (file == null)
			return null;
		
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot open '" + file + "':\n" + StringHelper.getMessage(e), "DipTool", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Returns the current file without a dialog unless Save As forces one, or no file is current
	 * yet. The result is canonical and confirmed by the user if it already exists; null means the
	 * save is abandoned.
	 */
	private File getSaveFileName(boolean forceDialog) {
		if (Preferences.CurrentFile != null && !forceDialog)
			return Preferences.CurrentFile;
		
		JFileChooser fc;
		if (Preferences.CurrentFile == null)
			fc = new JFileChooser(new File(System.getProperty("user.home")));
		else
			fc = new JFileChooser(Preferences.CurrentFile.getParent());
		
		fc.setFileFilter(new ExtensionFileFilter("dtf", "DipTool Files"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return null;
		
		File file = fc.getSelectedFile();
		if (file == null)
			return null;
		
		try {
			file = file.getCanonicalFile();
			// Only a name with no dot gets ".dtf" appended, so "games" becomes "games.dtf" while
			// "games.bak" stays as typed.
			if (file.getName().indexOf('.') == -1)
				file = new File(file.getPath() + "." + "dtf");
			
			if (file.exists() && JOptionPane.showConfirmDialog(this, "Overwrite '" + file + "'?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				return null;
			else
				return file;
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Cannot save as '" + file + "':\n" + StringHelper.getMessage(e), "DipTool", JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	/**
	 * Guard used before any action that would discard the data. It returns true when it is fine to
	 * go on: nothing is unsaved, the save worked, or the user chose not to save. It returns false
	 * on cancel or on a failed save.
	 */
	private boolean save() {
		if (Saved)
			return true;
		else if (CurrentDTF.AutoSave)
			return save(false);
		else
			switch (JOptionPane.showConfirmDialog(this, "Save current data?", "DipTool", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
			case JOptionPane.YES_OPTION:
				return save(false);
			case JOptionPane.NO_OPTION:
				return true;
			default:
				return false;
			}
	}
	
	/**
	 * Picks the file, then writes it inside a modal progress monitor. The result is carried out of
	 * the Runnable in a one-element array, since the anonymous class cannot assign a local
	 * variable. Picking no file counts as failure.
	 */
	private boolean save(boolean forceDialog) {
		final Boolean[] success = new Boolean[1];
		success[0] = Boolean.FALSE;
		
		final File file = getSaveFileName(forceDialog);
		if (file != null) {
			ModalProgressMonitor monitor = new ModalProgressMonitor();
			monitor.show(this, "DipTool", new Runnable() {
				public void run() {
					if (writeFile(file, monitor))
						success[0] = Boolean.TRUE;
				}
			});
		}
		
		return success[0].booleanValue();
	}
	
	/**
	 * Entry point. Any argument count other than exactly one opens the last used file, if there is
	 * one.
	 */
	public static void main(final String[] args) {
		DipTool.DefaultLocale = Locale.getDefault();
		// The platform locale is kept in DefaultLocale before the default becomes US, so
		// formatting that relies on the default locale is fixed while dates in the text area still
		// follow the user's locale.
		Locale.setDefault(Locale.US);
		
		final String file;
		if (args.length == 1)
			file = args[0];
		else
			file = null;
		
		// The frame is built and shown on the Swing event thread. A look-and-feel that cannot be
		// set is ignored, leaving the default.
		SwingHelper.invokeAndWait(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				} catch (Exception e) {
				}
				
				new DipTool(file);
			}
		});
	}
	
	/**
	 * Builds the UI, loads preferences, applies window bounds and divider positions, then starts
	 * with an empty file. Maps and add-ins are loaded once the window is visible, and finally the
	 * start file is opened under a progress dialog.
	 */
	private DipTool(String file) {
		init();
		
		updateMenus();
		updateToolBar();
		FileInputStream istream = null;
		
		try {
			// Current preferences are one serialized object. If this file cannot be opened at all,
			// the outer catch uses defaults; the older file is tried only when this one opens but
			// its object cannot be read.
			istream = new FileInputStream(new File(System.getProperty("user.home"), ".diptool.dat"));
			InputStream istream2 = new BufferedInputStream(istream);
			ObjectInputStream oistream = new ObjectInputStream(istream2);
			
			// The older file stores five flags, the window bounds, the directory and the file, in
			// this fixed order, and they must be read back in that same order.
			try {
				Preferences = (Preferences) oistream.readObject();
			} catch (Exception e) {
				// Fall back to the old preferences file.
				istream.close();
				istream = new FileInputStream(new File(System.getProperty("user.home"), "DipTool.dat"));
				istream2 = new BufferedInputStream(istream);
				oistream = new ObjectInputStream(istream2);
				
				Preferences = new Preferences();
				Preferences.ShowOrdersType = oistream.readBoolean();
				Preferences.ShowOrdersPower = oistream.readBoolean();
				Preferences.ShowCenters = oistream.readBoolean();
				Preferences.ShowUnits = oistream.readBoolean();
				Preferences.ShowAbbreviations = oistream.readBoolean();
				Preferences.WindowBounds = (Rectangle) oistream.readObject();
				Preferences.CurrentDirectory = (File) oistream.readObject();
				Preferences.CurrentFile = (File) oistream.readObject();
			}
		} catch (Exception e) {
			// Any failure, including one in the fallback, gives default preferences.
			Preferences = new Preferences();
		}
		
		try {
			if (istream != null)
				istream.close();
		} catch (IOException e) {
		}
		
		setBounds(Preferences.WindowBounds);
		JSplitPane1.setDividerLocation(Preferences.WindowDividerX);
		JSplitPane2.setDividerLocation(Preferences.WindowDividerY);
		
		// A path given on the command line wins over the last used file.
		final File startFile;
		if (file != null)
			startFile = new File(file);
		else
			startFile = Preferences.CurrentFile;
		
		// CurrentFile is cleared before newFile, so the window starts with no file; it is set
		// again only if the start file loads. Saved is still true here, so newFile does not ask
		// anything.
		Preferences.CurrentFile = null;
		newFile();
		restoreConfig();
		
		// The window is shown before the XML files are parsed, so their error dialogs have a
		// visible parent.
		setVisible(true);
		
		// The map list fills the "Show Starting Position" menus; without it those menus stay
		// empty.
		URL url = getClass().getResource("/maps/Maps.xml");
		if (url == null)
			JOptionPane.showMessageDialog(this, "Cannot open Maps.xml.", "DipTool", JOptionPane.ERROR_MESSAGE);
		else
			initMaps(url.toString());
		
		url = getClass().getResource("/addins/AddIns.xml");
		if (url == null)
			JOptionPane.showMessageDialog(this, "Cannot open AddIns.xml.", "DipTool", JOptionPane.ERROR_MESSAGE);
		else
			initAddIns(url.toString());
		
		// Opening the start file reads messages and scans groups as well, so it runs under a modal
		// progress monitor.
		if (startFile != null) {
			ModalProgressMonitor monitor = new ModalProgressMonitor();
			monitor.show(this, "DipTool", new Runnable() {
				public void run() {
					readFile(startFile, monitor);
				}
			});
		}
	}
	
	// Read maps/Maps.xml.
	private void initMaps(String uri) {
		// Parses the map list with validation on. Each map name becomes an item in both the File
		// menu and the root pop-up, with a "ShowMap <name>" command. On a parse error Maps stays
		// as it was and the menus get no entries.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		
		Collection errors = new ArrayList(1);
		try {
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			
			TreeSet maps = new TreeSet(String.CASE_INSENSITIVE_ORDER);
			MapsParser parser = new MapsParser(maps);
			xmlReader.setContentHandler(parser);
			xmlReader.setErrorHandler(parser);
			xmlReader.parse(uri);
			
			// The parsed set is published as read-only, so no other code can change the map list.
			Maps = Collections.unmodifiableSortedSet(maps);
			for (Iterator i = Maps.iterator(); i.hasNext();) {
				String name = (String) i.next();
				JShowMapMenu.add(createMenuItem(name, '\0', null, "ShowMap " + name));
				JShowMapPopupMenu.add(createMenuItem(name, '\0', null, "ShowMap " + name));
			}
		} catch (SAXParseException e) {
			errors.add(uri + ", line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + StringHelper.getMessage(e));
		} catch (Exception e) {
			errors.add(StringHelper.getMessage(e));
		}
		
		showErrors(errors, null);
	}
	
	// Read addins/AddIns.xml.
	private void initAddIns(String uri) {
		// Parses the add-in list into AddIns and reports the errors. It then adds each add-in to
		// the menus of its type, and finally appends Preferences and Exit, so they end up below
		// any add-ins in the File menu.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(true);
		factory.setNamespaceAware(true);
		
		Collection errors = new ArrayList();
		try {
			XMLReader xmlReader = factory.newSAXParser().getXMLReader();
			
			AddInsParser parser = new AddInsParser(AddIns, errors);
			xmlReader.setContentHandler(parser);
			xmlReader.setErrorHandler(parser);
			xmlReader.parse(uri);
		} catch (SAXParseException e) {
			errors.add(uri + ", line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + StringHelper.getMessage(e));
		} catch (Exception e) {
			errors.add(StringHelper.getMessage(e));
		}
		
		showErrors(errors, null);
		
		// Add add-ins.
		boolean firstRoot = true, firstGroup = true, firstGame = true, firstTurn = true;
		// Types other than Root, GameGroup, Game and Turn get no menu entry, although they stay in
		// AddIns.
		for (int i = 0; i < AddIns.size(); i++) {
			AddIn addIn = (AddIn) AddIns.get(i);
			
			// Three separate items are made because a Swing component can sit in only one menu at
			// a time. All three share the same "AddIn i" command, so whichever one is clicked runs
			// the same add-in.
			JMenuItem menuItem = createMenuItem(addIn.getName(), '\0', "", "AddIn " + i);
			JMenuItem popupItem = createMenuItem(addIn.getName(), '\0', "", "AddIn " + i);
			JMenuItem subMenuItem = createMenuItem(addIn.getName(), '\0', "", "AddIn " + i);
			if (addIn.getType().equals("Root")) {
				// A separator goes before the first add-in of each type only, so a group of
				// add-ins is separated once from the built-in items above it.
				if (firstRoot) {
					JFileMenu.addSeparator();
					JRootPopupMenu.addSeparator();
				}
				JFileMenu.add(menuItem);
				JRootPopupMenu.add(popupItem);
				firstRoot = false;
			} else if (addIn.getType().equals("GameGroup")) {
				if (firstGroup) {
					JGroupMenu.addSeparator();
					JGroupPopupMenu.addSeparator();
				}
				JGroupMenu.add(menuItem);
				JGroupPopupMenu.add(popupItem);
				firstGroup = false;
			} else if (addIn.getType().equals("Game")) {
				if (firstGame) {
					JGameMenu.addSeparator();
					JGamePopupMenu.addSeparator();
				}
				JGameMenu.add(menuItem);
				JGamePopupMenu.add(popupItem);
				firstGame = false;
			} else if (addIn.getType().equals("Turn")) {
				if (firstTurn) {
					JTurnMenu.addSeparator();
					JTurnPopupMenu.addSeparator();
					JTurnSubMenu.addSeparator();
				}
				JTurnMenu.add(menuItem);
				JTurnPopupMenu.add(popupItem);
				JTurnSubMenu.add(subMenuItem);
				firstTurn = false;
			}
		}
		
		// These must be added after the add-ins so that Preferences and Exit stay at the bottom of
		// the File menu.
		JFileMenu.addSeparator();
		JFileMenu.add(createMenuItem("Preferences...", 'p', "/sun/preferences16.gif", "Preferences"));
		JFileMenu.addSeparator();
		JFileMenu.add(createMenuItem("Exit", 'x', "", "Exit"));
	}
	
	/**
	 * A mnemonic of '\0' means none. A null icon leaves the item without an icon, an empty path
	 * uses TransparentIcon, and any other string is loaded as an image path.
	 */
	private JMenuItem createMenuItem(String text, char mnemonic, String icon, String action) {
		JMenuItem item = new JMenuItem();
		item.setText(text);
		if (mnemonic != '\0')
			item.setMnemonic(mnemonic);
		
		if (icon != null) {
			if (icon.length() != 0)
				item.setIcon(getIcon(icon));
			else
				item.setIcon(TransparentIcon);
		}
		
		item.setActionCommand(action);
		item.addActionListener(ActionForwarder);
		return item;
	}
	
	/**
	 * Builds the layout, listeners, toolbar and fixed menus. Add-in items and the closing File
	 * menu entries come later from initAddIns, and the stored divider positions are applied in the
	 * constructor after this.
	 */
	private void init() {
		JGrayLineBorder = BorderFactory.createLineBorder(Color.lightGray, 1);
		setEnabled(true);
		
		setJMenuBar(JMenuBar);
		setTitle("DipTool");
		setIconImage(getIcon("/images/turncomplete16.gif").getImage());
		// Closing is handled by close(), which can cancel on unsaved data; the frame itself does
		// nothing on close.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		
		HelpDialog.addF1Listener(this, null);
		getContentPane().setLayout(borderLayout);
		getContentPane().add(JToolBar1, BorderLayout.NORTH);
		getContentPane().add(JSplitPane1, BorderLayout.CENTER);
		getContentPane().add(JStatusBarLabel, BorderLayout.SOUTH);
		JSplitPane1.add(JSplitPane2, JSplitPane.RIGHT);
		JSplitPane1.add(JGameScrollPane, JSplitPane.LEFT);
		JSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		JSplitPane2.add(JMapPanel, JSplitPane.TOP);
		JSplitPane2.add(JOrderScrollPane, JSplitPane.BOTTOM);
		JGameScrollPane.setBorder(JGrayLineBorder);
		JGameScrollPane.getViewport().add(JGameTree, null);
		JGameTree.setAutoscrolls(true);
		JGameTree.setShowsRootHandles(true);
		JGameTree.setCellRenderer(new GameTreeRenderer());
		// A right click selects the node under the mouse and opens the pop-up for its kind.
		JGameTree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3)
					showTreePopupMenu(e);
			}
		});
		// Each selection change drops the starting-position view unless the root stays selected,
		// stops editing when the edited turn is no longer the current one, and refreshes
		// everything that depends on the selection.
		JGameTree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				if (JGameTree.getLastSelectedPathComponent() != Model.getRoot())
					StartingPositionMap = null;
				
				if (EditedTurn != null && EditedTurn != getCurrentTurn())
					setOrdersEditing(false, false);
				
				updateMenus();
				updateToolBar();
				updateOrders();
				updateMap();
			}
		});
		JGameTree.setModel(Model);
		JGameTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JMapPanel.setBackground(SystemColor.white);
		JMapPanel.setBorder(JGrayLineBorder);
		JMapPanel.setDoubleBuffered(false);
		JMapPanel.setMinimumSize(new Dimension(60, 40));
		JMapPanel.setPreferredSize(new Dimension(600, 400));
		JMapPanel.addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				updateStatusBar(e);
			}
		});
		JMapPanel.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				updateStatusBar(e);
			}
		});
		// The drop target starts inactive (last argument false); dragGestureRecognized turns it on
		// only while a unit is dragged. Every drag event goes to dragAndDropEdit, which uses the
		// event's class to tell the stages apart.
		JMapPanel.setDropTarget(new DropTarget(JMapPanel, DnDConstants.ACTION_COPY, new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent event) {
				dragAndDropEdit(event);
			}
			
			public void dragExit(DropTargetEvent event) {
				dragAndDropEdit(event);
			}
			
			public void dragOver(DropTargetDragEvent event) {
				dragAndDropEdit(event);
			}
			
			public void drop(DropTargetDropEvent event) {
				dragAndDropEdit(event);
			}
			
			public void dropActionChanged(DropTargetDragEvent event) {
				dragAndDropEdit(event);
			}
		}, false));
		// The recognizer registers itself on JMapPanel in its constructor, so no reference is
		// needed.
		new ImmediateDragGestureRecognizer();
		JOrderScrollPane.setBorder(JGrayLineBorder);
		JOrderScrollPane.getViewport().add(JOrderTextArea, null);
		JOrderTextArea.setEditable(false);
		JStatusBarLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		JStatusBarLabel.setOpaque(true);
		JStatusBarLabel.setText(" ");
		JToolBar1.setBorder(null);
		JToolBar1.setFloatable(false);
		JToolBar1.setRollover(true);
		JToolBar1.add(JNewButton);
		JToolBar1.add(JOpenButton);
		JToolBar1.add(JSaveButton);
		JToolBar1.addSeparator();
		JToolBar1.add(JAbbreviationsButton);
		JToolBar1.add(JCentersButton);
		JToolBar1.add(JUnitsButton);
		JToolBar1.add(JOrdersTypeButton);
		JToolBar1.add(JOrdersPowerButton);
		JToolBar1.addSeparator();
		JToolBar1.add(JEditOrdersButton);
		JToolBar1.add(JFullScreenButton);
		JNewButton.setIcon(getIcon("/sun/new24.gif"));
		JNewButton.setToolTipText("New");
		JNewButton.setMaximumSize(new Dimension(37, 37));
		JNewButton.setActionCommand("New");
		JNewButton.addActionListener(ActionForwarder);
		JOpenButton.setIcon(getIcon("/sun/open24.gif"));
		JOpenButton.setToolTipText("Open...");
		JOpenButton.setMaximumSize(new Dimension(37, 37));
		JOpenButton.setActionCommand("Open");
		JOpenButton.addActionListener(ActionForwarder);
		JSaveButton.setIcon(getIcon("/sun/save24.gif"));
		JSaveButton.setToolTipText("Save");
		JSaveButton.setMaximumSize(new Dimension(37, 37));
		JSaveButton.setActionCommand("Save");
		JSaveButton.addActionListener(ActionForwarder);
		JAbbreviationsButton.setIcon(getIcon("/images/abbreviations24.gif"));
		JAbbreviationsButton.setToolTipText("Show province abbreviations");
		JAbbreviationsButton.setMaximumSize(new Dimension(37, 37));
		JAbbreviationsButton.setActionCommand("Abbreviations");
		JAbbreviationsButton.addActionListener(ActionForwarder);
		JCentersButton.setIcon(getIcon("/images/centers24.gif"));
		JCentersButton.setToolTipText("Show center ownership");
		JCentersButton.setMaximumSize(new Dimension(37, 37));
		JCentersButton.setActionCommand("Centers");
		JCentersButton.addActionListener(ActionForwarder);
		JUnitsButton.setIcon(getIcon("/images/units24.gif"));
		JUnitsButton.setToolTipText("Show units");
		JUnitsButton.setMaximumSize(new Dimension(37, 37));
		JUnitsButton.setActionCommand("Units");
		JUnitsButton.addActionListener(ActionForwarder);
		JOrdersTypeButton.setIcon(getIcon("/images/orderstype24.gif"));
		JOrdersTypeButton.setToolTipText("Show orders (color in accordance with type)");
		JOrdersTypeButton.setMaximumSize(new Dimension(37, 37));
		JOrdersTypeButton.setActionCommand("OrdersType");
		JOrdersTypeButton.addActionListener(ActionForwarder);
		JOrdersPowerButton.setIcon(getIcon("/images/orderspower24.gif"));
		JOrdersPowerButton.setToolTipText("Show orders (color in accordance with power)");
		JOrdersPowerButton.setMaximumSize(new Dimension(37, 37));
		JOrdersPowerButton.setActionCommand("OrdersPower");
		JOrdersPowerButton.addActionListener(ActionForwarder);
		JEditOrdersButton.setIcon(getIcon("/sun/editorders24.gif"));
		JEditOrdersButton.setToolTipText("Edit orders");
		JEditOrdersButton.setMaximumSize(new Dimension(37, 37));
		JEditOrdersButton.setActionCommand("EditOrders");
		JEditOrdersButton.addActionListener(ActionForwarder);
		JFullScreenButton.setIcon(getIcon("/sun/fullscreen24.gif"));
		JFullScreenButton.setToolTipText("Show only the map");
		JFullScreenButton.setMaximumSize(new Dimension(37, 37));
		JFullScreenButton.setActionCommand("FullScreen");
		JFullScreenButton.addActionListener(ActionForwarder);
		// Placeholder positions; the constructor replaces them with the stored ones.
		JSplitPane1.setDividerLocation(100);
		JSplitPane2.setDividerLocation(100);
		JMenuBar.add(JFileMenu);
		JFileMenu.setText("File");
		JFileMenu.setMnemonic('f');
		JFileMenu.add(createMenuItem("New", 'n', "/sun/new16.gif", "New"));
		JFileMenu.add(createMenuItem("Open...", 'o', "/sun/open16.gif", "Open"));
		JFileMenu.add(createMenuItem("Save", 's', "/sun/save16.gif", "Save"));
		JFileMenu.add(createMenuItem("Save As...", 'a', "/sun/saveas16.gif", "SaveAs"));
		JFileMenu.addSeparator();
		JFileMenu.add(createMenuItem("Get Messages (All E-mail Accounts)", 'g', "/sun/getmessages16.gif", "GetMessagesRoot"));
		JFileMenu.add(createMenuItem("Scan (All Groups)", 's', "/sun/scan16.gif", "ScanRoot"));
		JFileMenu.add(createMenuItem("New E-mail Account...", 'e', "/images/newemailaccount16.gif", "CreateAccount"));
		JFileMenu.add(createMenuItem("New Group...", 'n', "/images/newgroup16.gif", "CreateGroup"));
		JShowMapMenu.setText("Show Starting Position");
		JShowMapMenu.setMnemonic('h');
		JShowMapMenu.setIcon(getIcon("/images/turncomplete16.gif"));
		JFileMenu.add(JShowMapMenu);
		JAutoSaveMenuItem.setText("Automatically Save this File");
		JAutoSaveMenuItem.setMnemonic('u');
		JAutoSaveMenuItem.setIcon(getIcon("/sun/save16.gif"));
		JAutoSaveMenuItem.setActionCommand("AutoSave");
		JAutoSaveMenuItem.addActionListener(ActionForwarder);
		JFileMenu.add(JAutoSaveMenuItem);
		JMenuBar.add(JEmailAccountMenu);
		JEmailAccountMenu.setText("E-mail Account");
		JEmailAccountMenu.setMnemonic('e');
		JEmailAccountMenu.add(createMenuItem("Get Messages", 'g', "/sun/getmessages16.gif", "GetMessagesAccount"));
		JEmailAccountMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteAccount"));
		JEmailAccountMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditAccount"));
		JMenuBar.add(JGroupMenu);
		JGroupMenu.setText("Group");
		JGroupMenu.setMnemonic('g');
		// The group menu checks again, each time it opens, whether the clipboard holds files or
		// text, because the clipboard can change while the menu is closed.
		JGroupMenu.addMenuListener(new MenuAdapter() {
			public void menuSelected(MenuEvent e) {
				updateMenus();
			}
		});
		JGroupMenu.add(createMenuItem("Scan", 's', "/sun/scan16.gif", "ScanGroup"));
		JGroupMenu.add(createMenuItem("Scan a Directory or File Once...", 'a', "/sun/scanonce16.gif", "ScanOnce"));
		JScanClipboardMenuItem = createMenuItem("Scan Files/URL/Text in the Clipboard", 'c', "/sun/scanclipboard16.gif", "ScanClipboard");
		JGroupMenu.add(JScanClipboardMenuItem);
		JGroupMenu.add(createMenuItem("New Game...", 'n', "/sun/newgame16.gif", "CreateGame"));
		JGroupMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteGroup"));
		JGroupMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditGroup"));
		JMenuBar.add(JGameMenu);
		JGameMenu.setText("Game");
		JGameMenu.setMnemonic('a');
		JGameMenu.add(createMenuItem("Send Commands to Judge...", 's', "/sun/sendorders16.gif", "SendCommands"));
		JGameMenu.add(createMenuItem("Filter Messages...", 'f', "/images/messagefilter16.gif", "FilterMessages"));
		JGameMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteGame"));
		JGameMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditGame"));
		JMenuBar.add(JTurnMenu);
		JTurnMenu.setText("Turn");
		JTurnMenu.setMnemonic('t');
		JTurnMenu.add(createMenuItem("Send Orders to Judge...", 's', "/sun/sendorders16.gif", "SendOrders"));
		JTurnMenu.add(createMenuItem("Copy Judge Orders to Clipboard...", 'c', "/sun/copyorders16.gif", "CopyOrders"));
		JClearOrdersMenuItem = createMenuItem("Clear Orders", 'l', "/sun/clearorders16.gif", "ClearOrders");
		JTurnMenu.add(JClearOrdersMenuItem);
		JTurnMenu.addSeparator();
		JAdjudicateMenuItem = createMenuItem("Adjudicate", 'a', "/sun/adjudicate16.gif", "Adjudicate");
		JTurnMenu.add(JAdjudicateMenuItem);
		JRollBackMenuItem = createMenuItem("Roll Back", 'r', "/sun/rollback16.gif", "RollBack");
		JTurnMenu.add(JRollBackMenuItem);
		JMenuBar.add(JHelpMenu);
		JHelpMenu.setText("Help");
		JHelpMenu.setMnemonic('h');
		JHelpMenu.add(createMenuItem("Contents", 'c', "/sun/contents16.gif", "Contents"));
		JHelpMenu.addSeparator();
		JHelpMenu.add(createMenuItem("About DipTool", 'a', "/sun/about16.gif", "About"));
		JRootPopupMenu.add(createMenuItem("Get Messages (All E-mail Accounts)", 'g', "/sun/getmessages16.gif", "GetMessagesRoot"));
		JRootPopupMenu.add(createMenuItem("Scan (All Groups)", 's', "/sun/scan16.gif", "ScanRoot"));
		JRootPopupMenu.add(createMenuItem("New E-mail Account...", 'e', "/images/newemailaccount16.gif", "CreateAccount"));
		JRootPopupMenu.add(createMenuItem("New Group...", 'n', "/images/newgroup16.gif", "CreateGroup"));
		JShowMapPopupMenu.setText("Show Starting Position");
		JShowMapPopupMenu.setMnemonic('h');
		JShowMapPopupMenu.setIcon(getIcon("/images/turncomplete16.gif"));
		JRootPopupMenu.add(JShowMapPopupMenu);
		JAutoSavePopupMenuItem.setText("Automatically Save this File");
		JAutoSavePopupMenuItem.setMnemonic('u');
		JAutoSavePopupMenuItem.setIcon(getIcon("/sun/save16.gif"));
		JAutoSavePopupMenuItem.setActionCommand("AutoSave");
		JAutoSavePopupMenuItem.addActionListener(ActionForwarder);
		JRootPopupMenu.add(JAutoSavePopupMenuItem);
		JGroupPopupMenu.add(createMenuItem("Scan", 's', "/sun/scan16.gif", "ScanGroup"));
		JGroupPopupMenu.add(createMenuItem("Scan a Directory or File Once...", 'a', "/sun/scanonce16.gif", "ScanOnce"));
		JScanClipboardPopupMenuItem = createMenuItem("Scan Files/URL/Text in the Clipboard", 'c', "/sun/scanclipboard16.gif", "ScanClipboard");
		JGroupPopupMenu.add(JScanClipboardPopupMenuItem);
		JGroupPopupMenu.add(createMenuItem("New Game...", 'n', "/sun/newgame16.gif", "CreateGame"));
		JGroupPopupMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteGroup"));
		JGroupPopupMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditGroup"));
		JAccountPopupMenu.add(createMenuItem("Get Messages", 'g', "/sun/getmessages16.gif", "GetMessagesAccount"));
		JAccountPopupMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteAccount"));
		JAccountPopupMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditAccount"));
		JGamePopupMenu.add(createMenuItem("Send Commands to Judge...", 's', "/sun/sendorders16.gif", "SendCommands"));
		JGamePopupMenu.add(createMenuItem("Filter Messages...", 'f', "/images/messagefilter16.gif", "FilterMessages"));
		JTurnSubMenu.setText("Current Turn");
		JTurnSubMenu.setMnemonic('c');
		JTurnSubMenu.setIcon(getIcon("/images/turncomplete16.gif"));
		JGamePopupMenu.add(JTurnSubMenu);
		JGamePopupMenu.add(createMenuItem("Delete", 'd', "/sun/delete16.gif", "DeleteGame"));
		JGamePopupMenu.add(createMenuItem("Properties...", 'p', "/sun/properties16.gif", "EditGame"));
		JTurnSubMenu.add(createMenuItem("Send Orders to Judge...", 's', "/sun/sendorders16.gif", "SendOrders"));
		JTurnSubMenu.add(createMenuItem("Copy Judge Orders to Clipboard...", 'c', "/sun/copyorders16.gif", "CopyOrders"));
		JTurnSubMenu.add(createMenuItem("Clear Orders", 'l', "/sun/clearorders16.gif", "ClearOrders"));
		JTurnSubMenu.addSeparator();
		JTurnSubMenu.add(createMenuItem("Adjudicate", 'a', "/sun/adjudicate16.gif", "Adjudicate"));
		JRollBackSubMenuItem = createMenuItem("Roll Back", 'r', "/sun/rollback16.gif", "RollBack");
		JTurnSubMenu.add(JRollBackSubMenuItem);
		JTurnPopupMenu.add(createMenuItem("Send Orders to Judge...", 's', "/sun/sendorders16.gif", "SendOrders"));
		JTurnPopupMenu.add(createMenuItem("Copy Judge Orders to Clipboard...", 'c', "/sun/copyorders16.gif", "CopyOrders"));
		JClearOrdersPopupMenuItem = createMenuItem("Clear Orders", 'l', "/sun/clearorders16.gif", "ClearOrders");
		JTurnPopupMenu.add(JClearOrdersPopupMenuItem);
		JTurnPopupMenu.addSeparator();
		JAdjudicatePopupMenuItem = createMenuItem("Adjudicate", 'a', "/sun/adjudicate16.gif", "Adjudicate");
		JTurnPopupMenu.add(JAdjudicatePopupMenuItem);
		JRollBackPopupMenuItem = createMenuItem("Roll Back", 'r', "/sun/rollback16.gif", "RollBack");
		JTurnPopupMenu.add(JRollBackPopupMenuItem);
	}
	
	/**
	 * Hit-tests a point on the map panel. It returns null when no map is shown or the point falls
	 * outside every province.
	 */
	private SubProvince getSubProvince(Point point) {
		MapData map = getCurrentMap();
		if (map != null)
			return map.getSubProvince(JMapPanel.getRectangle(), point);
		else
			return null;
	}
	
	/**
	 * Sets which menus and items are enabled from the selected node, the current turn and the
	 * clipboard. Turn actions that change data are enabled only on the most recent turn.
	 */
	private void updateMenus() {
		JAutoSaveMenuItem.setSelected(CurrentDTF.AutoSave);
		JAutoSavePopupMenuItem.setSelected(CurrentDTF.AutoSave);
		
		boolean inClipboard = SwingHelper.areFilesInClipboard() || SwingHelper.isTextInClipboard();
		JScanClipboardMenuItem.setEnabled(inClipboard);
		JScanClipboardPopupMenuItem.setEnabled(inClipboard);
		
		TreePath path = JGameTree.getSelectionPath();
		Object selected;
		if (path != null)
			selected = path.getLastPathComponent();
		else
			selected = null;
		
		DipTurn turn = getCurrentTurn();
		// With nothing selected or an account selected, only the account menu can apply. It is
		// enabled only for an actual account.
		if (selected == null || selected instanceof EmailAccount) {
			JEmailAccountMenu.setEnabled(selected != null);
			JGroupMenu.setEnabled(false);
			JGameMenu.setEnabled(false);
			JTurnMenu.setEnabled(false);
		} else {
			JEmailAccountMenu.setEnabled(false);
			// Depth decides the rest: a group or anything below it enables the group menu, a game
			// or deeper enables the game menu. The turn menu needs a current turn, which a game
			// without turns does not have.
			JGroupMenu.setEnabled(path.getPathCount() > DipTool.PATH_COMPONENT_GROUP);
			JGameMenu.setEnabled(path.getPathCount() > DipTool.PATH_COMPONENT_GAME);
			JTurnMenu.setEnabled(turn != null);
		}
		
		if (turn == null) {
			JTurnSubMenu.setEnabled(false);
			JClearOrdersMenuItem.setEnabled(false);
			JClearOrdersPopupMenuItem.setEnabled(false);
			JAdjudicateMenuItem.setEnabled(false);
			JAdjudicatePopupMenuItem.setEnabled(false);
			JRollBackMenuItem.setEnabled(false);
			JRollBackSubMenuItem.setEnabled(false);
			JRollBackPopupMenuItem.setEnabled(false);
		} else {
			boolean mostRecent = turn.isMostRecent();
			
			JTurnSubMenu.setEnabled(true);
			JClearOrdersMenuItem.setEnabled(mostRecent);
			JClearOrdersPopupMenuItem.setEnabled(mostRecent);
			JAdjudicateMenuItem.setEnabled(mostRecent);
			JAdjudicatePopupMenuItem.setEnabled(mostRecent);
			
			String rollBackText;
			if (mostRecent)
				rollBackText = "Roll Back";
			else
				rollBackText = "Roll Back to this Turn";
			
			// Rolling back is allowed on any earlier turn, and on the most recent turn unless that
			// is turn 1. Example: with turns 1–3, turn 3 can be rolled back (removing it) and turn
			// 2 rolls the game back to 2; a game with only turn 1 has nothing to roll back.
			boolean rollBackEnabled = !mostRecent || turn.getNumber() != 1;
			JRollBackMenuItem.setEnabled(rollBackEnabled);
			JRollBackSubMenuItem.setEnabled(rollBackEnabled);
			JRollBackPopupMenuItem.setEnabled(rollBackEnabled);
			JRollBackMenuItem.setText(rollBackText);
			JRollBackSubMenuItem.setText(rollBackText);
			JRollBackPopupMenuItem.setText(rollBackText);
		}
	}
	
	/**
	 * The edit button is enabled only on a most recent turn. It shows as pressed only while that
	 * very turn is being edited.
	 */
	private void updateToolBar() {
		DipTurn turn = getCurrentTurn();
		JEditOrdersButton.setEnabled(turn != null && turn.isMostRecent());
		JEditOrdersButton.setSelected(turn != null && EditedTurn == turn);
	}
	
	private void updateMap() {
		JMapPanel.repaint();
	}
	
	/**
	 * Repaints only the area of the old and new order. When both exist, the union of their bounds
	 * is repainted, so a moved arrow is cleared and redrawn in one pass.
	 */
	private void updateMap(Order oldOrder, Order newOrder) {
		MapData map = EditedTurn.getGame().getMap();
		Rectangle bounds1, bounds2;
		if (oldOrder != null)
			bounds1 = map.getOrderBounds(JMapPanel.getGraphics(), JMapPanel.getRectangle(), oldOrder);
		else
			bounds1 = null;
		
		if (newOrder != null)
			bounds2 = map.getOrderBounds(JMapPanel.getGraphics(), JMapPanel.getRectangle(), newOrder);
		else
			bounds2 = null;
		
		if (bounds1 != null) {
			if (bounds2 != null)
				bounds1.add(bounds2);
			
			JMapPanel.repaint(bounds1);
		} else if (bounds2 != null)
			JMapPanel.repaint(bounds2);
	}
	
	/**
	 * Repaints the provinces highlighted before and after the change. The old set must be
	 * collected before EditedHighlighted is replaced, or the old highlights would never be
	 * cleared.
	 */
	private void updateMapHighlighted(Collection highlighted) {
		Set provinces = new HashSet();
		if (EditedHighlighted != null)
			for (Iterator i = EditedHighlighted.iterator(); i.hasNext();)
				provinces.add(((SubProvince) i.next()).getProvince());
		
		if (highlighted != null)
			for (Iterator i = highlighted.iterator(); i.hasNext();)
				provinces.add(((SubProvince) i.next()).getProvince());
		
		EditedHighlighted = highlighted;
		Rectangle bounds = EditedTurn.getGame().getMap().getProvinceBounds(JMapPanel.getRectangle(), provinces);
		if (bounds != null)
			JMapPanel.repaint(bounds);
	}
	
	/**
	 * Fills the text area from the selection. A starting-position map shows its description; a
	 * message or diary entry at depth 4 shows its body; a turn shows its description; a game shows
	 * its newest turn's description followed by the game description, or only the game description
	 * when it has no turns.
	 */
	private void updateOrders() {
		TreePath path = JGameTree.getSelectionPath();
		if (StartingPositionMap != null)
			JOrderTextArea.setText(StartingPositionMap.getDescription());
		else if (path != null && path.getPathCount() > DipTool.PATH_COMPONENT_GAME) {
			if (path.getPathCount() > DipTool.PATH_COMPONENT_MESSAGE) {
				if (path.getPathComponent(DipTool.PATH_COMPONENT_MESSAGE) instanceof Message) {
					Message message = (Message) path.getPathComponent(DipTool.PATH_COMPONENT_MESSAGE);
					JOrderTextArea.setText(message.toString(Message.TOSTRING_BODY | Message.TOSTRING_DATE, DipTool.DefaultLocale));
				} else {
					DiaryEntry entry = (DiaryEntry) path.getPathComponent(DipTool.PATH_COMPONENT_MESSAGE);
					JOrderTextArea.setText(entry.toString(DiaryEntry.TOSTRING_BODY));
				}
			} else {
				DipTurn turn = getCurrentTurn();
				if (turn != null) {
					if (path.getPathCount() > DipTool.PATH_COMPONENT_TURN)
						JOrderTextArea.setText(turn.getDescription(DipTool.DefaultLocale));
					else
						JOrderTextArea.setText(turn.getDescription(DipTool.DefaultLocale) + "\n" + turn.getGame().getDescription());
				} else {
					DipGame game = (DipGame) path.getPathComponent(DipTool.PATH_COMPONENT_GAME);
					JOrderTextArea.setText(game.getDescription());
				}
			}
		} else
			JOrderTextArea.setText("");
		
		// Puts the caret back at the start so each new text is shown from its top.
		JOrderTextArea.setCaretPosition(0);
	}
	
	/**
	 * Shows the edited order while dragging, the order being built while clicking, or the name of
	 * the subprovince under the pointer. A null event, used after a change, refreshes the text
	 * without adding any pointer target.
	 */
	private void updateStatusBar(MouseEvent event) {
		if (EditedOrder != null)
			JStatusBarLabel.setText(EditedOrder.toString(Order.TOSTRING_COUNTRY | Order.TOSTRING_OWNER | Order.TOSTRING_RESULT, EditedTurn.getUnits()));
		else if (EditedOrderText != null) {
			StringBuffer text = new StringBuffer();
			text.append(EditedOrderText);
			
			if (event != null) {
				SubProvince sub = getSubProvince(event.getPoint());
				if (sub != null) {
					SubProvince match = null;
					boolean ambigous = false;
					// Picks the highlighted candidate in the hovered province. An exact
					// subprovince match wins at once, and a first candidate wins when neither it
					// nor the hovered part is a coast. Example: hovering over the land part of a
					// province where two coasts are highlighted keeps going past both coasts,
					// which makes the pick ambiguous, so nothing is appended.
					for (Iterator i = EditedHighlighted.iterator(); i.hasNext();) {
						SubProvince candidate = (SubProvince) i.next();
						if (candidate.getProvince() != sub.getProvince())
							continue;
						
						if (match != null)
							ambigous = true;
						
						match = candidate;
						if (match == sub) {
							ambigous = false;
							break;
						} else if (match.isCoast() || sub.isCoast())
							continue;
						else {
							ambigous = false;
							break;
						}
					}
					
					if (match != null && !ambigous)
						if (EditedOrderType == 14) {
							if (match == EditedSubProvinces.get(EditedSubProvinces.size() - 1))
								text.setLength(text.length() - " -> ".length());
							else {
								text.append(match);
								if (match.isSea())
									text.append(" -> ");
							}
						} else if ((EditedOrderType == Order.TYPE_SUPPORTHOLD || EditedOrderType == Order.TYPE_SUPPORTMOVE) && EditedSubProvinces.size() == 1) {
							// The first pick of a support order is a unit. Its owner's name is
							// shown only when it belongs to a different country than the
							// supporting unit, as in "F Nth SUPPORT France A Bel".
							Unit unit = EditedTurn.getUnit(match.getProvince());
							if (unit.getCountry() != EditedTurn.getUnit(((SubProvince) EditedSubProvinces.get(0)).getProvince()).getCountry()) {
								text.append(unit.getCountry().getOwnerName());
								text.append(' ');
							}
							
							text.append(unit.toString(Unit.TOSTRING_LIST));
							if (EditedOrderType == Order.TYPE_SUPPORTMOVE)
								text.append(" -> ");
						} else {
							text.append(match);
							if (EditedOrderType == Order.TYPE_MOVECONVOY)
								text.append(" via convoy");
						}
				}
			}
			
			JStatusBarLabel.setText(text.toString());
		} else if (event != null) {
			SubProvince sub = getSubProvince(event.getPoint());
			if (sub != null)
				JStatusBarLabel.setText(sub.toString());
			else
				JStatusBarLabel.setText(" ");
		} else
			JStatusBarLabel.setText(" ");
	}
	
	/**
	 * Repaints the tree so the state icons chosen by GameTreeRenderer follow data changes.
	 */
	void updateTreeIcons() {
		JGameTree.repaint();
	}
	
	/**
	 * Called before outside changes to the data; it stops order editing on the event thread so no
	 * edit refers to orders that are about to change.
	 */
	public void beforeChanges() {
		SwingHelper.invokeAndWait(new Runnable() {
			public void run() {
				setOrdersEditing(false, false);
			}
		});
	}
	
	/**
	 * Refreshes menus, toolbar, text, tree icons and map in one pass on the event thread. Tasks
	 * run under a progress monitor call this when they finish.
	 */
	public void updateUI() {
		SwingHelper.invokeAndWait(new Runnable() {
			public void run() {
				updateMenus();
				updateToolBar();
				updateOrders();
				updateTreeIcons();
				updateMap();
			}
		});
	}
	
	/**
	 * Selects the node under the click before showing its pop-up, so the chosen action works on
	 * that node. The root, which is a String, gets the root menu.
	 */
	void showTreePopupMenu(MouseEvent event) {
		TreePath path = JGameTree.getPathForLocation(event.getX(), event.getY());
		if (path == null)
			return;
		
		JGameTree.setSelectionPath(path);
		Object selected = path.getLastPathComponent();
		if (selected instanceof DipTurn)
			JTurnPopupMenu.show(JGameTree, event.getX(), event.getY());
		else if (selected instanceof DipGame)
			JGamePopupMenu.show(JGameTree, event.getX(), event.getY());
		else if (selected instanceof DipGameGroup) {
			// The group pop-up has the clipboard item, whose state has to be refreshed before the
			// menu is shown.
			updateMenus();
			JGroupPopupMenu.show(JGameTree, event.getX(), event.getY());
		} else if (selected instanceof EmailAccount)
			JAccountPopupMenu.show(JGameTree, event.getX(), event.getY());
		else if (selected instanceof String)
			JRootPopupMenu.show(JGameTree, event.getX(), event.getY());
		
		// Consuming the event keeps other listeners from acting on this right click too.
		event.consume();
	}
	
	/**
	 * Exits only after save() has agreed. It stores the window layout and preferences, then
	 * disposes the frame and ends the process. A preferences file that cannot be written is
	 * ignored.
	 */
	private void close() {
		if (!save())
			return;
		
		Preferences.WindowBounds = getBounds();
		// In full-screen mode the split panes are detached and their dividers are not current. The
		// values saved on entering full screen stay in place instead.
		if (!JFullScreenButton.isSelected()) {
			Preferences.WindowDividerX = JSplitPane1.getDividerLocation();
			Preferences.WindowDividerY = JSplitPane2.getDividerLocation();
		}
		
		FileOutputStream ostream = null;
		try {
			ostream = new FileOutputStream(new File(System.getProperty("user.home"), ".diptool.dat"));
			OutputStream ostream2 = new BufferedOutputStream(ostream);
			ObjectOutputStream oostream = new ObjectOutputStream(ostream2);
			oostream.writeObject(Preferences);
			oostream.flush();
			ostream2.flush();
		} catch (IOException e) {
		}
		
		try {
			if (ostream != null)
				ostream.close();
		} catch (IOException e) {
		}
		
		dispose();
		System.exit(0);
	}
	
	/**
	 * Central handler for action commands. Display toggles, help, preferences and full screen
	 * leave order editing alone. Every other command first ends the order in progress, and
	 * commands in the last group also turn editing off entirely.
	 */
	private void action(ActionEvent e) {
		TreePath path = JGameTree.getSelectionPath();
		if (e.getActionCommand().equals("Preferences"))
			PreferencesDialog.show(DipTool.this);
		else if (e.getActionCommand().equals("Contents"))
			HelpDialog.show(JCentersButton, null);
		else if (e.getActionCommand().equals("About"))
			JOptionPane.showMessageDialog(this, "DipTool 2.7.1" + "\n" + "\n" + "WWW" + ": http://www.diptool-author.example/diptool" + "\n" + "Email" + ": diptool@diptool-author.example" + "\n" + "\u00A9 2000-2004 Example Author", "DipTool", JOptionPane.INFORMATION_MESSAGE);
		else if (e.getActionCommand().equals("Abbreviations")) {
			// Each display toggle copies its button state into Preferences and repaints;
			// paintComponent reads the flags on the next paint.
			Preferences.ShowAbbreviations = JAbbreviationsButton.isSelected();
			updateMap();
		} else if (e.getActionCommand().equals("Centers")) {
			Preferences.ShowCenters = JCentersButton.isSelected();
			updateMap();
		} else if (e.getActionCommand().equals("Units")) {
			Preferences.ShowUnits = JUnitsButton.isSelected();
			updateMap();
		} else if (e.getActionCommand().equals("OrdersType")) {
			// The two order colourings exclude each other: switching one on clears the other's
			// flag and button. Switching the active one off leaves both off, so no orders are
			// drawn.
			Preferences.ShowOrdersType = JOrdersTypeButton.isSelected();
			Preferences.ShowOrdersPower = false;
			JOrdersPowerButton.setSelected(false);
			updateMap();
		} else if (e.getActionCommand().equals("OrdersPower")) {
			Preferences.ShowOrdersType = false;
			Preferences.ShowOrdersPower = JOrdersPowerButton.isSelected();
			JOrdersTypeButton.setSelected(false);
			updateMap();
		} else if (e.getActionCommand().equals("FullScreen")) {
			// Entering full screen saves the divider positions and moves the map panel from the
			// split pane into the content pane. Leaving reverses the move and restores the
			// dividers, which must be set after validate has laid out the split panes again.
			if (JFullScreenButton.isSelected()) {
				Preferences.WindowDividerX = JSplitPane1.getDividerLocation();
				Preferences.WindowDividerY = JSplitPane2.getDividerLocation();
				
				JSplitPane2.remove(JMapPanel);
				getContentPane().remove(JSplitPane1);
				getContentPane().add(JMapPanel, BorderLayout.CENTER);
				getContentPane().validate();
			} else {
				getContentPane().remove(JMapPanel);
				getContentPane().add(JSplitPane1, BorderLayout.CENTER);
				JSplitPane2.add(JMapPanel, JSplitPane.TOP);
				getContentPane().validate();
				
				JSplitPane1.setDividerLocation(Preferences.WindowDividerX);
				JSplitPane2.setDividerLocation(Preferences.WindowDividerY);
			}
		} else {
			endOrderEditing();
			
			// Toggles editing of the current turn without asking.
			if (e.getActionCommand().equals("EditOrders"))
				setOrdersEditing(EditedTurn == null, false);
			else if (e.getActionCommand().equals("SendCommands")) {
				// These game commands run from menus that are enabled only when a game is in the
				// selected path, so the path is deep enough for the cast.
				DipGame game = (DipGame) path.getPathComponent(PATH_COMPONENT_GAME);
				
				if (game.getIdentity() == null)
					JOptionPane.showMessageDialog(this, "Please select a role in the game properties.", "DipTool", JOptionPane.ERROR_MESSAGE);
				else
					CommandsDialog.show(DipTool.this, game, null, null, game.getJudge());
			} else if (e.getActionCommand().equals("FilterMessages")) {
				DipGame game = (DipGame) path.getPathComponent(PATH_COMPONENT_GAME);
				
				MessageFilter filter = MessageFilterDialog.show(this, game.getFilter(), game.getMap());
				if (filter != null)
					game.setFilter(filter);
			} else if (e.getActionCommand().equals("EditGame")) {
				DipGame game = (DipGame) path.getPathComponent(PATH_COMPONENT_GAME);
				
				DipGameDialog.show(DipTool.this, game.getGroup(), game);
			} else if (e.getActionCommand().equals("SendOrders") || e.getActionCommand().equals("CopyOrders")) {
				// Collects the orders that belong to the game's role and opens the commands
				// dialog. Copy mode passes no judge, so the dialog only copies the text. A master
				// role takes every order; a country takes only its own.
				boolean copy = e.getActionCommand().equals("CopyOrders");
				
				DipTurn turn = getCurrentTurn();
				DipGame game = turn.getGame();
				Person identity = game.getIdentity();
				
				if (identity instanceof Country || identity == Person.MASTER) {
					String judge;
					if (!copy)
						judge = game.getJudge();
					else
						judge = null;
					
					ArrayList identityOrders = new ArrayList();
					Collection orders;
					// A turn with unknown orders counts as having none, which leads to the "No
					// orders" message.
					if (turn.areOrdersKnown())
						orders = turn.getOrders();
					else
						orders = Collections.EMPTY_LIST;
					
					for (Iterator i = orders.iterator(); i.hasNext();) {
						Order order = (Order) i.next();
						// Orders whose result has the RESULT_NOORDER bit set are left out of the
						// judge text.
						if (identity == Person.MASTER || order.getCountry() == identity) {
							if ((order.getResult() & Order.RESULT_NOORDER) != 0)
								continue;
							
							identityOrders.add(order);
						}
					}
					
					if (identityOrders.isEmpty()) {
						if (identity == Person.MASTER)
							JOptionPane.showMessageDialog(this, "No orders.", "DipTool", JOptionPane.ERROR_MESSAGE);
						else
							JOptionPane.showMessageDialog(this, "No " + ((Country) identity).getOwnerName() + " orders.", "DipTool", JOptionPane.ERROR_MESSAGE);
						
						return;
					}
					
					CommandsDialog.show(DipTool.this, turn.getGame(), turn, identityOrders, judge);
				} else
					JOptionPane.showMessageDialog(this, "Please select master or a power as role in the game properties.", "DipTool", JOptionPane.ERROR_MESSAGE);
			} else if (e.getActionCommand().equals("ClearOrders")) {
				DipTurn turn = getCurrentTurn();
				if (JOptionPane.showConfirmDialog(this, "Clear the orders of " + turn.getPhase() + "?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
					// While editing, the turn keeps an empty order set so new orders can be added.
					// Otherwise the orders become null, which marks them as unknown rather than
					// empty.
					if (EditedTurn != null)
						turn.setOrders(Collections.EMPTY_SET);
					else
						turn.setOrders(null);
					
					updateOrders();
					updateMap();
				}
			} else if (e.getActionCommand().equals("Adjudicate")) {
				DipTurn turn = getCurrentTurn();
				DipGame game = turn.getGame();
				// The selected node is remembered because creating a turn can lose the tree
				// selection; it is then found again by its path.
				Object last = JGameTree.getLastSelectedPathComponent();
				
				Map units = new TreeMap();
				Map dislodged = new TreeMap();
				TreeMap centers = new TreeMap();
				TreeMap builds = new TreeMap();
				SortedSet orders = new TreeSet();
				ArrayList errors = new ArrayList();
				Map specialCenters;
				// Proxy orders are always allowed. Filling in missing orders is added below only
				// when the user asks for it.
				int flags = DecisionAdjudicator.OPTION_PROXY_YES;
				
				// A turn that is otherwise complete but has unknown orders is given an empty order
				// list before the completeness check, which then finds the missing orders and
				// offers to fill them in.
				specialCenters = game.getSpecialPhaseCenters(turn.getPhase());
				
				// No orders known.
				if (turn.isComplete(true) && !turn.areOrdersKnown())
					turn.setOrders(Collections.EMPTY_LIST);
				
				// Missing orders?
				if (turn.isComplete(false))
					if (DecisionAdjudicator.areOrdersIncomplete(turn, turn.getGame().getMap(), false)) {
						String orderKind;
						if (turn.getPhase().isMovement())
							orderKind = "hold";
						else if (turn.getPhase().isRetreat())
							orderKind = "disband";
						else
							orderKind = "remove and waive";
						
						// Yes adjudicates with hold, disband or remove-and-waive orders created
						// for the missing ones, No adjudicates the orders as they are, and Cancel
						// or closing the dialog stops without change.
						switch (JOptionPane.showConfirmDialog(this, "The orders are incomplete. Create " + orderKind + " orders?", "DipTool", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
						case JOptionPane.YES_OPTION:
							flags |= DecisionAdjudicator.OPTION_NMR_YES;
							break;
						case JOptionPane.NO_OPTION:
							break;
						default:
							return;
						}
					}
				
				// The adjudicator fills the given collections with the next position and the
				// resolved orders. A null phase means it failed; its messages are then in errors
				// and nothing has been changed yet.
				Phase next = new DecisionAdjudicator(flags).adjudicate(turn, turn.getGame().getMap(), specialCenters, units, dislodged, centers, builds, orders, null, errors);
				if (next == null) {
					showErrors(errors, null);
					return;
				}
				
				// Editing stops before the results are stored, since the orders are about to be
				// replaced.
				setOrdersEditing(false, false);
				
				// The resolved orders, with their results, are added back to the adjudicated turn.
				for (Iterator i = orders.iterator(); i.hasNext();)
					turn.addOrder((Order) i.next());
				// The next turn gets the adjudicated units and centers. Dislodged units are set
				// only before a retreat phase and builds only before an adjustment phase.
				DipTurn newTurn = (DipTurn) game.createTurn(turn.getNumber() + 1, next, new Date());
				newTurn.setUnits(units.values());
				if (next.isRetreat())
					newTurn.setDislodgedUnits(dislodged.values());
				newTurn.setCenters(centers);
				if (next.isAdjustment())
					newTurn.setBuilds(builds);
				changed();
				
				// If the selection was lost while the tree changed, the remembered node is
				// selected again; the selection listener then refreshes everything. Otherwise the
				// refresh is done here.
				if (JGameTree.getLastSelectedPathComponent() == null) {
					TreePath newPath = Model.getPath(last);
					JGameTree.makeVisible(newPath);
					JGameTree.setSelectionPath(newPath);
				} else
					updateUI();
			} else {
				setOrdersEditing(false, false);
				
				if (e.getActionCommand().equals("New"))
					newFile();
				else if (e.getActionCommand().equals("Open")) {
					// Asking about unsaved data happens inside getOpenFileName, before the chooser
					// is shown.
					final File file = getOpenFileName();
					if (file != null) {
						ModalProgressMonitor monitor = new ModalProgressMonitor();
						monitor.show(DipTool.this, "DipTool", new Runnable() {
							public void run() {
								readFile(file, monitor);
							}
						});
					}
				} else if (e.getActionCommand().equals("Save"))
					save(false);
				else if (e.getActionCommand().equals("SaveAs"))
					save(true);
				else if (e.getActionCommand().equals("Exit"))
					close();
				else if (e.getActionCommand().equals("GetMessagesRoot")) {
					// The root commands force fetching or scanning in every account or group,
					// whatever their automatic options, and give it the full progress range.
					ModalProgressMonitor monitor = new ModalProgressMonitor();
					monitor.show(DipTool.this, "DipTool", new Runnable() {
						public void run() {
							getMessages(true, monitor, 0, 1000, 1000);
						}
					});
				} else if (e.getActionCommand().equals("ScanRoot")) {
					ModalProgressMonitor monitor = new ModalProgressMonitor();
					monitor.show(DipTool.this, "DipTool", new Runnable() {
						public void run() {
							scan(true, monitor, 0, 1000, 1000);
						}
					});
				} else if (e.getActionCommand().equals("CreateAccount")) {
					// The account starts with an empty name and is added only if the dialog is
					// confirmed.
					final EmailAccount account = new EmailAccount("");
					if (EmailAccountDialog.show(this, account)) {
						// Accounts and groups are kept in read-only maps. Each change builds a
						// sorted copy, edits it and publishes the copy, and the tree model is then
						// told about the node.
						SortedMap accounts = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						accounts.putAll(CurrentDTF.Accounts);
						accounts.put(account.getName(), account);
						CurrentDTF.Accounts = Collections.unmodifiableSortedMap(accounts);
						Model.nodeInserted(account);
						
						TreePath newPath = Model.getPath(account);
						JGameTree.makeVisible(newPath);
						JGameTree.setSelectionPath(newPath);
						
						// A new account set to fetch on opening fetches right away.
						if (account.isActive(EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING)) {
							ModalProgressMonitor monitor = new ModalProgressMonitor();
							monitor.show(DipTool.this, "DipTool", new Runnable() {
								public void run() {
									getMessages(account, monitor);
								}
							});
						}
					}
				} else if (e.getActionCommand().equals("CreateGroup")) {
					final DipGameGroup group = new DipGameGroup("");
					if (DipGameGroupDialog.show(this, group)) {
						SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						groups.putAll(CurrentDTF.Groups);
						groups.put(group.getName(), group);
						CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
						Model.nodeInserted(group);
						
						TreePath newPath = Model.getPath(group);
						JGameTree.makeVisible(newPath);
						JGameTree.setSelectionPath(newPath);
						
						// A group whose lowest Options bit is set is scanned at once, the same
						// rule the automatic scan in scan(false, ...) uses.
						if ((group.Options & 1) != 0) {
							ModalProgressMonitor monitor = new ModalProgressMonitor();
							monitor.show(DipTool.this, "DipTool", new Runnable() {
								public void run() {
									scan(group, monitor);
								}
							});
						}
					}
				} else if (e.getActionCommand().startsWith("ShowMap ")) {
					// The map name follows the "ShowMap " prefix and names the XML resource under
					// /maps.
					String map = e.getActionCommand().substring("ShowMap ".length());
					
					URL url = getClass().getResource("/maps/" + map + ".xml");
					if (url == null) {
						JOptionPane.showMessageDialog(this, "Cannot find the xml file for the map " + map + ".", "DipTool", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					try {
						StartingPositionMap = MapData.read(url.toString());
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(this, "Cannot read the map " + map + ":\n" + StringHelper.getMessage(ex), "DipTool", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// Selecting the root refreshes the views through the selection listener, which
					// keeps StartingPositionMap because the root stays selected. When the root is
					// already selected, the listener does not fire, so the views are refreshed
					// here.
					if (JGameTree.getLastSelectedPathComponent() != Model.getRoot()) {
						TreePath newPath = Model.getPath(Model.getRoot());
						JGameTree.makeVisible(newPath);
						JGameTree.setSelectionPath(newPath);
					} else {
						updateOrders();
						updateMap();
					}
				} else if (e.getActionCommand().equals("AutoSave")) {
					// The auto-save flag belongs to the file, so switching it counts as a change
					// to be saved.
					CurrentDTF.AutoSave = !CurrentDTF.AutoSave;
					changed();
					updateMenus();
				} else if (e.getActionCommand().equals("GetMessagesAccount")) {
					final EmailAccount account = (EmailAccount) path.getPathComponent(DipTool.PATH_COMPONENT_EMAILACCOUNT);
					ModalProgressMonitor monitor = new ModalProgressMonitor();
					monitor.show(DipTool.this, "DipTool", new Runnable() {
						public void run() {
							getMessages(account, monitor);
						}
					});
				} else if (e.getActionCommand().equals("DeleteAccount")) {
					EmailAccount account = (EmailAccount) path.getPathComponent(DipTool.PATH_COMPONENT_EMAILACCOUNT);
					if (JOptionPane.showConfirmDialog(this, "Delete the e-mail account '" + account.getName() + "'?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						// The child index must be read before the account is removed from the map,
						// since the model reports the removal by that old index.
						int index = Model.getIndexOfChild(Model.getRoot(), account);
						SortedMap accounts = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						accounts.putAll(CurrentDTF.Accounts);
						accounts.remove(account.getName());
						CurrentDTF.Accounts = Collections.unmodifiableSortedMap(accounts);
						Model.nodeRemoved(account, index);
						
						// Games that used the deleted account are unlinked from it.
						for (Iterator i = CurrentDTF.Groups.values().iterator(); i.hasNext();) {
							DipGameGroup group = (DipGameGroup) i.next();
							for (Iterator i2 = group.getGames().iterator(); i2.hasNext();) {
								DipGame game = (DipGame) i2.next();
								if (game.getEmailAccount() == account)
									game.setEmailAccount(null);
							}
						}
						
						changed();
					}
				} else if (e.getActionCommand().equals("EditAccount")) {
					EmailAccount account = (EmailAccount) path.getPathComponent(DipTool.PATH_COMPONENT_EMAILACCOUNT);
					// The old name and index are captured before the dialog, which can rename the
					// account. The map entry is moved to the new name; a rename that changes the
					// sort position is reported as a removal and an insertion instead of a change.
					String oldName = account.getName();
					int index = Model.getIndexOfChild(Model.getRoot(), account);
					final EmailAccount finalAccount = account;
					if (EmailAccountDialog.show(this, account)) {
						SortedMap accounts = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						accounts.putAll(CurrentDTF.Accounts);
						accounts.remove(oldName);
						accounts.put(account.getName(), account);
						CurrentDTF.Accounts = Collections.unmodifiableSortedMap(accounts);
						if (index == Model.getIndexOfChild(Model.getRoot(), finalAccount))
							Model.nodeChanged(finalAccount);
						else {
							Model.nodeRemoved(finalAccount, index);
							Model.nodeInserted(finalAccount);
						}
						// The account's hash code follows its name: selected again, the tree finds it.
						JGameTree.setSelectionPath(Model.getPath(finalAccount));
						
						if (account.isActive(EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING)) {
							ModalProgressMonitor monitor = new ModalProgressMonitor();
							monitor.show(DipTool.this, "DipTool", new Runnable() {
								public void run() {
									getMessages(finalAccount, monitor);
								}
							});
						}
					}
				} else if (e.getActionCommand().equals("ScanOnce")) {
					// A one-time scan of a single chosen file or folder. The chooser's folder is
					// remembered for the next time.
					DipGameGroup group = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					
					JFileChooser fc = new JFileChooser(Preferences.CurrentDirectory);
					fc.setDialogTitle("Directory or File to Scan");
					fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					if (fc.showDialog(this, "Scan") != JFileChooser.APPROVE_OPTION)
						return;
					
					File file = fc.getSelectedFile();
					if (file == null)
						return;
					
					try {
						final File canonicalFile = file.getCanonicalFile();
						Preferences.CurrentDirectory = canonicalFile.getParentFile();
						ModalProgressMonitor monitor = new ModalProgressMonitor();
						
						monitor.show(DipTool.this, "DipTool", new Runnable() {
							public void run() {
								try {
									// The true argument goes to the group's read with the single
									// chosen file; the result is a collection of errors to show.
									Collection errors = group.read(Collections.singletonList(canonicalFile), true, monitor);
									updateUI();
									showErrors(errors, monitor);
								} catch (OutOfMemoryError e) {
									showOutOfMemoryError("Cannot access '" + canonicalFile + "'", monitor);
								}
							}
						});
					} catch (IOException ex) {
						JOptionPane.showMessageDialog(DipTool.this, "Cannot access '" + file + "'.", "DipTool", JOptionPane.ERROR_MESSAGE);
					}
				} else if (e.getActionCommand().equals("ScanClipboard")) {
					DipGameGroup group = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					
					// Files in the clipboard win. Otherwise clipboard text is parsed directly, or,
					// when it is a single line that forms a URL, the page it names is parsed.
					final List files = SwingHelper.getClipboardFiles();
					if (files != null) {
						ModalProgressMonitor monitor = new ModalProgressMonitor();
						monitor.show(DipTool.this, "DipTool", new Runnable() {
							public void run() {
								try {
									Collection errors = group.read(files, true, monitor);
									updateUI();
									showErrors(errors, monitor);
								} catch (OutOfMemoryError e) {
									showOutOfMemoryError("Cannot scan the files", monitor);
								}
							}
						});
					} else {
						String text = SwingHelper.getClipboardText();
						if (text != null) {
							URL url = null;
							try {
								// Only single-line text is treated as a URL.
								if (text.indexOf('\n') == -1)
									url = new URL(text);
							} catch (MalformedURLException ex) {
							}
							
							try {
								// Text read from a URL is decoded as ISO-8859-1. This parse runs
								// without a progress monitor, on the event thread.
								Reader reader;
								if (url == null)
									reader = new StringReader(text);
								else
									reader = new InputStreamReader(url.openStream(), "ISO-8859-1");
								
								Collection errors = group.parse(reader);
								updateUI();
								showErrors(errors, null);
							} catch (IOException ex) {
								JOptionPane.showMessageDialog(DipTool.this, "Cannot access URL:\n" + StringHelper.getMessage(ex), "DipTool", JOptionPane.ERROR_MESSAGE);
							}
						} else
							JOptionPane.showMessageDialog(DipTool.this, "Can neither retrieve files nor text from the clipboard.", "DipTool", JOptionPane.ERROR_MESSAGE);
					}
				} else if (e.getActionCommand().equals("ScanGroup")) {
					DipGameGroup group = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					
					final DipGameGroup finalGroup = group;
					ModalProgressMonitor monitor = new ModalProgressMonitor();
					monitor.show(DipTool.this, "DipTool", new Runnable() {
						public void run() {
							scan(finalGroup, monitor);
						}
					});
				} else if (e.getActionCommand().equals("CreateGame")) {
					// The dialog creates the game inside the group. A non-null result is selected
					// in the tree.
					DipGame game = DipGameDialog.show(DipTool.this, (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP), null);
					if (game != null) {
						TreePath newPath = Model.getPath(game);
						JGameTree.makeVisible(newPath);
						JGameTree.setSelectionPath(newPath);
					}
				} else if (e.getActionCommand().equals("DeleteGroup")) {
					DipGameGroup group = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					if (JOptionPane.showConfirmDialog(this, "Delete the group '" + group.getName() + "'?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
						// The index is read before removal, for the same reason as when deleting
						// an account.
						int index = Model.getIndexOfChild(Model.getRoot(), group);
						SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						groups.putAll(CurrentDTF.Groups);
						groups.remove(group.getName());
						CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
						Model.nodeRemoved(group, index);
						
						changed();
					}
				} else if (e.getActionCommand().equals("EditGroup")) {
					// Same rename handling as for accounts. A group whose lowest Options bit is
					// set after editing is scanned at once.
					DipGameGroup group = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					String oldName = group.getName();
					int index = Model.getIndexOfChild(Model.getRoot(), group);
					final DipGameGroup finalGroup = group;
					if (DipGameGroupDialog.show(this, group)) {
						SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
						groups.putAll(CurrentDTF.Groups);
						groups.remove(oldName);
						groups.put(group.getName(), group);
						CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
						if (index == Model.getIndexOfChild(Model.getRoot(), finalGroup))
							Model.nodeChanged(finalGroup);
						else {
							Model.nodeRemoved(finalGroup, index);
							Model.nodeInserted(finalGroup);
						}
						
						if ((group.Options & 1) != 0) {
							ModalProgressMonitor monitor = new ModalProgressMonitor();
							monitor.show(DipTool.this, "DipTool", new Runnable() {
								public void run() {
									scan(finalGroup, monitor);
								}
							});
						}
					}
				} else if (e.getActionCommand().equals("DeleteGame")) {
					// The group removes the game, identified by its name and judge.
					DipGame game = (DipGame) path.getPathComponent(DipTool.PATH_COMPONENT_GAME);
					if (JOptionPane.showConfirmDialog(this, "Delete the game '" + game.getName() + "'", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
						game.getGroup().removeGame(game.getName(), game.getJudge());
				} else if (e.getActionCommand().equals("RollBack")) {
					boolean yes;
					DipTurn turn = getCurrentTurn();
					if (turn.isMostRecent()) {
						yes = JOptionPane.showConfirmDialog(this, "Roll back the " + turn.getPhase() + " turn?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
					} else
						yes = JOptionPane.showConfirmDialog(this, "Roll back to " + turn.getPhase() + "?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
					
					if (yes) {
						// rollback keeps turns up to num. On the most recent turn that removes the
						// turn itself; on an earlier turn it keeps the selected turn and removes
						// all later ones. Example: with turns 1–5, turn 5 selected gives num 4,
						// and turn 3 selected gives num 3.
						int num;
						if (turn.isMostRecent())
							num = turn.getNumber() - 1;
						else
							num = turn.getNumber();
						
						DipGame game = turn.getGame();
						game.rollback(num, false);
						
						changed();
						
						// The selected turn may have been removed.
						if (JGameTree.getLastSelectedPathComponent() == null) {
							TreePath newPath;
							if (game.getMostRecentTurn() != null)
								newPath = Model.getPath(game.getMostRecentTurn());
							else
								newPath = Model.getPath(game);
							
							JGameTree.makeVisible(newPath);
							JGameTree.setSelectionPath(newPath);
						} else
							updateUI();
					}
				} else if (e.getActionCommand().startsWith("AddIn ")) {
					// The number after "AddIn " indexes AddIns, the list the menu items were made
					// from.
					int index = Integer.parseInt(e.getActionCommand().substring("AddIn ".length()));
					AddIn addIn = (AddIn) AddIns.get(index);
					
					// Each add-in gets the node its type names: the groups map for Root, or the
					// group, game or current turn from the selection. Errors it throws are shown
					// and do not stop the program.
					Object target;
					if (addIn.getType().equals("Root"))
						target = CurrentDTF.Groups;
					else if (addIn.getType().equals("GameGroup"))
						target = (DipGameGroup) path.getPathComponent(DipTool.PATH_COMPONENT_GROUP);
					else if (addIn.getType().equals("Game"))
						target = (DipGame) path.getPathComponent(DipTool.PATH_COMPONENT_GAME);
					else {
						assert addIn.getType().equals("Turn") : "Unknown add-in type";
						target = getCurrentTurn();
					}
					
					try {
						addIn.run(this, Preferences, target);
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(this, "AddIn error:\n" + StringHelper.getMessage(ex), "DipTool", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
	}
	
	/**
	 * Enabling checks that the current turn is the most recent and complete and, in an adjustment
	 * phase, that center data exists. It may ask first, makes sure the orders are not null, and
	 * sets EditedTurn. Disabling ends any order in progress and clears EditedTurn. Calling enable
	 * again on the turn already edited does nothing.
	 */
	private void setOrdersEditing(boolean enable, boolean ask) {
		if (enable) {
			DipTurn turn = getCurrentTurn();
			if (turn == null || !turn.isMostRecent()) {
				JOptionPane.showMessageDialog(this, "Please select a game or the current turn of a game if you want to edit orders.");
				return;
			}
			
			if (turn != EditedTurn) {
				// Editing needs the turn's full information, so the message names what is missing
				// instead of letting the user edit orders that cannot be checked.
				if (!turn.isComplete(true)) {
					JOptionPane.showMessageDialog(this, "The orders cannot be edited because the information about the " + turn.getMissingInformation(true) + " is missing.", "DipTool", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				// Builds are checked against home centers, which the game may define for a special
				// phase. Without that data, builds cannot be placed, so editing is refused.
				if (turn.getPhase().isAdjustment()) {
					EditedSpecialCenters = turn.getGame().getSpecialCenters(turn.getPhase());
					if (EditedSpecialCenters == null) {
						JOptionPane.showMessageDialog(this, "The orders cannot be edited because the information about the centers of " + turn.getGame().getMap().getHomeCentersPhase().toShortString() + " is missing.", "DipTool", JOptionPane.ERROR_MESSAGE);
						return;
					}
				} else
					EditedSpecialCenters = null;
				
				// Declining the question undoes the center lookup and leaves editing off.
				if (ask && JOptionPane.showConfirmDialog(this, "Do you want to enable order editing?", "DipTool", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
					EditedSpecialCenters = null;
				else {
					// Unknown orders become an empty set, so the edits have a set to add to.
					if (!turn.areOrdersKnown())
						turn.setOrders(Collections.EMPTY_SET);
					
					EditedTurn = turn;
					updateToolBar();
				}
			}
		} else if (EditedTurn != null) {
			endOrderEditing();
			EditedTurn = null;
			updateToolBar();
		}
	}
	
	/**
	 * Clears the order in progress while leaving the turn in edit mode. It repaints the old and
	 * preview orders and the old highlights, and resets the status bar. Both orders are copied to
	 * locals first, because the fields are cleared before the repaint.
	 */
	private void endOrderEditing() {
		if (EditedTurn != null) {
			Order oldOrder = EditedOldOrder;
			Order newOrder = EditedOrder;
			
			EditedSubProvinces.clear();
			EditedCountry = null;
			EditedOldOrder = null;
			EditedOrder = null;
			EditedOrderType = 12;
			EditedOrderText = null;
			// Passing null clears EditedHighlighted and repaints the provinces that were
			// highlighted.
			updateMapHighlighted(null);
			updateMap(oldOrder, newOrder);
			updateStatusBar(null);
		}
	}
	
	// Update the edited order while dragging and apply it on drop.
	private void dragAndDropEdit(DropTargetEvent event) {
		// Drag-exit events have no location, so the preview order is cleared.
		Point point;
		if (event instanceof DropTargetDragEvent)
			point = ((DropTargetDragEvent) event).getLocation();
		else if (event instanceof DropTargetDropEvent)
			point = ((DropTargetDropEvent) event).getLocation();
		else
			point = null;
		
		Order order;
		// The preview is built only while a unit drag is in progress, that is, when
		// EditedSubProvinces holds the dragged unit's location.
		if (EditedTurn != null && point != null && !EditedSubProvinces.isEmpty()) {
			SubProvince from = (SubProvince) EditedSubProvinces.get(0);
			SubProvince to = getSubProvince(point);
			if (to == null)
				order = null;
			else if (EditedTurn.getPhase().isMovement()) {
				// In movement phases the rules go from most to least specific: drop on the own
				// province means hold; drop on another unit means convoy, support move or support
				// hold; otherwise a move, a railway or gateway move, and finally a land-to-land
				// convoy move.
				Unit toUnit = EditedTurn.getUnit(to.getProvince());
				
				order = null;
				// Dropping on the own province means hold.
				if (from.getProvince() == to.getProvince())
					order = new Order(EditedCountry, Order.TYPE_HOLD, from);
				
				Order forcedHoldOrder;
				if (order == null && toUnit != null) {
					// Find the order of the target unit.
					Order toOrder = EditedTurn.getOrder(EditedCountry, to.getProvince());
					// Finds the target unit's order by trying the edited country's order, then the
					// unit owner's order, then the single non-waive order that starts at that
					// unit. It keeps the first whose first subprovince is the unit's location. Two
					// or more matches in the last search count as no order.
					if (toOrder == null || toOrder.getFirst() != toUnit.getSubProvince()) {
						toOrder = EditedTurn.getOrder(toUnit.getCountry(), to.getProvince());
						if (toOrder == null || toOrder.getFirst() != toUnit.getSubProvince()) {
							boolean ambigous = false;
							toOrder = null;
						
							for (Iterator i = EditedTurn.getOrders().iterator(); i.hasNext();) {
								Order candidate = (Order) i.next();
								if (candidate.getType() == Order.TYPE_WAIVE || candidate.getFirst() != toUnit.getSubProvince())
									continue;
							
								if (toOrder != null)
									ambigous = true;
								
								toOrder = candidate;
							}
						
							if (ambigous)
								toOrder = null;
						}
					}
					
					// Convoy.
					if (toOrder != null && toOrder.getType() == Order.TYPE_MOVECONVOY && from.canConvoy()) {
						// A fleet convoys only a convoy move whose route passes through it, or a
						// route with just two entries, which names no fleets. Example: a route
						// Lon, Nth, Nwy has Nth as its only inner step, so only a fleet in Nth
						// qualifies.
						List subs = toOrder.getSubProvinces();
						if (subs.size() > 2 && subs.subList(1, subs.size() - 1).contains(from) || subs.size() == 2) {
							try {
								order = new Order(EditedCountry, Order.TYPE_CONVOY, from, toOrder.getFirst(), toOrder.getLast());
							} catch (IllegalArgumentException ex) {
								// Not a valid order.
							}
						}
					}
					
					// Support move.
					if (order == null && toOrder != null && toOrder.isMove()) {
						try {
							// Order's constructor throws on illegal combinations, such as a unit
							// that cannot reach the destination. The exception only means this
							// kind of order does not apply here, and the next kind is tried.
							order = new Order(EditedCountry, Order.TYPE_SUPPORTMOVE, from, toUnit.getSubProvince(), toOrder.getLast());
						} catch (IllegalArgumentException ex) {
							// Not a valid order.
						}
					}
					
					// Support hold.
					if (order == null) {
						try {
							order = new Order(EditedCountry, Order.TYPE_SUPPORTHOLD, from, toUnit.getSubProvince());
						} catch (IllegalArgumentException ex) {
							// Not a valid order.
						}
					}
					
					// Convoy.
					if (order == null && toOrder != null && toOrder.getType() == Order.TYPE_MOVECONVOY && !from.canConvoy()) {
						List subs = toOrder.getSubProvinces();
						if (subs.size() > 2 && subs.subList(1, subs.size() - 1).contains(from) || subs.size() == 2) {
							try {
								order = new Order(EditedCountry, Order.TYPE_CONVOY, from, toOrder.getFirst(), toOrder.getLast());
							} catch (IllegalArgumentException ex) {
								// Not a valid order.
							}
						}
					}
					
					// The order on the target unit is kept in forcedHoldOrder. It is used only
					// when the pointer is over the unit's icon; otherwise a move into that
					// province is tried first, with the unit order as fallback.
					forcedHoldOrder = order;
					if (!EditedTurn.getGame().getMap().isOverUnit(JMapPanel.getRectangle(), point, toUnit.getSubProvince(), Preferences.unitIcons()))
						order = null;
				} else
					forcedHoldOrder = null;
				
				// Land or sea move.
				if (order == null) {
					// Picks the move among the unit's legal moves into the target province. An
					// exact subprovince wins; otherwise there must be exactly one. Example: an
					// army has one land move into a two-coast province, so a drop anywhere in it
					// works; a fleet reaching both coasts needs a drop on one coast.
					SubProvince move = null;
					boolean ambigous = false;
					for (Iterator i = from.getMoves().iterator(); i.hasNext();) {
						SubProvince candidate = (SubProvince) i.next();
						if (candidate.getProvince() != to.getProvince())
							continue;
					
						if (move != null)
							ambigous = true;
						
						move = candidate;
						if (move == to)
							break;
					}
					
					if (move != null && (!ambigous || move == to))
						order = new Order(EditedCountry, Order.TYPE_MOVE, from, move);
				
					// Railways and gateways.
					if (order == null) {
						// A railway can be used only by units of the railway's owner; any gateway
						// can be tried. The side is the target province's sea or land part,
						// following the moving unit. The first special province whose order can be
						// built is used.
						for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
							Province special = (Province) i.next();
							try {
								SubProvince side;
								if (from.isSea())
									side = to.getProvince().getSubProvince(Coast.SEA);
								else
									side = to.getProvince().getSubProvince(Coast.LAND);
								
								if (special.isRailway() && EditedTurn.getUnit(from.getProvince()).getCountry() == special.getRailwayOwner()) {
									order = new Order(EditedCountry, Order.TYPE_MOVERAILWAY, from, special.getSubProvince(Coast.LAND), side);
									break;
								} else if (special.isGateway()) {
									order = new Order(EditedCountry, Order.TYPE_MOVEGATEWAY, from, special.getSubProvince(Coast.LAND), side);
									break;
								}
							} catch (IllegalArgumentException ex) {
								// Not a valid order.
							}
						}
					}
					
					// Land to land convoy move.
					if (order == null && !from.isSea() && !to.getProvince().isSea()) {
						// Any land unit dropped on another land province with no direct move
						// becomes a convoy move there. Order's constructor decides whether it is
						// valid; it is not caught here.
						SubProvince destination = to.getProvince().getSubProvince(Coast.LAND);
						order = new Order(EditedCountry, Order.TYPE_MOVECONVOY, from, destination);
					}
				}
			
				// Fall back to the order found for the target unit.
				if (order == null)
					order = forcedHoldOrder;
			} else {
				// Retreat phase: a drop on the own province disbands the unit. Otherwise one of
				// the unit's listed retreats into the target province is picked, with the same
				// exact-or-single rule as moves.
				assert EditedTurn.getPhase().isRetreat() : "Retreat phase expected";
				
				if (from.getProvince() != to.getProvince()) {
					SubProvince retreat = null;
					boolean ambigous = false;
					for (Iterator i = EditedTurn.getDislodgedUnit(from.getProvince()).getRetreats().iterator(); i.hasNext();) {
						SubProvince candidate = (SubProvince) i.next();
						if (candidate.getProvince() != to.getProvince())
							continue;
					
						if (retreat != null)
							ambigous = true;
						
						retreat = candidate;
						if (retreat == to)
							break;
					}
					
					if (retreat != null && (!ambigous || retreat == to))
						order = new Order(EditedCountry, Order.TYPE_RETREAT, from, retreat);
					else
						order = null;
				} else
					order = new Order(EditedCountry, Order.TYPE_DISBAND, from);
			}
		} else
			order = null;
		
		// Only a change of the preview repaints, so the many dragOver events with the pointer in
		// the same spot cost nothing. Example: null to a move, or one move to another.
		if ((EditedOrder == null && order != null) || (EditedOrder != null && !EditedOrder.equals(order))) {
			Order oldOrder = EditedOrder;
			EditedOrder = order;
			
			updateStatusBar(null);
			updateMap(order, oldOrder);
		}
		
		// Drags are accepted only where a valid order results, so the cursor shows whether a drop
		// would work.
		if (event instanceof DropTargetDragEvent)
			if (EditedOrder != null)
				((DropTargetDragEvent) event).acceptDrag(DnDConstants.ACTION_COPY);
			else
				((DropTargetDragEvent) event).rejectDrag();
		
		// A drop commits the preview: the unit's old order is replaced and the text is refreshed.
		// The drag source's dragDropEnd, which fires after this, ends the edit.
		if (event instanceof DropTargetDropEvent) {
			if (EditedOrder != null) {
				if (EditedOldOrder != null)
					EditedTurn.removeOrder(EditedOldOrder);
				EditedTurn.addOrder(EditedOrder);
				changed();
				updateOrders();
			}
			
			((DropTargetDropEvent) event).dropComplete(EditedOrder != null);
		}
	}
	
	/**
	 * Adjustment-phase left click. On a unit whose country must remove units, it toggles a
	 * removal. On an empty home center of a country with builds, it cycles through the build
	 * choices. Other clicks do nothing.
	 */
	private void clickEdit(Point point) {
		SubProvince sub = getSubProvince(point);
		if (sub == null)
			return;
		
		Province province = sub.getProvince();
		Unit unit = EditedTurn.getUnit(province);
		if (unit != null && EditedTurn.getBuilds(unit.getCountry()) < 0) {
			Order oldOrder = EditedTurn.getOrder(unit.getCountry(), province);
			Order newOrder;
			if (oldOrder == null) {
				newOrder = new Order(unit.getCountry(), Order.TYPE_REMOVE, unit.getSubProvince());
				EditedTurn.addOrder(newOrder);
			} else {
				newOrder = null;
				EditedTurn.removeOrder(oldOrder);
			}
			
			changed();
			updateOrders();
			updateMap(oldOrder, newOrder);
		} else if (unit == null && province.isCenter()) {
			// Only an owned center with builds left, and counting as a home center under the
			// special centers, can take a build.
			Country country = EditedTurn.getCenter(province);
			if (country != null && EditedTurn.getBuilds(country) > 0 && EditedTurn.getGame().getMap().isHomeCenter(country, province, EditedSpecialCenters)) {
				Order oldOrder = EditedTurn.getOrder(country, province);
				
				// Clicking a province that has a sea part, but not on a coast, cycles army, then
				// fleet, then no build. First click: no order, so an army build at the land part.
				// Second click: sub becomes the sea part; the old build is at land, so a fleet
				// build replaces it. Third click: the old build is at the sea part, so it is
				// removed and nothing is added.
				if (!sub.isCoast() && province.hasSubProvince(Coast.SEA))
					if (oldOrder != null)
						sub = province.getSubProvince(Coast.SEA);
					else
						sub = province.getSubProvince(Coast.LAND);
				
				// The old order is always removed first, so a province never holds two builds.
				EditedTurn.removeOrder(oldOrder);
				
				Order newOrder;
				if (oldOrder != null && oldOrder.getType() == Order.TYPE_BUILD && oldOrder.getFirst() == sub)
					newOrder = null;
				else {
					newOrder = new Order(country, Order.TYPE_BUILD, sub);
					EditedTurn.addOrder(newOrder);
				}
				
				changed();
				updateOrders();
				updateMap(oldOrder, newOrder);
			}
		}
	}
	
	/**
	 * Order pop-up items go to orderMenuAction. Items for choices with no possible target are
	 * shown disabled rather than left out.
	 */
	private JMenuItem createOrderMenuItem(String name, char mnemonic, String command, boolean enabled) {
		JMenuItem item = new JMenuItem();
		item.setText(name);
		if (mnemonic != '\0')
			item.setMnemonic(mnemonic);
		
		item.setActionCommand(command);
		item.addActionListener(OrderMenuActionForwarder);
		item.setEnabled(enabled);
		return item;
	}
	
	/**
	 * Returns the next clickable steps for a convoy route. From a land unit these are fleets in
	 * the seas next to its province that can convoy. From a sea step they are further convoying
	 * fleets, plus the land parts of bordering land provinces that hold no convoying unit, where
	 * the route can end.
	 */
	private Collection getPossibleConvoys(SubProvince from) {
		Collection possible = new HashSet();
		// A land start looks at every sea part of its province, so a coastal army's route starts
		// from any adjacent sea.
		Iterator i = from.isSea() ? Collections.singletonList(from).iterator() : from.getProvince().getSubProvinces().iterator();
		while (i.hasNext()) {
			SubProvince sub = (SubProvince) i.next();
			if (!sub.isSea())
				continue;
			
			for (Iterator i2 = sub.getMoves().iterator(); i2.hasNext();) {
				SubProvince move = (SubProvince) i2.next();
				Unit unit = EditedTurn.getUnit(move.getProvince());
				// Fleet or possible convoy move.
				if (unit != null && unit.getSubProvince() == move && move.canConvoy())
					possible.add(move);
				else if (from.isSea() && !move.getProvince().isSea() && (unit == null || !unit.getSubProvince().canConvoy()))
					// Possible convoy move.
					possible.add(move.getProvince().getSubProvince(Coast.LAND));
			}
		}
		
		return possible;
	}
	
	/**
	 * Units the unit could support in place: any unit standing in a province it can move to.
	 */
	private Collection getPossibleSupports(SubProvince from) {
		Collection possible = new HashSet();
			
		for (Iterator i = from.getMoves().iterator(); i.hasNext();) {
			SubProvince move = (SubProvince) i.next();
			Unit unit = EditedTurn.getUnit(move.getProvince());
			if (unit != null)
				possible.add(unit.getSubProvince());
		}
		
		return possible;
	}
	
	/**
	 * Every unit on the board can be picked as the supported unit; whether the support can reach
	 * it is checked when its destination is chosen.
	 */
	private Collection getPossibleSupportedUnits(SubProvince from) {
		Collection possible = new HashSet();
		for (Iterator i = EditedTurn.getUnits().values().iterator(); i.hasNext();) {
			Unit unit = (Unit) i.next();
			possible.add(unit.getSubProvince());
		}
		
		return possible;
	}
	
	/**
	 * With units true, returns the locations of all armies, the convoy candidates. With units
	 * false, returns the land part of every ordinary land province, used as convoy destinations;
	 * railways and gateways are left out.
	 */
	private Collection getPossibleLandProvinces(boolean units) {
		Collection possible = new HashSet();
		
		if (units)
			for (Iterator i = EditedTurn.getUnits().values().iterator(); i.hasNext();) {
				Unit unit = (Unit) i.next();
				if (!unit.isFleet())
					possible.add(unit.getSubProvince());
			}
		else
			for (Iterator i = EditedTurn.getGame().getMap().getProvinces().iterator(); i.hasNext();) {
				Province province = (Province) i.next();
				if (!province.isSea() && !province.isRailway() && !province.isGateway())
					possible.add(province.getSubProvince(Coast.LAND));
			}
		
		return possible;
	}
	
	/**
	 * Builds the right-click menu for the unit or center under the point, according to the phase,
	 * and prepares EditedSubProvinces and EditedCountry for orderMenuAction. Nothing is shown when
	 * the menu stays empty.
	 */
	private void showOrderPopupMenu(Point point) {
		// An order already in progress is dropped before the new menu is built, since it reuses
		// the same Edited fields.
		endOrderEditing();
		
		SubProvince sub = getSubProvince(point);
		if (sub == null)
			return;
		
		JPopupMenu menu = new JPopupMenu();
		
		EditedSubProvinces.clear();
		if (EditedTurn.getPhase().isMovement()) {
			Unit unit = EditedTurn.getUnit(sub.getProvince());
			if (unit != null) {
				SubProvince from = unit.getSubProvince();
				
				// Unlike dragging, the menu applies proxy editing even though only movement orders
				// are offered here.
				if (EditedTurn.getGame().EditProxyOrders)
					EditedCountry = (Country) EditedTurn.getGame().getIdentity();
				else
					EditedCountry = unit.getCountry();
				EditedSubProvinces.add(from);
				
				menu.add(createOrderMenuItem("Hold", 'h', "Hold", true));
				
				// A unit with no ordinary moves can still move through a gateway, as long as its
				// province is not that gateway's gatekeeper.
				boolean canMove = from.getMoves().size() > 0;
				for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
					Province special = (Province) i.next();
					if (special.isGateway() && from.getProvince() != special.getGatekeeper())
						canMove = true;
				}
				
				menu.add(createOrderMenuItem("Move to...", 'm', "Move", canMove));
				// Railway and convoy moves are offered only to units on land. A railway entry is
				// shown for each railway, but enabled only for the railway's owner.
				if (!from.isSea()) {
					// Railways.
					for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
						Province special = (Province) i.next();
						if (special.isRailway())
							menu.add(createOrderMenuItem("Move to... (via " + special + ")", '\0', "MoveRailway " + special, unit.getCountry() == special.getRailwayOwner()));
					}
					
					// Convoy.
					menu.add(createOrderMenuItem("Move to... (via Convoy)", 'v', "MoveConvoy", true));
					menu.add(createOrderMenuItem("Move to... (via Convoy with Route)", 'w', "MoveConvoyRoute", !getPossibleConvoys(from).isEmpty()));
				}
				
				menu.add(createOrderMenuItem("Support... (Hold)", 's', "SupportHold", !getPossibleSupports(from).isEmpty()));
				menu.add(createOrderMenuItem("Support... (Move)", 'u', "SupportMove", from.getMoves().size() > 0 && !getPossibleSupportedUnits(from).isEmpty()));
				if (from.isSea())
					menu.add(createOrderMenuItem("Convoy...", 'c', "Convoy", !getPossibleLandProvinces(true).isEmpty()));
				
				// Gateway.
				for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
					// A unit in a gateway's gatekeeper province gets a ready-made gateway order
					// for each side where a unit stands, taking it to the matching part of the
					// other side. The command ends with the side number 0 or 1.
					Province gateway = (Province) i.next();
					if (gateway.isGateway() && gateway.getGatekeeper() == from.getProvince())
						for (int j = 0; j < 2; j++) {
							Unit sideUnit = EditedTurn.getUnit(gateway.getGatewaySide(j));
							if (sideUnit == null)
								continue;
					
							Order order = new Order(EditedCountry, Order.TYPE_GATEWAY, gateway.getSubProvince(Coast.LAND), sideUnit.getSubProvince(), gateway.getGatewaySide(1 - j).getSubProvince(sideUnit.getSubProvince().getCoast()));
							menu.add(createOrderMenuItem(order.toString(Order.TOSTRING_OWNER, EditedTurn.getUnits()), '\0', "Gateway " + gateway + j, true));
						}
				}
				
				menu.addSeparator();
				
				// Proxy lists every country on the map, including the unit's own.
				JMenu proxyMenu = new JMenu();
				proxyMenu.setText("Proxy to");
				proxyMenu.setMnemonic('p');
				for (Iterator i = EditedTurn.getGame().getMap().getCountries().iterator(); i.hasNext();) {
					Country country = (Country) i.next();
					proxyMenu.add(createOrderMenuItem(country.getName(), '\0', "Proxy " + country, true));
				}
				
				menu.add(proxyMenu);
				
				JMenu coastHintMenu = new JMenu();
				coastHintMenu.setText("Set Coast Hint");
				coastHintMenu.setMnemonic('e');
				
				// A coast hint applies only to a support whose target has no coast yet. Each coast
				// is offered, and a coast is disabled when the Order constructor rejects it for
				// that support.
				Order order = EditedTurn.getOrder(EditedCountry, from.getProvince());
				if (order == null || !order.isSupport() || order.getLast().isCoast())
					coastHintMenu.setEnabled(false);
				else {
					coastHintMenu.add(createOrderMenuItem("No Hint", '\0', "SetCoastHint 0", true));
					
					coastHintMenu.addSeparator();
					for (int i = Coast.COAST_MIN; i <= Coast.COAST_MAX; i++) {
						Order newOrder;
						try {
							if (order.getType() == Order.TYPE_SUPPORTHOLD)
								newOrder = new Order(order.getCountry(), order.getType(), order.getFirst(), order.getSecond(), i);
							else
								newOrder = new Order(order.getCountry(), order.getType(), order.getFirst(), order.getSecond(), order.getLast(), i);
						} catch (IllegalArgumentException ex) {
							newOrder = null;
						}
						
						// The coast name is shown without its " (" prefix and ")" suffix and in
						// title case.
						String coast = StringHelper.toTitleCase(Coast.getCoastName(i).substring(" (".length(), Coast.getCoastName(i).length() - ")".length()));
						coastHintMenu.add(createOrderMenuItem(coast, '\0', "SetCoastHint " + i, newOrder != null));
					}
				}
				
				menu.add(coastHintMenu);
				menu.add(createOrderMenuItem("No Order", 'n', "NoOrder", true));
			}
		} else if (EditedTurn.getPhase().isRetreat()) {
			Unit unit = EditedTurn.getDislodgedUnit(sub.getProvince());
			if (unit != null) {
				SubProvince from = unit.getSubProvince();
				
				EditedCountry = unit.getCountry();
				EditedSubProvinces.add(from);
				
				menu.add(createOrderMenuItem("Retreat to...", 'r', "Retreat", true));
				menu.add(createOrderMenuItem("Disband " + unit.toString(Unit.TOSTRING_LIST), 'd', "Disband", true));
				menu.addSeparator();
				menu.add(createOrderMenuItem("No Order", 'n', "NoOrder", true));
			}
		} else if (EditedTurn.getPhase().isAdjustment()) {
			// In adjustment phases the clicked subprovince itself is the edit location, since
			// there may be no unit.
			EditedSubProvinces.add(sub);
			Unit unit = EditedTurn.getUnit(sub.getProvince());
			// A unit of a country that must remove units offers removal or cancelling it.
			// Otherwise an owned center of a country with builds offers build choices, when it is
			// an empty home center, and waives.
			if (unit != null && EditedTurn.getBuilds(unit.getCountry()) < 0) {
				EditedCountry = unit.getCountry();
				menu.add(createOrderMenuItem("Remove " + unit.toString(Unit.TOSTRING_LIST), 'r', "Remove", true));
				menu.add(createOrderMenuItem("Don't Remove " + unit.toString(Unit.TOSTRING_LIST), 'd', "NoRemove", true));
			} else if (sub.getProvince().isCenter()) {
				Country country = EditedTurn.getCenter(sub.getProvince());
				if (country != null && EditedTurn.getBuilds(country) > 0) {
					EditedCountry = country;
					if (unit == null && EditedTurn.getGame().getMap().isHomeCenter(country, sub.getProvince(), EditedSpecialCenters)) {
						for (Iterator i = sub.getProvince().getSubProvinces().iterator(); i.hasNext();) {
							SubProvince build = (SubProvince) i.next();
							String type;
							if (build.isSea())
								type = "Build Fleet in ";
							else
								type = "Build Army in ";
							
							menu.add(createOrderMenuItem(type + build, '\0', "Build " + build.getCoast(), true));
						}
						
						menu.add(createOrderMenuItem("No Build in " + sub.getProvince(), '\0', "NoBuild", true));
						menu.addSeparator();
					}
					
					// Waive choices run from 0 up to the number of builds, so a country with 2
					// builds sees "Waive 0 Builds", "Waive 1 Build" and "Waive 2 Builds".
					int builds = EditedTurn.getBuilds(country);
					for (int i = 0; i <= builds; i++)
						if (i == 1)
							menu.add(createOrderMenuItem("Waive 1 Build", '\0', "Waive " + 1, true));
						else
							menu.add(createOrderMenuItem("Waive " + i + " Builds", '\0', "Waive " + i, true));
				}
			}
		}
		
		// The menu appears at the click point inside the map panel.
		if (menu.getComponentCount() != 0)
			menu.show(JMapPanel, (int) point.getX(), (int) point.getY());
	}
	
	/**
	 * Text for the start of an order. A foreign unit is prefixed with the ordering country and the
	 * unit's owner, which marks it as a proxy order.
	 */
	private String getOrderStart(Unit unit) {
		if (unit.getCountry() == EditedCountry)
			return unit.toString(Unit.TOSTRING_LIST | Unit.TOSTRING_COUNTRY);
		else
			return EditedCountry.getName() + ": " + unit.getCountry().getOwnerName() + " " + unit.toString(Unit.TOSTRING_LIST);
	}
	
	/**
	 * Handles an order pop-up choice. Simple choices produce a new order, an order to remove, or
	 * both, and apply them at once. Choices that need targets set the order type, the status text
	 * and the highlights, and wait for completeOrder. It relies on showOrderPopupMenu having
	 * filled EditedSubProvinces.
	 */
	private void orderMenuAction(ActionEvent e) {
		Order oldOrder = null;
		Order newOrder = null;
		Collection highlighted = null;
		SubProvince from = (SubProvince) EditedSubProvinces.get(0);
		Unit unit;
		// In retreat phases the acting unit is the dislodged one.
		if (!EditedTurn.getPhase().isRetreat())
			unit = EditedTurn.getUnit(from.getProvince());
		else
			unit = EditedTurn.getDislodgedUnit(from.getProvince());
		if (e.getActionCommand().equals("Hold"))
			newOrder = new Order(EditedCountry, Order.TYPE_HOLD, from);
		else if (e.getActionCommand().equals("Move")) {
			// Move highlights the unit's legal moves and the far side of each gateway the unit may
			// use.
			EditedOrderType = Order.TYPE_MOVE;
			EditedOrderText = getOrderStart(unit) + " -> ";
			highlighted = new HashSet();
			highlighted.addAll(from.getMoves());
			
			for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
				Province special = (Province) i.next();
				if (special.isGateway() && from.getProvince() != special.getGatekeeper())
					highlighted.add(special.getGatewaySide(from.getProvince()).getSubProvince(from.getCoast()));
			}
		} else if (e.getActionCommand().startsWith("MoveRailway ")) {
			// The railway comes from the command text and is stored as the second subprovince,
			// because the order needs unit, railway and destination. The unit's own location is
			// not offered as a stop.
			Province railway = EditedTurn.getGame().getMap().getProvince(e.getActionCommand().substring("MoveRailway ".length()));
			EditedSubProvinces.add(railway.getSubProvince(Coast.LAND));
			EditedOrderType = Order.TYPE_MOVERAILWAY;
			EditedOrderText = getOrderStart(unit) + " -> " + railway + " -> ";
			highlighted = new HashSet(railway.getRailway());
			highlighted.remove(from);
		} else if (e.getActionCommand().equals("MoveConvoy")) {
			EditedOrderType = Order.TYPE_MOVECONVOY;
			EditedOrderText = getOrderStart(unit) + " -> ";
			highlighted = new HashSet();
			
			// Any land part on the map is offered as a convoy destination; the Order constructor
			// checks the rest.
			for (Iterator i = EditedTurn.getGame().getMap().getProvinces().iterator(); i.hasNext();) {
				Province land = (Province) i.next();
				if (!land.isSea())
					highlighted.add(land.getSubProvince(Coast.LAND));
			}
		} else if (e.getActionCommand().equals("MoveConvoyRoute")) {
			// A route convoy starts from the fleets next to the army and is extended one sea at a
			// time in completeOrder.
			EditedOrderType = 14;
			EditedOrderText = getOrderStart(unit) + " -> ";
			highlighted = getPossibleConvoys(from);
		} else if (e.getActionCommand().equals("SupportHold")) {
			EditedOrderType = Order.TYPE_SUPPORTHOLD;
			EditedOrderText = getOrderStart(unit) + " SUPPORT ";
			highlighted = getPossibleSupports(from);
		} else if (e.getActionCommand().equals("SupportMove")) {
			EditedOrderType = Order.TYPE_SUPPORTMOVE;
			EditedOrderText = getOrderStart(unit) + " SUPPORT ";
			highlighted = getPossibleSupportedUnits(from);
		} else if (e.getActionCommand().equals("Convoy")) {
			EditedOrderType = Order.TYPE_CONVOY;
			EditedOrderText = getOrderStart(unit) + " CONVOY ";
			highlighted = getPossibleLandProvinces(true);
		} else if (e.getActionCommand().startsWith("Gateway ")) {
			// The command is "Gateway " followed by the province name and a one-digit side, so the
			// name is everything between the prefix and the last character.
			Province gateway = EditedTurn.getGame().getMap().getProvince(e.getActionCommand().substring("Gateway ".length(), e.getActionCommand().length() - 1));
			int side;
			// The last character of the command is the side.
			if (e.getActionCommand().endsWith("0"))
				side = 0;
			else
				side = 1;
			
			Unit sideUnit = EditedTurn.getUnit(gateway.getGatewaySide(side));
			newOrder = new Order(EditedCountry, Order.TYPE_GATEWAY, gateway.getSubProvince(Coast.LAND), sideUnit.getSubProvince(), gateway.getGatewaySide(1 - side).getSubProvince(sideUnit.getSubProvince().getCoast()));
		} else if (e.getActionCommand().startsWith("Proxy ")) {
			Country country = EditedTurn.getGame().getMap().getCountry(e.getActionCommand().substring("Proxy ".length()));
			newOrder = new Order(EditedCountry, Order.TYPE_PROXY, from, country);
		} else if (e.getActionCommand().startsWith("SetCoastHint ")) {
			// Replaces the support with a copy that has the chosen coast; coast 0 is the "No Hint"
			// item.
			int coast = Integer.parseInt(e.getActionCommand().substring("SetCoastHint ".length()));
			oldOrder = EditedTurn.getOrder(EditedCountry, from.getProvince());
			if (oldOrder.getType() == Order.TYPE_SUPPORTHOLD)
				newOrder = new Order(oldOrder.getCountry(), oldOrder.getType(), oldOrder.getFirst(), oldOrder.getSecond(), coast);
			else
				newOrder = new Order(oldOrder.getCountry(), oldOrder.getType(), oldOrder.getFirst(), oldOrder.getSecond(), oldOrder.getLast(), coast);
		} else if (e.getActionCommand().equals("NoOrder")) {
			// Clears the unit's order and any order on a gateway it guards. When the unit has its
			// own order, the gateway order is removed right away; when it has none, the gateway
			// order becomes the one removed below.
			oldOrder = EditedTurn.getOrder(EditedCountry, from.getProvince());
			Order gatewayOrder = null;
			for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
				Province special = (Province) i.next();
				if (special.isGateway() && from.getProvince() == special.getGatekeeper())
					gatewayOrder = EditedTurn.getOrder(EditedCountry, special);
			}
			
			if (oldOrder == null)
				oldOrder = gatewayOrder;
			else {
				EditedTurn.removeOrder(gatewayOrder);
				updateMap(gatewayOrder, null);
			}
		} else if (e.getActionCommand().equals("Retreat")) {
			EditedOrderType = Order.TYPE_RETREAT;
			EditedOrderText = getOrderStart(unit) + " -> ";
			highlighted = unit.getRetreats();
		} else if (e.getActionCommand().equals("Disband"))
			newOrder = new Order(EditedCountry, Order.TYPE_DISBAND, EditedTurn.getDislodgedUnit(from.getProvince()).getSubProvince());
		else if (e.getActionCommand().equals("Remove"))
			newOrder = new Order(EditedCountry, Order.TYPE_REMOVE, unit.getSubProvince());
		else if (e.getActionCommand().equals("NoRemove"))
			oldOrder = EditedTurn.getOrder(EditedCountry, from.getProvince());
		else if (e.getActionCommand().startsWith("Build ")) {
			int coast = Integer.parseInt(e.getActionCommand().substring("Build ".length()));
			newOrder = new Order(EditedCountry, Order.TYPE_BUILD, from.getProvince().getSubProvince(coast));
		} else if (e.getActionCommand().equals("NoBuild"))
			oldOrder = EditedTurn.getOrder(EditedCountry, from.getProvince());
		else if (e.getActionCommand().startsWith("Waive ")) {
			// Brings the number of waive orders to the chosen amount. Example: 3 waives and 1
			// chosen removes 2; 0 waives and 2 chosen adds 2. Only the last order removed or added
			// is passed on to the repaint below.
			int wanted = Integer.parseInt(e.getActionCommand().substring("Waive ".length()));
			
			Collection waiveOrders = EditedTurn.getWaiveOrders(EditedCountry);
			int waiveCount = waiveOrders.size();
			for (Iterator i = waiveOrders.iterator(); i.hasNext() && waiveCount > wanted; waiveCount--) {
				oldOrder = (Order) i.next();
				EditedTurn.removeOrder(oldOrder);
			}
			
			for (; waiveCount < wanted; waiveCount++) {
				newOrder = new Order(EditedCountry, Order.TYPE_WAIVE);
				EditedTurn.addOrder(newOrder);
			}
		}
		
		// Nothing was produced directly, so this was a multi-click choice. An empty target set
		// ends the edit with a message. Otherwise the unit's current order is hidden and the
		// targets are shown.
		if (oldOrder == null && newOrder == null) {
			if (highlighted != null) {
				if (highlighted.isEmpty()) {
					endOrderEditing();
					JOptionPane.showMessageDialog(this, "There is no possible completion for this order.", "DipTool", JOptionPane.ERROR_MESSAGE);
				} else {
					EditedOldOrder = EditedTurn.getOrder(EditedCountry, from.getProvince());
					updateMapHighlighted(highlighted);
					updateMap(EditedOldOrder, null);
					updateStatusBar(null);
				}
			}
		} else {
			// A new order replaces the unit's existing order for the same country and province.
			// Waives stand alone and are not tied to a unit, so they replace nothing.
			if (oldOrder == null && newOrder != null && newOrder.getType() != Order.TYPE_WAIVE)
				// Replace the existing order of the unit.
				oldOrder = EditedTurn.getOrder(newOrder.getCountry(),  newOrder.getFirst().getProvince());
			
			if (oldOrder != null)
				EditedTurn.removeOrder(oldOrder);
			if (newOrder != null)
				EditedTurn.addOrder(newOrder);
			changed();
			
			updateOrders();
			updateMap(oldOrder, newOrder);
		}
	}
	
	/**
	 * Handles a left click while targets are highlighted. It either completes the order, replacing
	 * the unit's old one and ending the edit, or records the pick and highlights the next set of
	 * targets. A click that matches no target, or more than one, is ignored.
	 */
	private void completeOrder(Point point) {
		Order newOrder = null;
		Collection newHighlighted = null;
		
		SubProvince to = getSubProvince(point);
		if (to == null)
			return;
		
		// Same matching as the status-bar preview, so a click picks exactly what the status bar
		// showed.
		SubProvince match = null;
		boolean ambigous = false;
		for (Iterator i = EditedHighlighted.iterator(); i.hasNext();) {
			SubProvince candidate = (SubProvince) i.next();
			if (candidate.getProvince() != to.getProvince())
				continue;
			
			if (match != null)
				ambigous = true;
			
			match = candidate;
			if (match == to) {
				ambigous = false;
				break;
			} else if (match.isCoast() || to.isCoast())
				continue;
			else {
				ambigous = false;
				break;
			}
		}
		
		if (match != null && !ambigous) {
			to = match;
			switch (EditedOrderType) {
			case Order.TYPE_MOVE: {
				SubProvince from = (SubProvince) EditedSubProvinces.get(0);
				// A direct move is tried first. If the target can only be reached through a
				// gateway, a gateway move is built instead; if neither applies, no order results
				// and the highlights stay.
				if (from.canMoveTo(to)) {
					newOrder = new Order(EditedCountry, EditedOrderType, from, to);
					break;
				}
				
				// Move through a gateway.
				for (Iterator i = from.getProvince().getSpecialProvinces().iterator(); i.hasNext();) {
					Province special = (Province) i.next();
					if (special.isGateway() && from.getProvince() != special.getGatekeeper() && special.getGatewaySide(from.getProvince()) == to.getProvince())
						newOrder = new Order(EditedCountry, Order.TYPE_MOVEGATEWAY, from, special.getSubProvince(Coast.LAND), to);
				}
				break;
			}
			// These orders are complete with one target.
			case Order.TYPE_MOVECONVOY:
			case Order.TYPE_SUPPORTHOLD:
			case Order.TYPE_RETREAT:
				newOrder = new Order(EditedCountry, EditedOrderType, (SubProvince) EditedSubProvinces.get(0), to);
				break;
			case Order.TYPE_SUPPORTMOVE:
			case Order.TYPE_CONVOY:
				// Support move and convoy take two picks: first the unit, then its destination.
				// The first pick is added to EditedSubProvinces, the status text grows, and new
				// targets are offered; the second pick builds the order from unit, picked unit and
				// destination.
				if (EditedSubProvinces.size() == 1) {
					SubProvince from = (SubProvince) EditedSubProvinces.get(0);
					EditedSubProvinces.add(to);
					
					// The owner is shown only for a unit of another country, as in the status-bar
					// preview.
					Unit toUnit = EditedTurn.getUnit(to.getProvince());
					if (toUnit.getCountry() != EditedTurn.getUnit(from.getProvince()).getCountry())
						EditedOrderText += toUnit.getCountry().getOwnerName() + " ";
					
					EditedOrderText += toUnit.toString(Unit.TOSTRING_LIST) + " -> ";
					if (EditedOrderType == Order.TYPE_SUPPORTMOVE) {
						// Destinations are every part of each province the supporter can reach,
						// filtered by the supported unit's kind: an army leaves out the sea parts
						// of land provinces, and a fleet leaves out the land part of provinces
						// that have a sea part.
						newHighlighted = new HashSet();
						for (Iterator i = from.getMoves().iterator(); i.hasNext();)
							for (Iterator i2 = ((SubProvince) i.next()).getProvince().getSubProvinces().iterator(); i2.hasNext();) {
								SubProvince move = (SubProvince) i2.next();
								if ((to.isSea() || move.getProvince().isSea() || !move.isSea()) && (!to.isSea() || move.isSea() || !move.getProvince().hasSubProvince(Coast.SEA)))
									newHighlighted.add(move);
							}
					} else
						newHighlighted = getPossibleLandProvinces(false);
				} else
					newOrder = new Order(EditedCountry, EditedOrderType, (SubProvince) EditedSubProvinces.get(0), (SubProvince) EditedSubProvinces.get(1), to);
				break;
			case Order.TYPE_MOVERAILWAY:
				// The railway was stored as the second entry when the command was chosen, so one
				// click on the destination completes the order.
				newOrder = new Order(EditedCountry, EditedOrderType, (SubProvince) EditedSubProvinces.get(0), (SubProvince) EditedSubProvinces.get(1), to);
				break;
			case 14:
				// Convoy route.
				if (!to.isSea()) {
					// A land pick ends the route, and the convoy move is built from the whole list
					// of steps.
					EditedSubProvinces.add(to);
					newOrder = new Order(EditedCountry, Order.TYPE_MOVECONVOY, EditedSubProvinces);
				} else if (to == EditedSubProvinces.get(EditedSubProvinces.size() - 1)) {
					// Clicking the last sea step again ends the route in that province's land
					// part, replacing the sea step.
					EditedSubProvinces.set(EditedSubProvinces.size() - 1, to.getProvince().getSubProvince(Coast.LAND));
					newOrder = new Order(EditedCountry, Order.TYPE_MOVECONVOY, EditedSubProvinces);
				} else {
					// Any other sea extends the route and offers the steps that follow from there.
					EditedSubProvinces.add(to);
					EditedOrderText += to + " -> ";
					newHighlighted = getPossibleConvoys(to);
					// A coastal-convoy province is offered again, so a second click on it can end
					// the route there.
					if (to.getProvince().getSpecial() == Province.SPECIAL_COASTALCONVOY)
						newHighlighted.add(to);
				}
				break;
			default:
				assert false : "Unexpected order type";
			}
			
			// Completing an order commits it, repaints the old and new orders, and ends the edit.
			// The edit ends last, since endOrderEditing also clears the highlights.
			if (newOrder != null) {
				Order oldOrder;
				if (newOrder.getType() != Order.TYPE_WAIVE) {
					oldOrder = EditedTurn.getOrder(newOrder.getCountry(), newOrder.getFirst().getProvince());
					if (oldOrder != null)
						EditedTurn.removeOrder(oldOrder);
				} else
					oldOrder = null;
				
				EditedTurn.addOrder(newOrder);
				changed();
				
				updateOrders();
				updateMap(oldOrder, newOrder);
				endOrderEditing();
			} else if (newHighlighted != null) {
				// A step that leaves nothing to pick next ends the edit with a message instead of
				// waiting for a click that cannot complete the order.
				if (newHighlighted.isEmpty()) {
					endOrderEditing();
					JOptionPane.showMessageDialog(this, "There is no possible completion for this order.", "DipTool", JOptionPane.ERROR_MESSAGE);
				} else {
					updateMapHighlighted(newHighlighted);
					updateStatusBar(null);
				}
			}
		}
	}
}
