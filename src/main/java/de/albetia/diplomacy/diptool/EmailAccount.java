/*
 * Holds one e-mail account's settings and uses them to fetch adjudicator messages over POP3 or
 * IMAP and to send mail over SMTP. getMessages gets the login through getLogin, opens the store
 * and folder, turns each message into a JudgeEmailMessage, writes accepted ones to numbered text
 * files through storeMessage, and finally hands the written paths to each game group's scan. The
 * Options bit set decides protocol, encryption, deletion, which message types are stored and how
 * SMTP authenticates, and isActive applies the dependencies between those bits. Passwords are kept
 * either encoded in the serialized settings or in transient session fields, which are filled only
 * after a connect or send succeeds.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.JudgeEmailMessage;
import de.albetia.helper.StringHelper;
import de.albetia.util.ModalProgressMonitor;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.FlagTerm;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Accounts compare, equal and hash by name alone, ignoring case, so names differing only in case
 * count as the same account.
 */
public class EmailAccount implements Comparable, Serializable
{
    private static final long serialVersionUID = -
    3576695648853864065L;
    private String Name;
    String POP3Server;
    /**
     * A port of 0 means the protocol's default port, chosen when the connection properties are
     * built.
     */
    int POP3Port;
    String IMAPServer;
    int IMAPPort;
    String IMAPFolder;
    String Account;
    /**
     * Holds the result of DipTool.encodePassword; it decodes to an empty string when no password
     * is saved, which makes getLogin try the session password or ask.
     */
    byte[] PasswordData;
    /**
     * Password kept for the running program only; being transient, it is null again after the
     * settings are loaded.
     */
    private transient String SessionPassword;
    // Directory to store found messages for game
    String BaseDirectory;
    String EmailAddress;
    String SMTPServer;
    int SMTPPort;
    String SMTPAccount;
    byte[] SMTPPasswordData;
    private transient String SMTPSessionPassword;
    /**
     * Bit set of the OPTION_ constants, read through isActive.
     */
    int Options;
    /**
     * Cached case-insensitive hash of Name; 0 means not yet computed, and setName resets it.
     */
    private transient int HashCode;
    
    // Option for 'Options'
    static final int OPTION_POP3_DELETE_MESSAGES = 0x0001;
    static final int OPTION_GET_MESSAGES_WHEN_OPENING = 0x0002;
    // (which messages are stored)
    static final int OPTION_STORE_MASK = 0x000C;
	static final int OPTION_STORE_RESULTS = 0x0000;
	static final int OPTION_STORE_RESULTS_AND_PRESS = 0x0004;
	static final int OPTION_STORE_ALL = 0x0008;
	static final int OPTION_IMAP = 0x0010;
	static final int OPTION_IMAP_DELETE_MESSAGES = 0x0020;
	static final int OPTION_IMAP_EXPUNGE_FOLDER = 0x0040;
	static final int OPTION_IMAP_GET_UNREAD_MESSAGES = 0x0080;
	/**
	 * Also a two-bit value: NONE, SAME and DIFFERENT are compared whole, and DIFFERENT equals the
	 * mask itself.
	 */
	static final int OPTION_SMTP_AUTHENTICATION_MASK = 0x0300;
	// (authentication for the SMTP server)
	static final int OPTION_SMTP_AUTHENTICATION_NONE = 0x0100;
	static final int OPTION_SMTP_AUTHENTICATION_SAME = 0x0200;
	static final int OPTION_SMTP_AUTHENTICATION_DIFFERENT = 0x0300;
	static final int OPTION_POP3_SSL = 0x0400;
	static final int OPTION_IMAP_SSL = 0x0800;
	static final int OPTION_SMTP_SSL = 0x1000;
	static final int OPTION_SMTP_TLS = 0x2000;
    
    EmailAccount(String name)
    {
	Name = name;
	POP3Server = "";
	IMAPServer = "";
	IMAPFolder = "INBOX";
	Account = "";
	PasswordData = DipTool.encodePassword("");
	BaseDirectory = "";
	// New accounts store results and press and send without SMTP authentication.
	Options = OPTION_STORE_RESULTS_AND_PRESS|OPTION_SMTP_AUTHENTICATION_NONE;
	EmailAddress = "";
	SMTPServer = "";
	SMTPAccount = "";
	SMTPPasswordData = DipTool.encodePassword("");
    }
    
    boolean isActive(int option)
    {
	// An option with no bit outside the store mask, including OPTION_STORE_RESULTS which is 0, is
	// checked as a store value at the end.
	if ( (option & ~(OPTION_STORE_MASK)) != 0)
	  {
	      if ( (option & OPTION_SMTP_AUTHENTICATION_MASK) != 0)
		{
		    // Exact comparison of both bits: with Options holding 0x0300, asking for
		    // OPTION_SMTP_AUTHENTICATION_SAME (0x0200) gives false, while asking for the mask
		    // itself gives true.
		    if ( (Options & OPTION_SMTP_AUTHENTICATION_MASK) == option)
		      return true;
		    else
		      return false;
		}
	      else if ( (option & (OPTION_SMTP_TLS|
				   OPTION_SMTP_SSL|
				   OPTION_IMAP|
				   OPTION_GET_MESSAGES_WHEN_OPENING)) != 0)
		{
		    // These options are plain bits with no dependencies.
		    if ( (Options&option) != 0)
		      return true;
		    else
		      return false;
		}
	      else if (option == OPTION_POP3_SSL)
		{
		    // POP3 options count only while IMAP is off, even if their bit is still set.
		    if ( (Options & (OPTION_IMAP|OPTION_POP3_SSL)) == OPTION_POP3_SSL)
		      return true;
		    else
		      return false;
		}
	      else if (option == OPTION_POP3_DELETE_MESSAGES)
		{
		    if ( (Options & (OPTION_IMAP|OPTION_POP3_DELETE_MESSAGES)) == OPTION_POP3_DELETE_MESSAGES)
		      return true;
		    else
		      return false;
		}
	      else if (option == OPTION_IMAP_SSL)
		{
		    // IMAP options also need the IMAP bit.
		    if ( (Options & (OPTION_IMAP|OPTION_IMAP_SSL)) == (OPTION_IMAP|OPTION_IMAP_SSL))
		      return true;
		    else
		      return false;
		}
	      else if (option == OPTION_IMAP_GET_UNREAD_MESSAGES)
		{
		    if ( (Options & (OPTION_IMAP|OPTION_IMAP_GET_UNREAD_MESSAGES)) == (OPTION_IMAP|OPTION_IMAP_GET_UNREAD_MESSAGES))
		      return true;
		    else
		      return false;
		}
	      else if (option == OPTION_IMAP_DELETE_MESSAGES)
		{
		    // Deleting is off while unread-only fetching is on: Options 0x00B0 (IMAP, delete,
		    // unread) gives false here.
		    if ( (Options & (OPTION_IMAP|OPTION_IMAP_GET_UNREAD_MESSAGES|OPTION_IMAP_DELETE_MESSAGES)) == (OPTION_IMAP|OPTION_IMAP_DELETE_MESSAGES))
		      return true;
		    else
		      return false;
		}
	      else
		{
		    assert option == OPTION_IMAP_EXPUNGE_FOLDER : new StringBuffer("Unknown option ").append(option).toString();
		    // Expunging needs IMAP and deleting, and no unread-only mode.
		    if ( (Options & (OPTION_IMAP|OPTION_IMAP_GET_UNREAD_MESSAGES|OPTION_IMAP_DELETE_MESSAGES|OPTION_IMAP_EXPUNGE_FOLDER)) == (OPTION_IMAP|OPTION_IMAP_DELETE_MESSAGES|OPTION_IMAP_EXPUNGE_FOLDER))
		      return true;
		    else
		      return false;
		}
	  }
	else
	  {
	      // Example: the default Options 0x0104 give true for OPTION_STORE_RESULTS_AND_PRESS and
	      // false for OPTION_STORE_RESULTS.
	      if ( (Options & OPTION_STORE_MASK) == option)
		return true;
	      else
		return false;
	  }
    }
    
    String getServer()
    {
	if (isActive(OPTION_IMAP))
	  return IMAPServer;
	else
	  return POP3Server;
    }
    
    String getFolder()
    {
	// In POP3 mode the folder is always INBOX, so the configured folder matters only for IMAP.
	if (isActive(OPTION_IMAP))
	  return IMAPFolder;
	else
	  return "INBOX";
    }
    
    String getName()
    {
	return Name;
    }
    
    void setName(String name)
    {
	Name = name;
	HashCode = 0;
    }
    
    public boolean equals(Object obj)
    {
	if (obj == this ||
	    (obj instanceof EmailAccount &&
	     compareTo(obj) == 0))
	  return true;
	else
	  return false;
    }
    
    public int compareTo(Object obj)
    {
	// Case-insensitive order by name; obj must be an EmailAccount, otherwise the cast throws
	// ClassCastException.
	return Name.compareToIgnoreCase(((EmailAccount)obj).Name);
    }
    
    public int hashCode()
    {
	// A name whose hash is 0 is recomputed on each call; the cache is transient, so it is rebuilt
	// after loading.
	if (HashCode == 0)
	  HashCode = StringHelper.CASE_NORMALIZER.hashCode(Name);
	
	return HashCode;
    }
    
    public String toString()
    {
	return Name;
    }
    
    /**
     * Writes an accepted message as a text file below BaseDirectory and returns its full path, or
     * null when its type is not stored under the current store option. lastNumbers maps a
     * directory's canonical path to the last number given out, so only the first message for a
     * directory in one fetch scans the existing files.
     */
    private String storeMessage(JudgeEmailMessage msg, Map lastNumbers) throws IOException
    {
	// Check message type
	switch (msg.getType())
	  {
	  case JudgeEmailMessage.TYPE_RESULT:
	      break;
	  case JudgeEmailMessage.TYPE_PRESS:
	      // Press is skipped only in results-only mode.
	      if (isActive(OPTION_STORE_RESULTS))
		return null;
	      break;
	  case JudgeEmailMessage.TYPE_GAME:
	      if (!isActive(OPTION_STORE_ALL))
		return null;
	      break;
	  case JudgeEmailMessage.TYPE_OTHER:
	      return null;
	  default:
	      assert false : "Unknown message type";
	      break;
	  }
	// Directory name is the lower-cased game name followed by the judge in brackets.
	String dirName = new StringBuffer(msg.getGame().toLowerCase()).append(" (").append(msg.getJudge()).append(')').toString();
	// replace path separators, so the directory stays inside the base directory
	dirName = dirName.replace('\\', ' ');
	dirName = dirName.replace('/', ' ');
	dirName = dirName.replace(File.separatorChar, ' ');
	File dir = new File(BaseDirectory, dirName);
	// for 1. message for that game
	dir.mkdir();
	String path = dir.getCanonicalPath();
	
	// Check for previous messages
	Long storedNumber = (Long)lastNumbers.get(path);
	long lastNumber;
	if (storedNumber != null)
	  lastNumber = storedNumber.longValue();
	else
	  {
	      lastNumber = 0;
	      // First message for that directory, so check for existing messages
	      File[] files = dir.listFiles();
	      if (files == null)
		throw new IOException(new StringBuffer("Cannot create the directory '").append(dir).append("'").toString());
	      for (int i = 0;i < files.length;i++)
		{
		    String fileName = files[i].getName();
		    int pos;
		    // Counts the leading digits of the file name.
		    for (pos = 0;pos < fileName.length() && (fileName.charAt(pos) >= '0' && fileName.charAt(pos) <= '9');pos++);
		    if (pos > 0)
		      {
			// At most 17 digits are parsed, so the value fits a long; longer digit runs are
			// ignored.
			if (pos < 18)
			  {
			      long number = Long.parseLong(fileName.substring(0, pos));
			      if (number > lastNumber)
				lastNumber = number;
			  }
		      }
		}
	  }
	// Align to ten's
	lastNumber = lastNumber - (lastNumber % 10) + 10;
	// lastNumber has just been rounded down to a multiple of ten plus 10: 37 gives 40, 40 gives
	// 50, an empty directory gives 10. Storing it lets the next message in this fetch continue
	// from there.
	lastNumbers.put(path, new Long(lastNumber));
	// Store with higher number
	String text = String.valueOf(lastNumber);
	// Padded to five digits, so 40 becomes 00040 and the file is named like "00040 - subject.txt";
	// longer numbers are not cut.
	if (text.length() < 5)
	  text = new StringBuffer(StringHelper.repeat("0", 5 - text.length())).append(text).toString();
	text = new StringBuffer(text).append(" - ").append(msg.getSubject()).toString();
	// replace invalid filename characters
	text = text.replace('\\', ' ');
	text = text.replace('/', ' ');
	text = text.replace(':', ' ');
	text = text.replace('*', ' ');
	text = text.replace('?', ' ');
	text = text.replace('"', ' ');
	text = text.replace('<', ' ');
	text = text.replace('>', ' ');
	text = text.replace('|', ' ');
	text = StringHelper.normalize(text);
	text = new StringBuffer(text).append(".txt").toString();
	String msgText = msg.toString();
	text = new StringBuffer(path).append(File.separator).append(text).toString();
	FileOutputStream out = new FileOutputStream(text);
	try
	  {
	      // Written as ISO-8859-1 bytes; characters outside that set become '?'.
	      out.write(msgText.getBytes("ISO-8859-1"));
	  }
	finally
	  {
	      out.close();
	  }
	return text;
    }
    
    /**
     * Returns the user name, the password to use and, in the third slot, a password to keep for
     * the session only (else null), or null when the user cancels or enters no password. smtp
     * selects the SMTP account and password instead of the POP3/IMAP ones. The third slot is not
     * stored here: callers keep it after a successful login, so a wrong password is not
     * remembered.
     */
    private String[] getLogin(Window parent, boolean smtp, String server)
    {
	// Account, password, session password (String[3])
	String[] result = new String[3];
	String oldPassword;
	if (!smtp)
	  {
	      result[0] = Account;
	      oldPassword = DipTool.decodePassword(PasswordData);
	  }
	else
	  {
	      result[0] = SMTPAccount;
	      oldPassword = DipTool.decodePassword(SMTPPasswordData);
	  }
	// Check if password not save in properties
	if (oldPassword.length() == 0)
	  {
	      // No saved password: fall back to the session password and ask only when that is null
	      // too.
	      if (!smtp)
		oldPassword = SessionPassword;
	      else
		oldPassword = SMTPSessionPassword;
	      if (oldPassword == null)
		{
		    // Show dialog
		    JPasswordField pass = new JPasswordField();
		    JCheckBox check = new JCheckBox("Save the password in the e-mail account properties");
		    JOptionPane pane;
		    if (!smtp)
		      pane = new JOptionPane(new Object[]{
			new StringBuffer("Please enter the password for the account ").append(Name).append(" (").append(Account).append(" on ").append(server).append(").").toString(),
			pass,
			check}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		    else
		      pane = new JOptionPane(new Object[]{
			new StringBuffer("Please enter the password for the account ").append(Name).append(" (").append(SMTPAccount).append(" on ").append(server).append(").").toString(),
			pass,
			check}, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		    // The option pane's dialog is modal, so show blocks until the user closes it.
		    JDialog dialog = pane.createDialog(parent, Name);
		    // for waiting:
		    dialog.show();
		    dialog.dispose();
		    oldPassword = new String(pass.getPassword()).trim();
		    // getValue is null when the dialog is closed without a button; an empty password
		    // counts as a cancel.
		    if (pane.getValue() != null && ((Integer)pane.getValue()).intValue() == JOptionPane.OK_OPTION &&
			oldPassword.length() != 0)
		      {
			// Enter a password
			if (check.isSelected())
			  {
			      // Save password
			      if (!smtp)
				PasswordData = DipTool.encodePassword(oldPassword);
			      else
				SMTPPasswordData = DipTool.encodePassword(oldPassword);
			      // A saved password goes straight into the account data, while an unsaved one is
			      // returned for the caller to keep for the session.
			      DipTool.changed();
			  }
			else
			  {
			      // Save password for session
			      result[2] = oldPassword;
			  }
		    }
		    else
		      // canceled
		      return null;
		}
	  }
	result[1] = oldPassword;
	return result;
    }
    
    public boolean canGetMessages()
    {
	// Tests the server of the protocol currently selected by the IMAP option.
	if (getServer().length() != 0)
	  return true;
	else
	  return false;
    }
    
    /**
     * Returns status and error lines for display; a MessagingException or an IOException while
     * storing is turned into such a line instead of being thrown. Synchronized, so two fetches on
     * one account do not interleave over the session password and file numbering.
     */
    public synchronized Collection getMessages(JFrame frame, ModalProgressMonitor monitor)
    {
	// Error and status messages
	Collection messages = new ArrayList();
	// Files of the stored messages
	SortedSet checkGames = new TreeSet();
	
	if (!canGetMessages())
	  {
	      messages.add(new StringBuffer(Name).append(": server not set in the properties").toString());
	      return messages;
	  }
	
	// Check to open connection
	if (monitor != null)
	  {
	      monitor.setMessage(new StringBuffer(Name).append(": Connecting").toString());
	      monitor.setNote(getServer(), false);
	  }
	
	// Get account data
	String[] accData;
	// The password dialog is parented on the progress dialog when there is one, so it appears
	// above it.
	if (monitor != null)
	  accData = getLogin(monitor.getDialog(), false, getServer());
	else
	  accData = getLogin(frame, false, getServer());
	if (accData == null)
	  {
	      messages.add(new StringBuffer(Name).append(": canceled by the user").toString());
	      return messages;
	  }
	// Per-directory last file numbers, shared by all storeMessage calls of this fetch.
	TreeMap dirFiles = new TreeMap();
	try
	  {
	      // Create properties
		Properties prop = new Properties();
		
		if (isActive(OPTION_IMAP))
		  {
			  // With SSL only the socket factory port is set; 0 means 993 for IMAP over SSL, 143
			  // for IMAP, 995 for POP3 over SSL and 110 for POP3.
			  if (isActive(OPTION_IMAP_SSL))
              {
			      prop.put("mail.imap.socketFactory.port", Integer.toString(
		                IMAPPort == 0 ? 993 : IMAPPort));
			      prop.put("mail.imap.socketFactory.class",
			                      "javax.net.ssl.SSLSocketFactory");
			      prop.put("mail.imap.socketFactory.fallback", "false");
              } 
		      else
              {
		          prop.put("mail.imap.port", Integer.toString(
		                IMAPPort == 0 ? 143 : IMAPPort));
              }
		  } else {
        	      if (isActive(OPTION_POP3_SSL)) {
                      prop.put("mail.pop3.socketFactory.port", Integer.toString(POP3Port == 0 ? 995
                          : POP3Port));
                      prop.put("mail.pop3.socketFactory.class",
                          "javax.net.ssl.SSLSocketFactory");
                      prop.put("mail.pop3.socketFactory.fallback", "false");
        	      } else {
                      prop.put("mail.pop3.port", Integer.toString(POP3Port == 0 ? 110 : POP3Port));
        	      }
        	  }
        		
      	  // No authenticator is needed: user name and password go directly to connect.
      	  Session sess = Session.getInstance(prop, null);
      		
      	  // Try to connect POP3 or IMAP
      	  Store store;
      	  if (isActive(OPTION_IMAP))
      	      store = sess.getStore("imap");
      	  else
      	      store = sess.getStore("pop3");
      		
      	  // Connect
      	  store.connect(getServer(), accData[0], accData[1]);
      		
      	  try
              {
          		// The connect succeeded, so a password meant for this session only is kept now.
          		if (accData[2] != null)
          		    SessionPassword = accData[2];
          		
                	// get default folder
                    Folder folder = store.getFolder(getFolder());
                	    
                	    // Check folder
                	    if (!folder.exists())
                	      messages.add(new StringBuffer(Name).append(": The folder ").append(getFolder()).append(" doesn't exist").toString());
                	    else if ((folder.getType() & Folder.HOLDS_MESSAGES) == Folder.HOLDS_MESSAGES)
                	      {
                		  // Open folder
                		  if (monitor != null)
                		    monitor.setMessage(new StringBuffer(Name).append(": Downloading").toString());
                		  // Opened read-write so flags can be changed and deleted messages removed
                		  // on close.
                		  folder.open(Folder.READ_WRITE);
                
                        		    // Get messages
                        		    Message[] msgs;
                        		    if (isActive(OPTION_IMAP))
                        		      {
                        			  // Only get messages not deleted
                        			  Flags flags = new Flags();
                        			  flags.add(Flags.Flag.DELETED);
                        			  // or are read
                        			  if (isActive(OPTION_IMAP_GET_UNREAD_MESSAGES))
                        			    flags.add(Flags.Flag.SEEN);
                        			  // FlagTerm with false matches messages lacking these flags:
                        			  // deleted ones are skipped and, in unread-only mode, read
                        			  // ones too.
                        			  msgs = folder.search(new FlagTerm(flags, false));
                        		      }
                        		    else
                        		      msgs = folder.getMessages();
                        		    // Handle messages
                        		    boolean deleteMessages = false;
                        		    ArrayList askMessages = new ArrayList();
                        		    ArrayList askMessagesSource = new ArrayList();
                        		    for (int i = 0;i < msgs.length;i++)
                        		      {
                        			  Message msg = msgs[i];
                        			  String subject = msg.getSubject();
                        			  // Cancelling only ends the loop; messages already handled
                        			  // keep their flags, the folder is still closed and the
                        			  // stored files are still scanned.
                        			  if (monitor != null)
                        			    {
                        				// Cancel?
                        				if (monitor.isCanceled())
                        				  break;
                        				monitor.setNote(subject, false);
                        			    }
                        			  // Check for seen message
                        			  boolean mustSetSeen = false;
                        			  // Remembers that the message was unread, so its seen flag
                        			  // can be cleared again if it is not handled.
                        			  if (isActive(OPTION_IMAP) &&
                        			      !msg.getFlags().contains(Flags.Flag.SEEN))
                        			    mustSetSeen = true;
                        			  // Parsed against the judges configured in the preferences; a
                        			  // non-null error marks it invalid.
                        			  JudgeEmailMessage judgeMessage = new JudgeEmailMessage(msg, DipTool.Preferences.Judges);
                        			  if (judgeMessage.getError() == null)
                        			    {
                        				// Valid message
                        				try
                        				  {
                        				      String fileName = storeMessage(judgeMessage, dirFiles);
                        				      if (fileName != null)
                        					checkGames.add(fileName);
                        				      // Delete message
                        				      if (isActive(OPTION_IMAP_DELETE_MESSAGES) ||
                        					  isActive(OPTION_POP3_DELETE_MESSAGES))
                        					{
                        					    // Only marked here; the message is removed when the
                        					    // folder is closed with expunge.
                        					    msg.setFlag(Flags.Flag.DELETED, true);
                        					    // This makes the final folder close expunge: always
                        					    // for POP3, for IMAP only with the expunge option.
                        					    deleteMessages = true;
                        					}
                        				  }
                        				catch (IOException exc)
                        				  {
                        				      // IO-problem during message storage
                        				      messages.add(new StringBuffer(Name).append(": ").append(StringHelper.getMessage(exc)).toString());
                        				      // Clearing the seen flag leaves a message that
                        				      // failed to store unread for the next fetch.
                        				      if (mustSetSeen)
                        						msg.setFlag(Flags.Flag.SEEN, false);
                        				  }
                        			    }
                        			  else
                        			    {
                        				// Invalid message
                        				if (isActive(OPTION_IMAP_DELETE_MESSAGES) ||
                        				    isActive(OPTION_IMAP_GET_UNREAD_MESSAGES) ||
                        				    isActive(OPTION_POP3_DELETE_MESSAGES))
                        				  // Ask user for action
                        				  {
                        				      // Kept in two lists at matching positions and handed
                        				      // to DeleteMessageDialog once all messages are
                        				      // handled.
                        				      askMessages.add(judgeMessage);
                        				      askMessagesSource.add(msg);
                        				  }
                        				else
                        				  // Report the error
                        				  messages.add(new StringBuffer(Name).append(": Message '").append(subject).append("': ").append(judgeMessage.getError()).toString());
                        				
                        				// Check for seen message
                        				if (mustSetSeen)
                        				  // Reset seen flag for message until we ask
                        				  msg.setFlag(Flags.Flag.SEEN, false);
                        			    }
                        			  if (monitor != null)
                        			    monitor.setProgress(i + 1, msgs.length);
                        		      }
                        		    
                        		    // Ask user for deletion of non valid adjudicator messages
                        		    if (!askMessages.isEmpty())
                        		      {
                        			  if (monitor != null)
                        			    DeleteMessageDialog.show(monitor.getDialog(), this, askMessages, askMessagesSource);
                        			  else
                        			    DeleteMessageDialog.show(frame, this, askMessages, askMessagesSource);
                        			  // Each entry still not null after the dialog is deleted when
                        			  // a delete option is on, otherwise marked read so
                        			  // unread-only fetching skips it next time.
                        			  for (Iterator i = askMessagesSource.iterator();i.hasNext();)
                        			    {
                        				Message msg = (Message)i.next();
                        				if (msg != null)
                        				  {
                        				      if (isActive(OPTION_IMAP_DELETE_MESSAGES) ||
                        					  isActive(OPTION_POP3_DELETE_MESSAGES))
                        					{
                        					    // Delete message
                        					    msg.setFlag(Flags.Flag.DELETED, true);
                        					    deleteMessages = true;
                        					}
                        				      else
                        					{
                        					    // Set as read
                        					    msg.setFlag(Flags.Flag.SEEN, true);
                        					}
                        				  }
                        			    }
                        		      }
                        		    
                        		    // Close folder, delete messages if needed
                        		    folder.close(deleteMessages && (!isActive(OPTION_IMAP) || isActive(OPTION_IMAP_EXPUNGE_FOLDER)));
                	      }
                	    else
                	      messages.add(new StringBuffer(Name).append(": The folder ").append(getFolder()).append(" cannot hold messages").toString());
              } catch (MessagingException exc) {
        	    // Close server
          	    try {
          	        // On a mail error the store is closed, ignoring any failure there, and the
          	        // error is rethrown to the outer handler, which reports it.
          	        store.close();
          	    } catch (Exception exc2) {
          	    }
                throw exc;
        	  }
      	  // Close store
      	  store.close();
              
	  }
      catch (MessagingException exc)
	  {
	      // Groups below still scan whatever files were stored before the error.
	      messages.add(new StringBuffer(Name).append(": ").append(StringHelper.getMessage(exc)).toString());
	  }
      
      // Let the groups scan the stored messages
      for (DipGameGroup dg : (Collection<DipGameGroup>) DipTool.CurrentDTF.Groups.values()) {
          // Each game group scans the sorted set of stored file paths and adds its own status
          // lines.
          messages.addAll(dg.scan(checkGames));
      }
      
      return messages;
    }
    
    public boolean canSendMessage()
    {
	if (SMTPServer.length() != 0)
	  return true;
	else
	  return false;
    }
    
    public boolean isSMTPPasswordUnknown()
    {
	// True only when authentication is on and the account it uses has neither a saved (non-empty)
	// nor a session password; SAME checks the POP3/IMAP password.
	if (isActive(OPTION_SMTP_AUTHENTICATION_NONE))
	  return false;
	else if (isActive(OPTION_SMTP_AUTHENTICATION_SAME))
	  {
	      if (DipTool.decodePassword(PasswordData).length() == 0 && SessionPassword == null)
		return true;
	      else
		return false;
	  }
	else
	  {
	      if (DipTool.decodePassword(SMTPPasswordData).length() == 0 && SMTPSessionPassword == null)
		return true;
	      else
		return false;
	  }
    }
    
    public void sendMessage(Window parent, String recipient, String subject, String content, String password, boolean save) throws MessagingException
    {
	if (!canSendMessage())
	  throw new MessagingException(new StringBuffer(Name).append(": SMTP server not set in the properties").toString());
		
	Session sess;
	String[] accData;
	
	Properties prop = new Properties();
	prop.put("mail.smtp.host", SMTPServer);
        // SSL is checked first, so it wins when both SSL and TLS bits are set; default ports are
        // 465, 587 with STARTTLS, and 25.
        if (isActive(EmailAccount.OPTION_SMTP_SSL)) {
            prop.put("mail.smtp.socketFactory.port", Integer.toString(
                SMTPPort == 0 ? 465 : SMTPPort));
            prop.put("mail.smtp.socketFactory.class",
                    "javax.net.ssl.SSLSocketFactory");
            prop.put("mail.smtp.socketFactory.fallback", "false");
        } else if (isActive(EmailAccount.OPTION_SMTP_TLS)) {
            prop.put("mail.smtp.port", Integer.toString(SMTPPort == 0 ? 587 : SMTPPort));
            prop.put("mail.smtp.starttls.enable","true");
        } else {
            prop.put("mail.smtp.port", Integer.toString(SMTPPort == 0 ? 25 : SMTPPort));
        }

	// isActive(OPTION_SMTP_AUTHENTICATION_MASK) is true only for DIFFERENT, so the getLogin call
	// below reads the SMTP account for DIFFERENT and the POP3/IMAP account and password for SAME.
	if (isActive(EmailAccount.OPTION_SMTP_AUTHENTICATION_NONE))
	  {
	      sess = Session.getInstance(prop, null);
	      accData = null;
	  } 
	else
	  {
	      // Get password
	      if (isSMTPPasswordUnknown() && password != null)
		{
		    // Use the given password
		    accData = new String[3];
		    // A caller-supplied password is used only when no password is known; save decides
		    // whether it is kept for the session after sending.
		    if (isActive(EmailAccount.OPTION_SMTP_AUTHENTICATION_SAME))
		      accData[0] = Account;
		    else
		      accData[0] = SMTPAccount;
		    accData[1] = password;
		    // Keep the password for the session?
		    if (save)
		      accData[2] = password;
		}
	      else
		// Use the known password or ask for it
		accData = getLogin(parent, isActive(EmailAccount.OPTION_SMTP_AUTHENTICATION_MASK), SMTPServer);
	      // Check cancel
	      if (accData == null)
		throw new MessagingException(new StringBuffer(Name).append(": canceled by the user").toString());
	      
	      prop.put("mail.smtp.auth", "true");
		// The final copy lets the anonymous Authenticator reach the login.
		final String[] login = accData;
	      sess = Session.getInstance(prop, new Authenticator()
	      {
		  public PasswordAuthentication getPasswordAuthentication()
		  { 
		      return new PasswordAuthentication(login[0], login[1]);
		  }
	      });
	  }
	
	Message msg = new MimeMessage(sess);
	msg.setFrom(new InternetAddress(EmailAddress));
	msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
	msg.setSubject(subject);
	msg.setText(content);
	msg.setSentDate(new Date());
	
	Transport.send(msg);
	
	// Reached only if Transport.send did not throw, so a session password is kept only after a
	// successful send, in the field matching the account used.
	if (accData != null && accData[2] != null)
	    // Save password for session
	    if (isActive(EmailAccount.OPTION_SMTP_AUTHENTICATION_SAME))
	      SessionPassword = accData[2];
	    else
	      SMTPSessionPassword = accData[2];
    }
    
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
    {
	// Settings written before the SMTP fields existed load them as null or 0; they get the same
	// defaults as a new account, and a missing SMTP authentication value becomes NONE. Transient
	// fields start as null or 0.
	stream.defaultReadObject();
	
	// Check if loaded from old properties
	if (EmailAddress == null)
	  EmailAddress = "";
	if (SMTPServer == null)
	  SMTPServer = "";
	if (SMTPAccount == null)
	  SMTPAccount = "";
	if (SMTPPasswordData == null)
	  SMTPPasswordData = DipTool.encodePassword("");
	if ( (Options & OPTION_SMTP_AUTHENTICATION_MASK) == 0)
	  Options |= OPTION_SMTP_AUTHENTICATION_NONE;
    }
    
}
