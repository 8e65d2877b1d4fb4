/*
 * Edits an EmailAccount in a modal form covering the incoming server, local storage of mails and
 * the SMTP server. The constructor reads the account's option bits and fields into the controls,
 * using the OPTION_IMAP bit to decide whether the IMAP or the POP3 server, port, SSL and delete
 * settings are shown. The parallel label and option arrays translate combo box indexes to option
 * values in both directions. OK validates the name, both ports and the folder, then rebuilds the
 * option bits and writes every field. The protocol buttons and the authentication box only change
 * which controls are enabled.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.helper.StringHelper;
import de.albetia.helper.SwingHelper;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Modal editor for an EmailAccount: incoming server (POP3 or IMAP), where and which mails are
 * stored, and the SMTP server. Nothing reaches the account until OK passes every check.
 */
class EmailAccountDialog
	extends JDialog
{
	/**
	 * Labels of the store box. Index i stands for STORE_OPTIONS[i], so the two arrays must keep
	 * the same length and order.
	 */
	private static final String[] STORE = { "Results", "Results and press", "All messages" };
	private static final int[] STORE_OPTIONS = { EmailAccount.OPTION_STORE_RESULTS, EmailAccount.OPTION_STORE_RESULTS_AND_PRESS, EmailAccount.OPTION_STORE_ALL };
	/**
	 * Indexes are used directly: 0 sets no bit, 1 sets OPTION_SMTP_TLS and 2 sets OPTION_SMTP_SSL,
	 * both when loading and in OK.
	 */
	private static final String[] SECURITY = { "None", "STARTTLS", "SSL" };
	/**
	 * Parallel to AUTHENTICATION_OPTIONS. Index 2, "Different account", is the one that enables
	 * the SMTP user and password in updateEnabled.
	 */
	private static final String[] AUTHENTICATION = { "None", "Same as incoming mail", "Different account" };
	private static final int[] AUTHENTICATION_OPTIONS = { EmailAccount.OPTION_SMTP_AUTHENTICATION_NONE, EmailAccount.OPTION_SMTP_AUTHENTICATION_SAME, EmailAccount.OPTION_SMTP_AUTHENTICATION_DIFFERENT };
	
	/**
	 * Changed in place, and only in the OK branch after every check has passed.
	 */
	private EmailAccount Account;
	private boolean OK;
	
	private GridBagLayout GridBagLayout0 = new GridBagLayout();
	private JPanel JPanel1 = new JPanel();
	private GridBagLayout GridBagLayout1 = new GridBagLayout();
	private JPanel JPanel2 = new JPanel();
	private BorderLayout BorderLayout2 = new BorderLayout();
	private JPanel JProtocolPanel = new JPanel();
	private JPanel JDirectoryPanel = new JPanel();
	private BorderLayout BorderLayout3 = new BorderLayout();
	private JLabel JNameLabel = new JLabel();
	private JTextField JNameTextField = new JTextField();
	private JLabel JProtocolLabel = new JLabel();
	private JRadioButton JPOP3RadioButton = new JRadioButton();
	private JRadioButton JIMAPRadioButton = new JRadioButton();
	private ButtonGroup ProtocolGroup = new ButtonGroup();
	private JLabel JServerLabel = new JLabel();
	private JTextField JServerTextField = new JTextField();
	private JLabel JPortLabel = new JLabel();
	private JTextField JPortTextField = new JTextField();
	private JLabel JFolderLabel = new JLabel();
	private JTextField JFolderTextField = new JTextField();
	private JLabel JUserLabel = new JLabel();
	private JTextField JUserTextField = new JTextField();
	private JLabel JPasswordLabel = new JLabel();
	private JPasswordField JPasswordField = new JPasswordField();
	private JLabel JOptionsLabel = new JLabel();
	private JCheckBox JSSLCheckBox = new JCheckBox();
	private JCheckBox JDeleteCheckBox = new JCheckBox();
	private JCheckBox JExpungeCheckBox = new JCheckBox();
	private JCheckBox JUnreadCheckBox = new JCheckBox();
	private JCheckBox JGetWhenOpeningCheckBox = new JCheckBox();
	private JLabel JDirectoryLabel = new JLabel();
	private JTextField JDirectoryTextField = new JTextField();
	private JButton JBrowseButton = new JButton();
	private JLabel JStoreLabel = new JLabel();
	private JComboBox JStoreComboBox = new JComboBox( STORE);
	private JLabel JAddressLabel = new JLabel();
	private JTextField JAddressTextField = new JTextField();
	private JLabel JSMTPServerLabel = new JLabel();
	private JTextField JSMTPServerTextField = new JTextField();
	private JLabel JSMTPPortLabel = new JLabel();
	private JTextField JSMTPPortTextField = new JTextField();
	private JLabel JSecurityLabel = new JLabel();
	private JComboBox JSecurityComboBox = new JComboBox( SECURITY);
	private JLabel JAuthenticationLabel = new JLabel();
	private JComboBox JAuthenticationComboBox = new JComboBox( AUTHENTICATION);
	private JLabel JSMTPUserLabel = new JLabel();
	private JTextField JSMTPUserTextField = new JTextField();
	private JLabel JSMTPPasswordLabel = new JLabel();
	private JPasswordField JSMTPPasswordField = new JPasswordField();
	private JButton JOKButton = new JButton();
	private JButton JCancelButton = new JButton();
	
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
	private EmailAccountDialog( JFrame parent, EmailAccount account)
	{
		super( parent, "E-mail Account Properties", true /* modal */);
		Account = account;
		
		init();
		
		// Local copy of the bit set. Every check box and combo box below is set from it.
		int options = Account.Options;
		// Decides which protocol's server, port, SSL and delete settings are shown. The other
		// protocol's values stay in the account and are not shown.
		boolean imap = ( options & EmailAccount.OPTION_IMAP) != 0;
		JNameTextField.setText( Account.getName());
		JIMAPRadioButton.setSelected( imap);
		JPOP3RadioButton.setSelected( !imap);
		JServerTextField.setText( imap ? Account.IMAPServer : Account.POP3Server);
		JPortTextField.setText( getPort( imap ? Account.IMAPPort : Account.POP3Port));
		// Filled for POP3 as well. updateEnabled then disables the field.
		JFolderTextField.setText( Account.IMAPFolder);
		JUserTextField.setText( Account.Account);
		JPasswordField.setText( DipTool.decodePassword( Account.PasswordData));
		JSSLCheckBox.setSelected( ( options & ( imap ? EmailAccount.OPTION_IMAP_SSL : EmailAccount.OPTION_POP3_SSL)) != 0);
		JDeleteCheckBox.setSelected( ( options & ( imap ? EmailAccount.OPTION_IMAP_DELETE_MESSAGES : EmailAccount.OPTION_POP3_DELETE_MESSAGES)) != 0);
		JExpungeCheckBox.setSelected( ( options & EmailAccount.OPTION_IMAP_EXPUNGE_FOLDER) != 0);
		JUnreadCheckBox.setSelected( ( options & EmailAccount.OPTION_IMAP_GET_UNREAD_MESSAGES) != 0);
		JGetWhenOpeningCheckBox.setSelected( ( options & EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING) != 0);
		JDirectoryTextField.setText( Account.BaseDirectory);
		// Picks the index whose option equals the masked store bits. For example, masked bits
		// equal to OPTION_STORE_ALL select index 2. With no match the box stays on "Results".
		for ( int i = 0; i < STORE_OPTIONS.length; i++)
		{
			if ( ( options & EmailAccount.OPTION_STORE_MASK) == STORE_OPTIONS[i])
				JStoreComboBox.setSelectedIndex( i);
		}
		JAddressTextField.setText( Account.EmailAddress);
		JSMTPServerTextField.setText( Account.SMTPServer);
		JSMTPPortTextField.setText( getPort( Account.SMTPPort));
		// SSL takes precedence when both bits are set. The SSL bit gives 2, otherwise the TLS bit
		// gives 1, otherwise 0.
		JSecurityComboBox.setSelectedIndex( ( options & EmailAccount.OPTION_SMTP_SSL) != 0 ? 2 : ( options & EmailAccount.OPTION_SMTP_TLS) != 0 ? 1 : 0);
		// Same lookup as for the store box, here on the authentication mask.
		for ( int i = 0; i < AUTHENTICATION_OPTIONS.length; i++)
		{
			if ( ( options & EmailAccount.OPTION_SMTP_AUTHENTICATION_MASK) == AUTHENTICATION_OPTIONS[i])
				JAuthenticationComboBox.setSelectedIndex( i);
		}
		JSMTPUserTextField.setText( Account.SMTPAccount);
		JSMTPPasswordField.setText( DipTool.decodePassword( Account.SMTPPasswordData));
		// Run once so the IMAP-only and different-account controls match the loaded values.
		// Afterwards action() calls it on every protocol or authentication change.
		updateEnabled();
		
		pack();
		setLocationRelativeTo( parent);
		setVisible( true);
	}
	
	/**
	 * Returns true only when OK succeeded and the account was updated.
	 */
	public static boolean show( JFrame parent, EmailAccount account)
	{
		// Reached only after the modal dialog has closed.
		return new EmailAccountDialog( parent, account).OK;
	}
	
	private void init()
	{
		// The window's close button does nothing. Only OK or Cancel dispose the dialog.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE);
		setResizable( true);
		HelpDialog.addF1Listener( this, "emailaccount");
		
		getContentPane().setLayout( GridBagLayout0);
		getContentPane().add( JPanel1, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
		getContentPane().add( JPanel2, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5), 0, 0));
		
		JPanel1.setLayout( GridBagLayout1);
		SwingHelper.addRow( JPanel1, 0, JNameLabel, JNameTextField);
		SwingHelper.addRow( JPanel1, 1, JProtocolLabel, JProtocolPanel);
		SwingHelper.addRow( JPanel1, 2, JServerLabel, JServerTextField);
		SwingHelper.addRow( JPanel1, 3, JPortLabel, JPortTextField);
		SwingHelper.addRow( JPanel1, 4, JFolderLabel, JFolderTextField);
		SwingHelper.addRow( JPanel1, 5, JUserLabel, JUserTextField);
		SwingHelper.addRow( JPanel1, 6, JPasswordLabel, JPasswordField);
		SwingHelper.addRow( JPanel1, 7, JOptionsLabel, JSSLCheckBox);
		SwingHelper.addRow( JPanel1, 8, null, JDeleteCheckBox);
		SwingHelper.addRow( JPanel1, 9, null, JExpungeCheckBox);
		SwingHelper.addRow( JPanel1, 10, null, JUnreadCheckBox);
		SwingHelper.addRow( JPanel1, 11, null, JGetWhenOpeningCheckBox);
		SwingHelper.addRow( JPanel1, 12, JDirectoryLabel, JDirectoryPanel);
		SwingHelper.addRow( JPanel1, 13, JStoreLabel, JStoreComboBox);
		SwingHelper.addRow( JPanel1, 14, JAddressLabel, JAddressTextField);
		SwingHelper.addRow( JPanel1, 15, JSMTPServerLabel, JSMTPServerTextField);
		SwingHelper.addRow( JPanel1, 16, JSMTPPortLabel, JSMTPPortTextField);
		SwingHelper.addRow( JPanel1, 17, JSecurityLabel, JSecurityComboBox);
		SwingHelper.addRow( JPanel1, 18, JAuthenticationLabel, JAuthenticationComboBox);
		SwingHelper.addRow( JPanel1, 19, JSMTPUserLabel, JSMTPUserTextField);
		SwingHelper.addRow( JPanel1, 20, JSMTPPasswordLabel, JSMTPPasswordField);
		
		JProtocolPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
		JProtocolPanel.add( JPOP3RadioButton);
		JProtocolPanel.add( JIMAPRadioButton);
		// The ButtonGroup makes the two radio buttons exclusive. JProtocolPanel only lays them
		// out.
		ProtocolGroup.add( JPOP3RadioButton);
		ProtocolGroup.add( JIMAPRadioButton);
		
		JDirectoryPanel.setLayout( BorderLayout3);
		JDirectoryPanel.add( JDirectoryTextField, BorderLayout.CENTER);
		JDirectoryPanel.add( JBrowseButton, BorderLayout.EAST);
		
		JPanel2.setLayout( BorderLayout2);
		JPanel2.add( JOKButton, BorderLayout.WEST);
		JPanel2.add( JCancelButton, BorderLayout.EAST);
		
		SwingHelper.setLabel( JNameLabel, "Name", KeyEvent.VK_N, JNameTextField);
		SwingHelper.setLabel( JProtocolLabel, "Incoming mail", 0, null);
		SwingHelper.setLabel( JServerLabel, "Server", KeyEvent.VK_S, JServerTextField);
		SwingHelper.setLabel( JPortLabel, "Port (empty: default)", KeyEvent.VK_R, JPortTextField);
		SwingHelper.setLabel( JFolderLabel, "IMAP folder", KeyEvent.VK_F, JFolderTextField);
		SwingHelper.setLabel( JUserLabel, "User", KeyEvent.VK_U, JUserTextField);
		SwingHelper.setLabel( JPasswordLabel, "Password (empty: ask)", KeyEvent.VK_W, JPasswordField);
		SwingHelper.setLabel( JOptionsLabel, "Options", 0, null);
		SwingHelper.setLabel( JDirectoryLabel, "Store mails in", KeyEvent.VK_T, JDirectoryTextField);
		SwingHelper.setLabel( JStoreLabel, "Mails to store", KeyEvent.VK_M, JStoreComboBox);
		SwingHelper.setLabel( JAddressLabel, "E-mail address", KeyEvent.VK_E, JAddressTextField);
		SwingHelper.setLabel( JSMTPServerLabel, "SMTP server", KeyEvent.VK_V, JSMTPServerTextField);
		SwingHelper.setLabel( JSMTPPortLabel, "SMTP port (empty: default)", 0, JSMTPPortTextField);
		SwingHelper.setLabel( JSecurityLabel, "SMTP security", KeyEvent.VK_Y, JSecurityComboBox);
		SwingHelper.setLabel( JAuthenticationLabel, "SMTP authentication", KeyEvent.VK_H, JAuthenticationComboBox);
		SwingHelper.setLabel( JSMTPUserLabel, "SMTP user", 0, JSMTPUserTextField);
		SwingHelper.setLabel( JSMTPPasswordLabel, "SMTP password (empty: ask)", 0, JSMTPPasswordField);
		
		JNameTextField.setColumns( 25);
		JPOP3RadioButton.setText( "POP3");
		JPOP3RadioButton.setMnemonic( KeyEvent.VK_3);
		// No action command is set, so the radio buttons report their text ("POP3", "IMAP"). That
		// matches no named branch, so their events reach updateEnabled in action()'s last branch.
		JPOP3RadioButton.addActionListener( ActionForwarder);
		JIMAPRadioButton.setText( "IMAP");
		JIMAPRadioButton.setMnemonic( KeyEvent.VK_I);
		JIMAPRadioButton.addActionListener( ActionForwarder);
		JSSLCheckBox.setText( "Use SSL");
		JSSLCheckBox.setMnemonic( KeyEvent.VK_L);
		JDeleteCheckBox.setText( "Delete the stored messages on the server");
		JDeleteCheckBox.setMnemonic( KeyEvent.VK_D);
		JExpungeCheckBox.setText( "Expunge the folder (IMAP)");
		JExpungeCheckBox.setMnemonic( KeyEvent.VK_X);
		JUnreadCheckBox.setText( "Get unread messages only (IMAP)");
		JUnreadCheckBox.setMnemonic( KeyEvent.VK_G);
		JGetWhenOpeningCheckBox.setText( "Get messages when this file is opened");
		JGetWhenOpeningCheckBox.setMnemonic( KeyEvent.VK_P);
		JBrowseButton.setText( "Browse...");
		JBrowseButton.setMnemonic( KeyEvent.VK_B);
		JBrowseButton.setActionCommand( "Browse");
		JBrowseButton.setDefaultCapable( false);
		JBrowseButton.addActionListener( ActionForwarder);
		// A combo box's default action command, "comboBoxChanged", also falls through to
		// updateEnabled.
		JAuthenticationComboBox.addActionListener( ActionForwarder);
		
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
	 * A port of 0 means the protocol's default and shows as empty.
	 */
	private static String getPort( int port)
	{
		// For example, 0 shows "" and 995 shows "995". parsePort turns an empty field back into 0.
		return port == 0 ? "" : String.valueOf( port);
	}
	
	/**
	 * Returns the port, 0 for an empty field, or -1 if it is no number.
	 */
	private static int parsePort( String text)
	{
		// Surrounding spaces are ignored. "  " gives 0, "abc" gives -1 and " 995 " gives 995. A
		// typed negative number also fails OK's port < 0 check.
		text = text.trim();
		if ( text.length() == 0)
			return 0;
		try
		{
			return Integer.parseInt( text);
		}
		catch ( NumberFormatException e)
		{
			return -1;
		}
	}
	
	private void updateEnabled()
	{
		// Disabled controls keep their contents. The folder, expunge and unread values are saved
		// only in OK's IMAP branch.
		boolean imap = JIMAPRadioButton.isSelected();
		JFolderTextField.setEnabled( imap);
		JExpungeCheckBox.setEnabled( imap);
		JUnreadCheckBox.setEnabled( imap);
		// Index 2 is "Different account". The two fields are still saved by OK while disabled.
		boolean different = JAuthenticationComboBox.getSelectedIndex() == 2;
		JSMTPUserTextField.setEnabled( different);
		JSMTPPasswordField.setEnabled( different);
	}
	
	void action( ActionEvent event)
	{
		if ( event.getActionCommand().equals( "OK"))
		{
			// The name is normalized before it is checked and before it is stored.
			String name = StringHelper.normalize( JNameTextField.getText());
			if ( name.equals( ""))
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter the name of the e-mail account.");
				return;
			}
			// A change of case alone does not collide with the account itself.
			if ( !name.equalsIgnoreCase( Account.getName()) && DipTool.existsEmailAccount( name))
			{
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "An e-mail account with this name already exists.");
				return;
			}
			// Both ports are checked before anything is written, so a refused OK leaves the
			// account untouched.
			int port = parsePort( JPortTextField.getText());
			if ( port < 0)
			{
				JPortTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter a port number or leave the port empty.");
				return;
			}
			int smtpPort = parsePort( JSMTPPortTextField.getText());
			if ( smtpPort < 0)
			{
				JSMTPPortTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter a port number or leave the port empty.");
				return;
			}
			String server = JServerTextField.getText().trim();
			// The folder must exist only when a server is entered. With an empty server, any
			// folder text, even empty, is accepted.
			String directory = JDirectoryTextField.getText().trim();
			// Got messages are stored there before the groups read them.
			if ( server.length() != 0 && !new File( directory).isDirectory())
			{
				JDirectoryTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog( this, "Please enter an existing folder to store the mails in.");
				return;
			}
			
			boolean imap = JIMAPRadioButton.isSelected();
			// Bits of the other protocol are kept.
			int options = Account.Options & ~( EmailAccount.OPTION_IMAP
				| EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING
				| EmailAccount.OPTION_STORE_MASK
				| EmailAccount.OPTION_SMTP_AUTHENTICATION_MASK
				| EmailAccount.OPTION_SMTP_SSL
				| EmailAccount.OPTION_SMTP_TLS);
			// Each branch first clears the selected protocol's own bits and then sets them from
			// the check boxes, so unchecking a box removes its bit. The other protocol's bits stay
			// as they were.
			if ( imap)
			{
				// Expunge and unread are written only here, so those check boxes count only for
				// IMAP.
				options &= ~( EmailAccount.OPTION_IMAP_SSL | EmailAccount.OPTION_IMAP_DELETE_MESSAGES | EmailAccount.OPTION_IMAP_EXPUNGE_FOLDER | EmailAccount.OPTION_IMAP_GET_UNREAD_MESSAGES);
				// OPTION_IMAP was cleared above, so leaving it unset in the POP3 branch is what
				// selects POP3.
				options |= EmailAccount.OPTION_IMAP;
				if ( JSSLCheckBox.isSelected()) options |= EmailAccount.OPTION_IMAP_SSL;
				if ( JDeleteCheckBox.isSelected()) options |= EmailAccount.OPTION_IMAP_DELETE_MESSAGES;
				if ( JExpungeCheckBox.isSelected()) options |= EmailAccount.OPTION_IMAP_EXPUNGE_FOLDER;
				if ( JUnreadCheckBox.isSelected()) options |= EmailAccount.OPTION_IMAP_GET_UNREAD_MESSAGES;
				Account.IMAPServer = server;
				Account.IMAPPort = port;
				Account.IMAPFolder = JFolderTextField.getText().trim();
			}
			else
			{
				// The IMAP server, port and folder stay unchanged in the account.
				options &= ~( EmailAccount.OPTION_POP3_SSL | EmailAccount.OPTION_POP3_DELETE_MESSAGES);
				if ( JSSLCheckBox.isSelected()) options |= EmailAccount.OPTION_POP3_SSL;
				if ( JDeleteCheckBox.isSelected()) options |= EmailAccount.OPTION_POP3_DELETE_MESSAGES;
				Account.POP3Server = server;
				Account.POP3Port = port;
			}
			if ( JGetWhenOpeningCheckBox.isSelected()) options |= EmailAccount.OPTION_GET_MESSAGES_WHEN_OPENING;
			// This relies on the store mask having been cleared above. For example, "Results and
			// press" (index 1) adds OPTION_STORE_RESULTS_AND_PRESS.
			options |= STORE_OPTIONS[JStoreComboBox.getSelectedIndex()];
			// Index 0, "None", adds neither SMTP security bit.
			if ( JSecurityComboBox.getSelectedIndex() == 1) options |= EmailAccount.OPTION_SMTP_TLS;
			if ( JSecurityComboBox.getSelectedIndex() == 2) options |= EmailAccount.OPTION_SMTP_SSL;
			options |= AUTHENTICATION_OPTIONS[JAuthenticationComboBox.getSelectedIndex()];
			
			// All fields are written together, only after every check has passed.
			Account.setName( name);
			Account.Options = options;
			Account.Account = JUserTextField.getText().trim();
			Account.PasswordData = DipTool.encodePassword( new String( JPasswordField.getPassword()));
			Account.BaseDirectory = directory;
			Account.EmailAddress = JAddressTextField.getText().trim();
			Account.SMTPServer = JSMTPServerTextField.getText().trim();
			Account.SMTPPort = smtpPort;
			// The SMTP user and password are stored whatever authentication is chosen, even while
			// their fields are disabled.
			Account.SMTPAccount = JSMTPUserTextField.getText().trim();
			Account.SMTPPasswordData = DipTool.encodePassword( new String( JSMTPPasswordField.getPassword()));
			
			DipTool.changed();
			
			OK = true;
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Cancel"))
		{
			this.dispose();
		}
		else if ( event.getActionCommand().equals( "Browse"))
		{
			// Opens in the preferences' current directory when the field is empty, otherwise in
			// the folder typed there.
			JFileChooser fc = new JFileChooser( JDirectoryTextField.getText().trim().length() == 0 ? DipTool.Preferences.CurrentDirectory : new File( JDirectoryTextField.getText().trim()));
			fc.setDialogTitle( "Folder to Store the Mails in");
			fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY);
			// Only an approved choice replaces the field text. Whether the folder exists is
			// checked only on OK.
			if ( fc.showDialog( this, "OK") == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null)
				JDirectoryTextField.setText( fc.getSelectedFile().getPath());
		}
		else
		{
			// Protocol or authentication changed
			updateEnabled();
		}
	}
}
