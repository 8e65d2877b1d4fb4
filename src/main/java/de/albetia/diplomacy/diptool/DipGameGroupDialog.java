/*
 * A modal Swing dialog that edits a game group's name, its set of directories and files to scan,
 * and two option bits. The constructor copies the group's data into the widgets and into a private
 * sorted set, then shows itself. Because the dialog is modal, setVisible blocks until the dialog
 * is disposed, so show reads the OK flag only after the user has closed it. Every button press
 * goes through one listener into action, which dispatches on the action command string. Add, Edit
 * and Delete change only the private copy, and the group is written only when OK passes
 * validation.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.helper.CollectionHelper;
import de.albetia.helper.StringHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

class DipGameGroupDialog
	extends JDialog
{
	private DipGameGroup Group;
	/**
	 * This is the working copy of the group's scan set, kept in the TreeSet's natural File order.
	 * ScanListModel mirrors it element for element in the same order, so a position in one is the
	 * same row in the other.
	 */
	private TreeSet ScanDirectories;
	/**
	 * Set to true only at the end of a successful OK, and read by show once the modal dialog has
	 * returned.
	 */
	private boolean OK;
	
	private GridBagLayout GridBagLayout0 = new GridBagLayout();
	private JPanel JPanel1 = new JPanel();
	private BorderLayout BorderLayout1 = new BorderLayout();
	private JPanel JPanel2 = new JPanel();
	private BorderLayout BorderLayout2 = new BorderLayout();
	private JPanel JPanel3 = new JPanel();
	private GridBagLayout GridBagLayout3 = new GridBagLayout();
	private JPanel JPanel4 = new JPanel();
	private JPanel JPanel5 = new JPanel();
	private GridBagLayout GridBagLayout5 = new GridBagLayout();
	private JLabel JNameLabel = new JLabel();
	private JTextField JNameTextField = new JTextField();
	private JLabel JScanLabel = new JLabel();
	private JScrollPane JScanScrollPane = new JScrollPane();
	private JList JScanList = new JList();
	private DefaultListModel ScanListModel = new DefaultListModel();
	private JButton JAddButton = new JButton();
	private JButton JEditButton = new JButton();
	private JButton JDeleteButton = new JButton();
	private JLabel JFileOptionsLabel = new JLabel();
	private JCheckBox JScanWhenOpeningCheckBox = new JCheckBox();
	private JCheckBox JScanPressCheckBox = new JCheckBox();
	private JButton JOKButton = new JButton();
	private JButton JCancelButton = new JButton();
	
	/**
	 * Sends each button's event to action, which tells the buttons apart by their action command.
	 */
	private ActionListener ActionForwarder = new ActionListener()
	{
		public void actionPerformed( ActionEvent event)
		{
			action( event);
		}
	};
	
	private DipGameGroupDialog( JFrame parent, DipGameGroup group)
	{
		super( parent, "Group Properties", true /* modal */);
		Group = group;
		
		init();
		
		JNameTextField.setText( Group.getName());
		// bit 1: scan automatically, bit 2: don't scan press
		JScanWhenOpeningCheckBox.setSelected( ( Group.Options & 1) != 0);
		// This checkbox is the inverse of bit 2: a cleared bit means press messages are scanned.
		JScanPressCheckBox.setSelected( ( Group.Options & 2) == 0);
		// Copying means Add, Edit and Delete never touch the group's own set, and Cancel simply
		// drops the copy.
		ScanDirectories =
			new TreeSet( Group.ScanDirectories);
		for (Iterator i =
			ScanDirectories.iterator();
			i.hasNext();)
		{
			ScanListModel.addElement( i.next());
		}
		pack();
		setLocationRelativeTo( parent);
		// Because the dialog is modal, this call blocks until dispose, so the constructor finishes
		// only after the dialog has closed.
		setVisible( true);
	}
	
	/**
	 * Returns true when the user confirmed valid input, and false when the user cancelled.
	 */
	public static boolean show( JFrame parent, DipGameGroup group)
	{
		return new DipGameGroupDialog( parent, group).OK;
	}
	
	private void init()
	{
		// The window's close button does nothing, so in this code the dialog ends only through the
		// OK or Cancel branch of action.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
		setResizable( true);
		HelpDialog.addF1Listener( this, "group");
		
		getContentPane().setLayout( GridBagLayout0);
		
		// JPanel5 takes all the extra space (weights 1.0), while the button row JPanel1 below
		// keeps its preferred height.
		getContentPane()
			.add(
				JPanel5,
				new GridBagConstraints(
					0,
					0,
					1,
					1,
					1.0,
					1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets( 0, 0, 0, 0),
					0,
					0));
					
		getContentPane()
			.add(
				JPanel1,
				new GridBagConstraints(
					0,
					1,
					1,
					1,
					0.0,
					0.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets( 0, 5, 5, 5),
					0,
					0));
					
		JPanel5.setLayout( GridBagLayout5);
		
		JPanel5.add( JNameLabel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 5), 0, 0));
		
		JPanel5.add(
			JNameTextField,
			new GridBagConstraints(
				1,
				0,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets( 5, 5, 0, 5),
				0,
				0));
				
		JPanel5
			.add(
				JScanLabel,
				new GridBagConstraints(
					0,
					1,
					1,
					1,
					0.0,
					0.0,
					GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE,
					new Insets( 5, 5, 0, 5),
					0,
					0));
					
		// The scan list panel has the only vertical weight in JPanel5, so the list grows when the
		// dialog is resized.
		JPanel5.add( JPanel2, new GridBagConstraints( 1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5), 0, 0));
		
		JPanel5.add( JFileOptionsLabel, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5), 0, 0));
		
		JPanel5.add( JScanWhenOpeningCheckBox, new GridBagConstraints( 1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5), 0, 0));
		
		JPanel5.add(
			JScanPressCheckBox,
			new GridBagConstraints(
				1,
				3,
				1,
				1,
				1.0,
				0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.BOTH,
				new Insets( 0, 5, 5, 5),
				0,
				0));
				
		JPanel2.setLayout( BorderLayout2);
		
		JPanel2.add( JScanScrollPane, BorderLayout.CENTER);
		
		JPanel2.add( JPanel3, BorderLayout.EAST);
		
		JPanel3.setLayout( GridBagLayout3);
		
		JPanel3.add( JAddButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0), 0, 0));
		
		JPanel3.add( JEditButton, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));
		
		JPanel3.add( JDeleteButton, new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 0), 0, 0));
		
		// The empty JPanel4, with vertical weight 1.0, soaks up the leftover height and keeps the
		// three buttons at the top of the column.
		JPanel3.add( JPanel4, new GridBagConstraints( 0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
		
		JPanel1.setLayout( BorderLayout1);
		
		JPanel1.add( JOKButton, BorderLayout.WEST);
		
		JPanel1.add( JCancelButton, BorderLayout.EAST);
		
		// JNameLabel
		JNameLabel.setText( "Name");
		JNameLabel.setDisplayedMnemonic( KeyEvent.VK_N);
		JNameLabel.setLabelFor( JNameTextField);
		
		// JScanLabel
		JScanLabel.setText( "Directories and files to scan");
		JScanLabel.setDisplayedMnemonic( KeyEvent.VK_I);
		JScanLabel.setLabelFor( JScanList);
		
		JScanScrollPane.getViewport().add( JScanList, null);
		
		// JScanList
		JScanList.setModel( ScanListModel);
		JScanList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION);
		
		// JAddButton
		JAddButton.setText( "Add...");
		JAddButton.setMnemonic( KeyEvent.VK_A);
		JAddButton.setActionCommand( "Add");
		// Every button except OK is marked not default-capable, so Enter in the dialog triggers
		// OK, which is made the default button below.
		JAddButton.setDefaultCapable( false);
		JAddButton.addActionListener( ActionForwarder);
		
		// JEditButton
		JEditButton.setText( "Edit...");
		JEditButton.setMnemonic( KeyEvent.VK_E);
		JEditButton.setActionCommand( "Edit");
		JEditButton.setDefaultCapable( false);
		JEditButton.addActionListener( ActionForwarder);
		
		// JDeleteButton
		JDeleteButton.setText( "Delete");
		JDeleteButton.setMnemonic( KeyEvent.VK_D);
		JDeleteButton.setActionCommand( "Delete");
		JDeleteButton.setDefaultCapable( false);
		JDeleteButton.addActionListener( ActionForwarder);
		
		// JFileOptionsLabel
		JFileOptionsLabel.setText( "Options");
		
		// JScanWhenOpeningCheckBox
		JScanWhenOpeningCheckBox.setText( "Scan automatically for new files (e.g. when this file is opened at startup)");
		JScanWhenOpeningCheckBox.setMnemonic( KeyEvent.VK_S);
		
		// JScanPressCheckBox
		JScanPressCheckBox.setText( "Scan press messages");
		JScanPressCheckBox.setMnemonic( KeyEvent.VK_P);
		
		// JOKButton
		JOKButton.setText( "OK");
		JOKButton.setMnemonic( KeyEvent.VK_O);
		JOKButton.setActionCommand( "OK");
		JOKButton.addActionListener( ActionForwarder);
		
		getRootPane().setDefaultButton( JOKButton);
		
		// JCancelButton
		JCancelButton.setText( "Cancel");
		JCancelButton.setMnemonic( KeyEvent.VK_C);
		JCancelButton.setActionCommand( "Cancel");
		JCancelButton.setDefaultCapable( false);
		JCancelButton.addActionListener( ActionForwarder);
		
	}
	
	void action( ActionEvent event)
	{
		if ( event.getActionCommand().equals( "OK"))
		{
			// The empty-name check runs on the normalized text, not on the raw field.
			String name = StringHelper.normalize( JNameTextField.getText());
			if ( name.equals( ""))
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter the name of the group.");
				return;
			}
			
			// The duplicate check is skipped when the new name differs from the current one only
			// in case, so the group can change the case of its own name. Any other name that
			// DipTool.existsGroup reports is rejected.
			if ( !name.equalsIgnoreCase( Group.getName()) && DipTool.existsGroup( name))
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "A group with this name already exists.");
				return;
			}
			
			// index counts the entries already checked, so on failure it is the bad entry's
			// position. That is also its row in the list, since the model mirrors the set order:
			// if the third entry is missing, index is 2 and row 2 is selected.
			File file = null;
			int index = 0;
			try
			{
				for (Iterator i = ScanDirectories.iterator(); i.hasNext(); index++)
				{
					file = (File) i.next();
					// Both failures throw so they reach the shared handler below. A directory only
					// has to exist, while a file must also be readable.
					if ( !file.exists()) throw new RuntimeException();
					if ( file.isFile() && !file.canRead()) throw new RuntimeException();
				}
			}
			catch ( Exception e)
			{
				JScanList.requestFocusInWindow();
				JScanList.setSelectedIndex( index);
				JScanList.ensureIndexIsVisible( index);
				JOptionPane.showMessageDialog( this, "Cannot access '" + file + "'.");
				return;
			}
			
			Group.setName( name);
			// The working set is handed over wrapped read-only, and the dialog is disposed right
			// after, so nothing here changes it again.
			Group.ScanDirectories = Collections.unmodifiableSet( ScanDirectories);
			// Options still holds the old bits here. A full reread happens only when press
			// scanning was off (bit 2 set) and is now switched on, so this test must run before
			// Options is overwritten below.
			if ((Group.Options & 2) != 0 &&
				JScanPressCheckBox.isSelected())
			{
				Group.readAllAgain();
			}
			
			// For example, with auto-scan checked and press scanning unchecked, options becomes 1
			// | 2 = 3.
			int options = 0;
			if ( JScanWhenOpeningCheckBox.isSelected()) options |= 1;
			if ( !JScanPressCheckBox.isSelected()) options |= 2;
			Group.Options = options;
			
			DipTool.changed();
			
			OK = true;
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Cancel"))
		{
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Add"))
		{
			// The chooser opens in the directory stored in the preferences and accepts both files
			// and directories.
			JFileChooser fc =
				new JFileChooser( DipTool.Preferences.CurrentDirectory);
			fc.setDialogTitle( "Directory or File to Scan");
			fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES);
			if ( fc.showDialog( this, "Add") == JFileChooser.APPROVE_OPTION)
			{
				File f = fc.getSelectedFile();
				if ( f != null)
				{
					try
					{
						// Canonicalizing makes different spellings of one path equal, so the
						// contains check catches duplicates. getCanonicalFile can throw
						// IOException, which the catch below reports.
						f = f.getCanonicalFile();
						// The parent of the chosen item becomes the starting directory for the
						// next chooser.
						DipTool.Preferences.CurrentDirectory = f.getParentFile();
						if ( !ScanDirectories.contains( f))
						{
							ScanDirectories.add( f);
							// The file goes into the model at the position
							// CollectionHelper.getIndex reports for it in the sorted set, which
							// keeps the list and the set in the same order.
							ScanListModel.add( CollectionHelper.getIndex( ScanDirectories, f), f);
						}
					}
					catch ( IOException e)
					{
						JOptionPane.showMessageDialog( this, "Cannot access '" + f + "'.");
					}
				}
			}
		}
		else if ( event.getActionCommand().equals( "Edit"))
		{
			File oldFile = (File) JScanList.getSelectedValue();
			if ( oldFile == null)
			{
				JOptionPane.showMessageDialog( this, "Please select an item from the list.");
			}
			else
			{
				JFileChooser fc =
					new JFileChooser( oldFile.getParentFile());
				fc.setDialogTitle( "Directory or File to Scan");
				fc.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES);
				if ( fc.showDialog( this, "OK") == JFileChooser.APPROVE_OPTION)
				{
					File f = fc.getSelectedFile();
					if ( f != null)
					{
						try
						{
							f = f.getCanonicalFile();
							DipTool.Preferences.CurrentDirectory = f.getParentFile();
							// Choosing the same item changes nothing. Otherwise the old entry
							// leaves both the list and the set, and if the new choice is already
							// in the set, the edit only removes the old entry.
							if ( !f.equals( oldFile))
							{
								// The model index is looked up before the set removal, because
								// once removed the old file has no index in the set.
								ScanListModel.remove( CollectionHelper.getIndex( ScanDirectories, oldFile));
								ScanDirectories.remove( oldFile);
								if ( !ScanDirectories.contains( f))
								{
									ScanDirectories.add( f);
									ScanListModel.add( CollectionHelper.getIndex( ScanDirectories, f), f);
								}
							}
						}
						catch ( IOException e)
						{
							JOptionPane.showMessageDialog( this, "Cannot access '" + f + "'.");
						}
					}
				}
			}
		}
		else if ( event.getActionCommand().equals( "Delete"))
		{
			File selection = (File) JScanList.getSelectedValue();
			if ( selection == null)
			{
				JOptionPane.showMessageDialog( this, "Please select an item from the list.");
			}
			else
			{
				// As in Edit, the row is found before the file is removed from the set.
				ScanListModel.remove( CollectionHelper.getIndex( ScanDirectories, selection));
				ScanDirectories.remove( selection);
			}
		}
	}
}
