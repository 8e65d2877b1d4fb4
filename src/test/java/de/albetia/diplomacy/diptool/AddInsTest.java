package de.albetia.diplomacy.diptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the two add-ins on the sample game the way the menu does, answering their dialogs.
 */
public class AddInsTest {

	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();

	private DipGameGroup Group;

	/** The texts of the message dialogs that were answered. */
	private List Messages = Collections.synchronizedList(new ArrayList());

	private Thread Answerer;

	private String Directory;

	/** A directory in the way of a page; a message removes it, and the options are confirmed again. */
	private File Blocker;

	@Before
	public void setUp() throws Exception {
		Group = new DipGameGroup("Test");
		DipTool.CurrentDTF = new DipToolFile();
		SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		groups.put(Group.getName(), Group);
		DipTool.CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
		assertEquals("[]", Group.read(Collections.singletonList(new File("src/test/resources/judge-mail/testgame (USDP)")), false, null).toString());

		// Answers every option pane with its first option and fills in and confirms the web
		// add-in's options.
		Answerer = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answer();
							}
						});
						Thread.sleep(100);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		Answerer.start();
	}

	@After
	public void tearDown() {
		Answerer.interrupt();
	}

	private void answer() {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (!(windows[i] instanceof JDialog) || !windows[i].isShowing())
				continue;
			JDialog dialog = (JDialog) windows[i];
			JOptionPane pane = (JOptionPane) find(dialog, JOptionPane.class);
			// The progress monitor is left alone.
			if (pane != null && find(pane, JProgressBar.class) != null)
				continue;
			if (pane != null) {
				JTextArea area = (JTextArea) find(pane, JTextArea.class);
				Messages.add(area != null ? area.getText() : String.valueOf(pane.getMessage()));
				pane.setValue(new Integer(JOptionPane.YES_OPTION));
				if (Blocker != null && Blocker.delete()) {
					Directory = Blocker.getParentFile().getParent();
					Blocker = null;
				}
			} else if (dialog.getTitle().equals("DipTool Web Add-In") && Directory != null) {
				((JTextField) find(dialog, JTextField.class)).setText(Directory);
				Directory = null;
				final JButton ok = dialog.getRootPane().getDefaultButton();
				// Later, so that a message the add-in shows is answered too.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						ok.doClick();
					}
				});
			}
		}
	}

	private static Component find(Container container, Class type) {
		Component[] components = container.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (type.isInstance(components[i]))
				return components[i];
			if (components[i] instanceof Container) {
				Component c = find((Container) components[i], type);
				if (c != null)
					return c;
			}
		}
		return null;
	}

	@Test
	public void testAddInFindsNoErrorsInTheSampleGame() throws Exception {
		new AddIn("Test Games...", AddIn.TYPE_GAMEGROUP, "de.albetia.diplomacy.addins.TestAddIn", 2).run(null, DipTool.Preferences, Group);
		assertEquals(2, Messages.size());
		assertEquals("No errors were found.", Messages.get(1));

		// A game without its summary is reported when the summary is required.
		Group.createGame("empty", "USDP", "Standard");
		Messages.clear();
		new AddIn("Test Games...", AddIn.TYPE_GAMEGROUP, "de.albetia.diplomacy.addins.TestAddIn", 2).run(null, DipTool.Preferences, Group);
		assertTrue(Messages.get(1).toString(), Messages.get(1).toString().startsWith("empty"));
	}

	@Test
	public void webAddInWritesTheGamePages() throws Exception {
		File base = Folder.newFolder("web");
		Directory = base.getPath();
		new AddIn("Create Web Site...", AddIn.TYPE_GAME, "de.albetia.diplomacy.addins.WebAddIn", 2).run(null, DipTool.Preferences,
				Group.getGame("testgame", "USDP"));
		assertEquals("[]", Messages.toString());
		assertTrue(new File(base, "index.html").isFile());
		assertTrue(new File(base, "s1901m.png").length() > 0);
		// The results of each turn for observers and for the master.
		assertTrue(new File(base, "f1901m-o.html").isFile());
		assertTrue(new File(base, "w1901a-m.html").isFile());

		// The group's pages, with OK pressed again after a page could not be written: the group
		// index is titled by the group alone.
		base = Folder.newFolder("group");
		Blocker = new File(base, "testgame/f1901m-o.html");
		assertTrue(Blocker.mkdirs());
		Directory = base.getPath();
		new AddIn("Create Web Site...", AddIn.TYPE_GAMEGROUP, "de.albetia.diplomacy.addins.WebAddIn", 2).run(null, DipTool.Preferences, Group);
		assertEquals(1, Messages.size());
		assertTrue(Messages.get(0).toString(), Messages.get(0).toString().startsWith("Cannot create"));
		String index = new String(Files.readAllBytes(new File(base, "index.html").toPath()), "ISO-8859-1");
		assertTrue(index, index.indexOf("<title>Test</title>") != -1);
		assertTrue(new File(base, "testgame/f1901m-o.html").isFile());
	}
}
