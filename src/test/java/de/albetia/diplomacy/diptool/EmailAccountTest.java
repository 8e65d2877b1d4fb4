/*
 * Runs the mail side of EmailAccount against a GreenMail server in the same process. setUp starts
 * SMTP, POP3 and IMAP servers, points a fresh account at their ports, and installs that account
 * and one scanning group as the tool's current file; tearDown stops the servers. The fetch tests
 * deliver the sample mbox to the player's mailbox and call getMessages. They then compare the
 * stored folder byte for byte with the sample folder and check the game the group read from it.
 * The send tests read the sample game, open a CommandsDialog on the Swing event thread, fill its
 * password fields through a component walk and check what reached the server.
 */
package de.albetia.diplomacy.diptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.albetia.diplomacy.game.Order;
import de.albetia.diplomacy.map.Phase;
import de.albetia.util.MBoxReader;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The e-mail jobs of the main window against GreenMail on free local ports. */
public class EmailAccountTest {
	/** The sample mails. */
	private static final File MAILS = new File("src/test/resources/judge-mail");
	
	/**
	 * JUnit makes a new empty folder before each test and deletes it afterwards, so every test
	 * stores mail into its own base directory.
	 */
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();
	
	private GreenMail Mail;
	private GreenMailUser Player;
	private EmailAccount Account;
	private DipGameGroup Group;
	
	/** A file with an account and a group that scans the account's folder, as the dialogs make them. */
	@Before
	public void setUp() throws Exception {
		// Port 0 lets each server take a free port, and the real ports are read back from the
		// started servers below, so start must come before those reads.
		Mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", "smtp"),
			new ServerSetup(0, "127.0.0.1", "pop3"), new ServerSetup(0, "127.0.0.1", "imap") });
		Mail.start();
		// The login and password set here are the ones the account uses for POP3 and IMAP, and for
		// SMTP authentication in the last test.
		Player = Mail.setUser("player@localhost", "player", "secret");
		
		Account = new EmailAccount("Player");
		Account.POP3Server = "127.0.0.1";
		Account.POP3Port = Mail.getPop3().getPort();
		Account.IMAPServer = "127.0.0.1";
		Account.IMAPPort = Mail.getImap().getPort();
		Account.Account = "player";
		// The account holds its password only in encoded form, so the mailbox password goes
		// through encodePassword.
		Account.PasswordData = DipTool.encodePassword("secret");
		Account.BaseDirectory = Folder.newFolder("mail").getCanonicalPath();
		Account.EmailAddress = "player@localhost";
		Account.SMTPServer = "127.0.0.1";
		Account.SMTPPort = Mail.getSmtp().getPort();
		
		Group = new DipGameGroup("Test");
		// The group scans exactly the account's base directory, which is how mails stored by
		// getMessages end up read into its game.
		Group.ScanDirectories = Collections.singleton(new File(Account.BaseDirectory));
		// getMessages and the dialogs find the account and group through this static current file,
		// so it is replaced for every test; the case-insensitive maps match names regardless of
		// case.
		DipTool.CurrentDTF = new DipToolFile();
		SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		groups.put(Group.getName(), Group);
		DipTool.CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
		SortedMap accounts = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		accounts.put(Account.getName(), Account);
		DipTool.CurrentDTF.Accounts = Collections.unmodifiableSortedMap(accounts);
	}
	
	@After
	public void tearDown() {
		Mail.stop();
	}
	
	/** Puts the sample mails into the player's mailbox. */
	private void deliverSamples() throws Exception {
		MBoxReader mbox = new MBoxReader(new FileInputStream(new File(MAILS, "testgame.mbox")));
		// Each mbox entry is turned back into bytes with ISO-8859-1, which maps every char to one
		// byte, so the mails arrive exactly as they are in the mbox.
		for (String text = mbox.readMessage(); text != null; text = mbox.readMessage())
			Player.deliver(new MimeMessage((Session) null, new java.io.ByteArrayInputStream(text.getBytes("ISO-8859-1"))));
		mbox.close();
	}
	
	/** Stored byte for byte as the sample folder has them, and read into the group's game. */
	private void assertStoredAndRead(Collection errors) throws Exception {
		// Copying into an ArrayList lets List equality compare with the empty list, and a failure
		// prints the reported errors.
		assertEquals(Collections.EMPTY_LIST, new ArrayList(errors));
		File expected = new File(MAILS, "testgame (USDP)");
		File stored = new File(Account.BaseDirectory, "testgame (USDP)");
		String[] names = expected.list();
		Arrays.sort(names);
		String[] storedNames = stored.list();
		Arrays.sort(storedNames);
		// The sorted file names must match first, so the pairwise text comparison below lines up
		// file by file.
		assertEquals(Arrays.asList(names), Arrays.asList(storedNames));
		// GreenMail hands out a body without its last line end (POP3: only after an empty line).
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], text(new File(expected, names[i])), text(new File(stored, names[i])));
		
		// The 13 read files match the 13 sample mails, and the five turns end with the spring
		// movement of the second year.
		DipGame game = (DipGame) Group.getGame("testgame", "USDP");
		assertEquals(13, game.ReadFiles.size());
		assertEquals("France", game.getIdentity().getName());
		assertEquals(5, game.getTurns().size());
		assertEquals(new Phase("S1902M"), game.getMostRecentTurn().getPhase());
	}
	
	private static String text(File file) throws Exception {
		// Strips any run of trailing CRLF pairs, so "body\r\n\r\n" becomes "body" and the server's
		// dropped final line end does not count as a difference.
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").replaceFirst("(\\r\\n)+$", "");
	}
	
	@Test
	public void getMessagesOverPop3() throws Exception {
		deliverSamples();
		// A base directory that does not exist: each mail is reported and stays on the server.
		String base = Account.BaseDirectory;
		// The path nests under a folder that has not been created, so all 13 sample mails fail,
		// each error beginning with the account name.
		Account.BaseDirectory = new File(base, "missing/mail").getPath();
		Collection errors = Account.getMessages(null, null);
		assertEquals(13, errors.size());
		assertTrue(errors.toString(), errors.iterator().next().toString().startsWith("Player: Cannot create the directory"));
		// With the real directory back, the same 13 mails are fetched and stored, and this second
		// run must report no errors.
		Account.BaseDirectory = base;
		assertStoredAndRead(Account.getMessages(null, null));
		// Without the delete option the mails stay; the group does not read its files again.
		assertEquals(13, Mail.getReceivedMessages().length);
	}
	
	@Test
	public void getMessagesOverImap() throws Exception {
		// Both flags are added with |= so other option bits stay as set; with them the account
		// reads over IMAP and only fetches unread mails.
		Account.Options |= EmailAccount.OPTION_IMAP | EmailAccount.OPTION_IMAP_GET_UNREAD_MESSAGES;
		deliverSamples();
		assertStoredAndRead(Account.getMessages(null, null));
		// Read mails are not fetched again.
		assertTrue(Account.getMessages(null, null).isEmpty());
		// The second fetch added no files, so the folder still holds the 13 mails of the first.
		assertEquals(13, new File(Account.BaseDirectory, "testgame (USDP)").list().length);
	}
	
	@Test
	public void mailFromUnknownSenderIsReportedNotStored() throws Exception {
		// The sender is not among the known judge addresses, so the mail must be refused before
		// anything is stored.
		MimeMessage msg = new MimeMessage((Session) null);
		msg.setFrom("someone@example.org");
		msg.setSubject("USDP:testgame - S1901M Results");
		msg.setSentDate(new java.util.Date());
		msg.setText("Hello");
		Player.deliver(msg);
		Collection errors = Account.getMessages(null, null);
		// The error text starts with the account name and quotes the subject of the refused mail.
		assertEquals(Collections.singletonList("Player: Message 'USDP:testgame - S1901M Results': Unknown judge e-mail address (you can edit the judges in the preferences dialog)"),
			new ArrayList(errors));
		// An empty base directory shows that no game folder was created for the refused mail.
		assertEquals(0, new File(Account.BaseDirectory).list().length);
	}
	
	/** The game read from the samples, with the account and role set as in the game dialog. */
	private DipGame readGame() throws Exception {
		// Reads the sample folder straight from disk, without the mail server, then binds the game
		// to the test account so sending uses its SMTP settings.
		Group.read(Collections.singletonList(new File(MAILS, "testgame (USDP)")), false, null);
		DipGame game = (DipGame) Group.getGame("testgame", "USDP");
		game.setEmailAccount(Account);
		return game;
	}
	
	/** Fills the password fields of the open orders or commands dialog and presses Send. */
	private void send(final String[] passwords) throws Exception {
		// Swing components are touched only on the event thread. invokeAndWait blocks until the
		// run ends, and an assertion error thrown inside comes back wrapped in an
		// InvocationTargetException, so the test still fails.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++) {
					if (windows[i] instanceof CommandsDialog && windows[i].isShowing()) {
						// Password fields are collected in component order and passwords[n] fills
						// the n-th one; a one-element array carries the Send button out of the
						// recursive find.
						List fields = new ArrayList();
						AbstractButton[] send = new AbstractButton[1];
						find(windows[i], fields, send);
						for (int n = 0; n < passwords.length; n++)
							((JPasswordField) fields.get(n)).setText(passwords[n]);
						send[0].doClick();
						// Pressing Send must close the dialog; one still showing means the send
						// did not go through.
						assertFalse("dialog closed", windows[i].isShowing());
					}
				}
			}
		});
	}
	
	/**
	 * The order of checks matters: a JPasswordField and a button are containers too, so they are
	 * taken before the general container case and never searched into. If several buttons read
	 * "Send", the last one found wins.
	 */
	private static void find(Container container, List fields, AbstractButton[] send) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof JPasswordField)
				fields.add(components[i]);
			else if (components[i] instanceof AbstractButton && "Send".equals(((AbstractButton) components[i]).getText()))
				send[0] = (AbstractButton) components[i];
			else if (components[i] instanceof Container)
				find((Container) components[i], fields, send);
		}
	}
	
	/** The path of the menu item: the role's orders of the turn, sent to the game's judge. */
	@Test
	public void sendOrdersDeliversSignonToTheJudge() throws Exception {
		final DipGame game = readGame();
		final DipTurn turn = (DipTurn) game.getTurn(1);
		final List orders = new ArrayList();
		// Only the identity's own orders without the no-order flag are sent. The country is
		// compared by reference, so it must be the same Country object the orders hold.
		for (Iterator i = turn.getOrders().iterator(); i.hasNext();) {
			Order order = (Order) i.next();
			if (order.getCountry() == game.getIdentity() && (order.getResult() & Order.RESULT_NOORDER) == 0)
				orders.add(order);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				CommandsDialog.show(null, game, turn, orders, game.getJudge());
			}
		});
		send(new String[] { "pw" });
		
		// Only mail addressed to the judge's domain is counted, so the single message here is the
		// dialog's send.
		MimeMessage[] msgs = Mail.getReceivedMessagesForDomain("diplom.org");
		assertEquals(1, msgs.length);
		assertEquals("dpjudge@diplom.org", msgs[0].getAllRecipients()[0].toString());
		assertEquals("player@localhost", msgs[0].getFrom()[0].toString());
		assertEquals("Orders testgame S1901M", msgs[0].getSubject());
		// The body is the signon line with the typed password, the three French orders of the turn
		// and the signoff; trim drops any final line end the server adds.
		assertEquals("SIGNON Ftestgame pw\r\nF Bre-Mao\r\nA Mar S A Par-Bur\r\nA Par-Bur\r\nSIGNOFF", ((String) msgs[0].getContent()).trim());
		// Sending marks both the edited turn and the most recent turn as sent.
		assertTrue(turn.areOrdersSend());
		assertTrue(((DipTurn) game.getMostRecentTurn()).areOrdersSend());
	}
	
	@Test
	public void sendCommandsWithSmtpAuthentication() throws Exception {
		final DipGame game = readGame();
		// The game's own password is stored here, so the signon line uses it rather than anything
		// typed into the dialog.
		game.PasswordData = DipTool.encodePassword("pw");
		// Because & binds tighter than |, this first clears every SMTP authentication bit and then
		// sets the separate-account mode, leaving the other options unchanged.
		Account.Options = Account.Options & ~EmailAccount.OPTION_SMTP_AUTHENTICATION_MASK | EmailAccount.OPTION_SMTP_AUTHENTICATION_DIFFERENT;
		Account.SMTPAccount = "player";
		try {
			// With a wrong password the server must refuse the login and sendMessage must throw;
			// reaching the next line fails the test.
			Account.sendMessage(null, "dpjudge@diplom.org", "Commands testgame", "x", "wrong", false);
			assertTrue("refused", false);
		} catch (MessagingException e) {
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// With no turn and no orders, the dialog sends only the signon and signoff lines.
				CommandsDialog.show(null, game, null, null, game.getJudge());
			}
		});
		// The one field filled gets the mailbox password for the SMTP login, while the body below
		// still shows the game password in the signon.
		send(new String[] { "secret" });
		
		MimeMessage[] msgs = Mail.getReceivedMessagesForDomain("diplom.org");
		assertEquals(1, msgs.length);
		assertEquals("Commands testgame", msgs[0].getSubject());
		assertEquals("SIGNON Ftestgame pw\r\nSIGNOFF", ((String) msgs[0].getContent()).trim());
	}
}
