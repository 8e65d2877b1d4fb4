/*
 * Collects a game's settings in a modal form and writes them to a new or an existing game only
 * after OK passes its checks. The constructor fills the judge and account lists, then either
 * offers every map (new game) or loads the game's own fields (existing game), attaches the
 * listeners and shows itself. show() hands back Game only if OK was set. The Map field is shared:
 * updateRoles builds the role list from it, and the OK branch refuses to continue while it is
 * null. Every event goes through action(), which dispatches on the action command.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Judge;
import de.albetia.diplomacy.map.Country;
import de.albetia.diplomacy.map.MapData;
import de.albetia.diplomacy.map.Person;
import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Modal editor for a new or an existing DipGame: name, judge, map (new games only), role,
 * password, e-mail account and order editing options.
 */
class DipGameDialog
	extends JDialog
{
	/**
	 * Placeholder put first in the role and account lists. OK compares by identity (role == NONE),
	 * so it turns into null only when this very constant is selected.
	 */
	private static final String NONE = "(none)";
	
	private DipGameGroup Group;
	/**
	 * null while a new game is entered.
	 */
	private DipGame Game;
	/**
	 * Map behind the role list. For a new game updateRoles re-creates it from the selected name,
	 * and it stays null if the read fails, which blocks OK.
	 */
	private MapData Map;
	/**
	 * Set only by a successful OK. After Cancel, show() returns null.
	 */
	private boolean OK;
	
	private GridBagLayout GridBagLayout0 = new GridBagLayout();
	private JPanel JPanel1 = new JPanel();
	private GridBagLayout GridBagLayout1 = new GridBagLayout();
	private JPanel JPanel2 = new JPanel();
	private BorderLayout BorderLayout2 = new BorderLayout();
	private JLabel JNameLabel = new JLabel();
	private JTextField JNameTextField = new JTextField();
	private JLabel JJudgeLabel = new JLabel();
	private JComboBox JJudgeComboBox = new JComboBox();
	private JLabel JMapLabel = new JLabel();
	private JComboBox JMapComboBox = new JComboBox();
	private JLabel JRoleLabel = new JLabel();
	private JComboBox JRoleComboBox = new JComboBox();
	private JLabel JPasswordLabel = new JLabel();
	private JPasswordField JPasswordField = new JPasswordField();
	private JLabel JAccountLabel = new JLabel();
	private JComboBox JAccountComboBox = new JComboBox();
	private JLabel JOptionsLabel = new JLabel();
	private JCheckBox JAutoOrderEditingCheckBox = new JCheckBox();
	private JCheckBox JEditProxyOrdersCheckBox = new JCheckBox();
	private JButton JOKButton = new JButton();
	private JButton JCancelButton = new JButton();
	
	/**
	 * A single listener for the buttons and combo boxes. action() tells them apart by action
	 * command.
	 */
	private ActionListener ActionForwarder = new ActionListener()
	{
		public void actionPerformed( ActionEvent event)
		{
			action( event);
		}
	};
	
	/**
	 * The dialog is modal, so the constructor returns only after the user closes it.
	 */
	private DipGameDialog( JFrame parent, DipGameGroup group, DipGame game)
	{
		super( parent, game == null ? "New Game" : "Game Properties", true /* modal */);
		Group = group;
		Game = game;
		
		init();
		
		for ( Iterator i = DipTool.Preferences.getJudges().iterator(); i.hasNext();)
			JJudgeComboBox.addItem( ((Judge) i.next()).getName());
		JAccountComboBox.addItem( NONE);
		for ( Iterator i = DipTool.CurrentDTF.Accounts.values().iterator(); i.hasNext();)
			JAccountComboBox.addItem( i.next());
		
		if ( Game == null)
		{
			for ( Iterator i = DipTool.Maps.iterator(); i.hasNext();)
				JMapComboBox.addItem( i.next());
			// With no "Standard" entry the combo box keeps its first map selected.
			if ( DipTool.Maps.contains( "Standard"))
				JMapComboBox.setSelectedItem( "Standard");
			// Selecting the map fills the roles.
			JMapComboBox.addActionListener( ActionForwarder);
			// The map listener was attached after the preset selection, so the roles for that
			// selection are filled here directly.
			updateRoles();
		}
		else
		{
			JNameTextField.setText( Game.getName());
			// A judge no longer in the preferences is still offered.
			JJudgeComboBox.setSelectedItem( Game.getJudge());
			if ( !Game.getJudge().equals( JJudgeComboBox.getSelectedItem()))
			{
				JJudgeComboBox.addItem( Game.getJudge());
				JJudgeComboBox.setSelectedItem( Game.getJudge());
			}
			Map = Game.getMap();
			// Only the game's own map is offered and the box is disabled, so an existing game
			// cannot change its map. updateRoles then reuses this Map instead of creating a new
			// one.
			JMapComboBox.addItem( Map.getName());
			JMapComboBox.setEnabled( false);
			updateRoles();
			// With no identity the role list stays on its first entry, NONE.
			if ( Game.getIdentity() != null)
				JRoleComboBox.setSelectedItem( Game.getIdentity());
			JPasswordField.setText( DipTool.decodePassword( Game.PasswordData));
			if ( Game.getEmailAccount() != null)
				JAccountComboBox.setSelectedItem( Game.getEmailAccount());
			JAutoOrderEditingCheckBox.setSelected( Game.AutoOrderEditing);
			JEditProxyOrdersCheckBox.setSelected( Game.EditProxyOrders);
		}
		// Attached only after the role was preset, so loading does not trigger updateProxy through
		// action(). Instead it is called once below.
		JRoleComboBox.addActionListener( ActionForwarder);
		// Runs after the check boxes were loaded, so a stored proxy flag is cleared when the
		// loaded role is not a power.
		updateProxy();
		
		pack();
		setLocationRelativeTo( parent);
		setVisible( true);
	}
	
	/**
	 * Creates a game in <code>group</code> (<code>game</code> null) or edits <code>game</code>.
	 * @return the new or edited game, or null when cancelled
	 */
	public static DipGame show( JFrame parent, DipGameGroup group, DipGame game)
	{
		DipGameDialog dialog = new DipGameDialog( parent, group, game);
		// Reached only after the modal dialog has closed. For a new game, Game is by then the game
		// created in the OK branch.
		return dialog.OK ? dialog.Game : null;
	}
	
	private void init()
	{
		// The window's close button does nothing. Only OK or Cancel dispose the dialog, and OK is
		// the only path that sets OK.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
		setResizable( true);
		HelpDialog.addF1Listener( this, "group");
		
		getContentPane().setLayout( GridBagLayout0);
		getContentPane().add( JPanel1, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
		getContentPane().add( JPanel2, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5), 0, 0));
		
		JPanel1.setLayout( GridBagLayout1);
		SwingHelper.addRow( JPanel1, 0, JNameLabel, JNameTextField);
		SwingHelper.addRow( JPanel1, 1, JJudgeLabel, JJudgeComboBox);
		SwingHelper.addRow( JPanel1, 2, JMapLabel, JMapComboBox);
		SwingHelper.addRow( JPanel1, 3, JRoleLabel, JRoleComboBox);
		SwingHelper.addRow( JPanel1, 4, JPasswordLabel, JPasswordField);
		SwingHelper.addRow( JPanel1, 5, JAccountLabel, JAccountComboBox);
		SwingHelper.addRow( JPanel1, 6, JOptionsLabel, JAutoOrderEditingCheckBox);
		SwingHelper.addRow( JPanel1, 7, null, JEditProxyOrdersCheckBox);
		
		JPanel2.setLayout( BorderLayout2);
		JPanel2.add( JOKButton, BorderLayout.WEST);
		JPanel2.add( JCancelButton, BorderLayout.EAST);
		
		SwingHelper.setLabel( JNameLabel, "Name", KeyEvent.VK_N, JNameTextField);
		SwingHelper.setLabel( JJudgeLabel, "Judge", KeyEvent.VK_J, JJudgeComboBox);
		SwingHelper.setLabel( JMapLabel, "Map", KeyEvent.VK_M, JMapComboBox);
		SwingHelper.setLabel( JRoleLabel, "Role", KeyEvent.VK_R, JRoleComboBox);
		SwingHelper.setLabel( JPasswordLabel, "Password", KeyEvent.VK_W, JPasswordField);
		SwingHelper.setLabel( JAccountLabel, "E-mail account", KeyEvent.VK_E, JAccountComboBox);
		JOptionsLabel.setText( "Options");
		
		JNameTextField.setColumns( 20);
		// These commands let action() tell the map and role boxes apart from the OK and Cancel
		// buttons.
		JMapComboBox.setActionCommand( "Map");
		JRoleComboBox.setActionCommand( "Role");
		
		JAutoOrderEditingCheckBox.setText( "Edit orders when the map is clicked");
		JAutoOrderEditingCheckBox.setMnemonic( KeyEvent.VK_A);
		JEditProxyOrdersCheckBox.setText( "Edit proxy orders (for units of other powers)");
		JEditProxyOrdersCheckBox.setMnemonic( KeyEvent.VK_P);
		
		JOKButton.setText( "OK");
		JOKButton.setMnemonic( KeyEvent.VK_O);
		JOKButton.setActionCommand( "OK");
		JOKButton.addActionListener( ActionForwarder);
		getRootPane().setDefaultButton( JOKButton);
		
		JCancelButton.setText( "Cancel");
		JCancelButton.setMnemonic( KeyEvent.VK_C);
		JCancelButton.setActionCommand( "Cancel");
		JCancelButton.setDefaultCapable( false);
		JCancelButton.addActionListener( ActionForwarder);
	}
	
	/**
	 * Fills the roles from the persons of the selected map.
	 */
	private void updateRoles()
	{
		// An existing game keeps its map. Only a new game re-creates Map from the selected name,
		// and a null name gives no map.
		if ( Game == null)
		{
			String name = (String) JMapComboBox.getSelectedItem();
			try
			{
				Map = name == null ? null : Group.createMap( name);
			}
			catch ( Exception e)
			{
				Map = null;
				JOptionPane.showMessageDialog( this, "Cannot read the map " + name + ":\n" + StringHelper.getMessage( e), "DipTool", JOptionPane.ERROR_MESSAGE);
			}
		}
		JRoleComboBox.removeAllItems();
		// NONE always comes first, so with no map or a failed read it is the only role offered.
		JRoleComboBox.addItem( NONE);
		if ( Map != null)
		{
			for ( Iterator i = Map.getPersons().iterator(); i.hasNext();)
				JRoleComboBox.addItem( i.next());
		}
	}
	
	/**
	 * Proxy orders are edited for a power only.
	 */
	private void updateProxy()
	{
		// Only a Country enables the option. NONE or any other person disables and clears it, so a
		// proxy flag never stays set for a role that is not a power.
		boolean power = JRoleComboBox.getSelectedItem() instanceof Country;
		JEditProxyOrdersCheckBox.setEnabled( power);
		if ( !power)
			JEditProxyOrdersCheckBox.setSelected( false);
	}
	
	void action( ActionEvent event)
	{
		if ( event.getActionCommand().equals( "OK"))
		{
			// The name is normalized before the checks. An empty name or one containing a space is
			// refused before anything is changed.
			String name = StringHelper.normalize( JNameTextField.getText());
			if ( name.equals( "") || name.indexOf( ' ') != -1)
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter the name of the game (without spaces).");
				return;
			}
			String judge = (String) JJudgeComboBox.getSelectedItem();
			// The selection is null only when the preferences list no judges.
			if ( judge == null)
			{
				JOptionPane.showMessageDialog( this, "Please enter a judge in the preferences.");
				return;
			}
			if ( Map == null)
			{
				JOptionPane.showMessageDialog( this, "Please select a map.");
				return;
			}
			
			// The check is skipped when the game keeps its name and judge (up to case).
			boolean renamed = Game == null || !name.equalsIgnoreCase( Game.getName()) || !judge.equalsIgnoreCase( Game.getJudge());
			if ( renamed && Group.getGame( name, judge) != null)
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "A game with this name already exists.");
				return;
			}
			
			if ( Game == null)
			{
				try
				{
					// DipGameGroup.createGame inserts the node into the tree when the game is new.
					// On failure Game stays null and the dialog remains open.
					Game = (DipGame) Group.createGame( name, judge, Map.getName());
				}
				catch ( Exception e)
				{
					JOptionPane.showMessageDialog( this, "Cannot create the game:\n" + StringHelper.getMessage( e), "DipTool", JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			else if ( renamed)
			{
				// A game's hash code follows its name, so the tree drops the selected game's path
				// before the rename; afterwards it could no longer find it.
				DipTool.Model.structureChanged( Group);
				Group.renameGame( Game.getName(), Game.getJudge(), name, judge);
				// The second notification rebuilds the group's subtree with the game under its new
				// name and hash code.
				DipTool.Model.structureChanged( Group);
			}
			
			Object role = JRoleComboBox.getSelectedItem();
			// NONE is compared by identity and stored as no identity. Any other item is a Person
			// taken from the map.
			Game.setIdentity( role == NONE ? null : (Person) role);
			Game.PasswordData = DipTool.encodePassword( new String( JPasswordField.getPassword()));
			Object account = JAccountComboBox.getSelectedItem();
			Game.setEmailAccount( account == NONE ? null : (EmailAccount) account);
			Game.AutoOrderEditing = JAutoOrderEditingCheckBox.isSelected();
			Game.EditProxyOrders = JEditProxyOrdersCheckBox.isSelected();
			// Runs for new and edited games alike, after all fields are set, so the node shows the
			// final values.
			DipTool.Model.nodeChanged( Game);
			DipTool.changed();
			
			OK = true;
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Cancel"))
		{
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Map"))
		{
			// A new map replaces the role list, and the selected role may no longer be a power, so
			// the proxy box is refreshed as well.
			updateRoles();
			updateProxy();
		}
		else if ( event.getActionCommand().equals( "Role"))
		{
			updateProxy();
		}
	}
}
