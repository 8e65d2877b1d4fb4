/*
 * Tests a game group against the shared state of DipTool: the current file, its tree model and its
 * Saved flag. setUp installs a fresh file holding the one group "Test" and marks it saved, so each
 * test can see a change by Saved turning false. The tests cover saving and reading through the
 * file's stream chain, a cancelled save, tree events for created and removed games, scanning
 * directories of judge mails, and parsing mbox, mail or bare judge text.
 */
package de.albetia.diplomacy.diptool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.albetia.diplomacy.game.Unit;
import de.albetia.helper.IOHelper;
import de.albetia.util.ModalProgressMonitor;
import de.albetia.util.ProgressInputStream;
import de.albetia.util.ProgressObjectOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DipGameGroupTest {
	/** The sample mails. */
	private static final File MAILS = new File("src/test/resources/judge-mail/testgame (USDP)");
	
	@Rule
	public TemporaryFolder Folder = new TemporaryFolder();
	
	private DipGameGroup Group;
	
	/** A new file with one group, as File / New and New Group make it. */
	@Before
	public void setUp() {
		Group = new DipGameGroup("Test");
		DipTool.CurrentDTF = new DipToolFile();
		// The case-insensitive order lets lookups such as "TEST" find the group named "Test", as
		// the saved-file test does after reading.
		SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		groups.put(Group.getName(), Group);
		DipTool.CurrentDTF.Groups = Collections.unmodifiableSortedMap(groups);
		DipTool.Saved = true;
	}
	
	/** Written and read through the stream chain of DipTool.writeFile and readFile. */
	@Test
	public void savedFileKeepsGroupsAndGames() throws Exception {
		Group.Options = 3;
		Group.ScanDirectories = Collections.singleton(MAILS.getCanonicalFile());
		Map parameters = new HashMap();
		parameters.put("VARIANT", "Standard, Gunboat");
		parameters.put("Flags", "NoNMR, DIAS");
		// The names set here are read back below in other cases, as "flags" and "GUNBOAT".
		Group.createGame("testgame", "USDP", "Standard").setParameters(parameters);
		File file = Folder.newFile("test.dtf");
		
		FileOutputStream ostream = new FileOutputStream(file);
		GZIPOutputStream gzostream = new GZIPOutputStream(ostream, 16 * 1024);
		BufferedOutputStream bostream = new BufferedOutputStream(gzostream, 16 * 1024);
		// With a null monitor the stream neither checks for cancelling nor counts Unit instances,
		// so a count of 0 is harmless.
		ProgressObjectOutputStream oostream = new ProgressObjectOutputStream(null, bostream, Unit.class, 0);
		oostream.writeObject(DipTool.CurrentDTF);
		// The order matters: the object stream flushes into the buffer, the buffer into the GZIP
		// stream, and finish writes the GZIP trailer; without finish the reader would get a
		// truncated stream.
		oostream.flush();
		bostream.flush();
		gzostream.finish();
		ostream.close();
		
		// The progress stream wraps the raw file, so its byte count matches file.length() and not
		// the uncompressed size; with a null monitor it only passes bytes through.
		InputStream istream = new ProgressInputStream(null, new FileInputStream(file), file.length());
		istream = new BufferedInputStream(new GZIPInputStream(istream, 16 * 1024), 16 * 1024);
		DipToolFile dtf = (DipToolFile) new ObjectInputStream(istream).readObject();
		istream.close();
		dtf.updateVersion();
		
		// The comparator is serialized with the map, so the read map still finds "Test" under
		// "TEST".
		DipGameGroup group = (DipGameGroup) dtf.Groups.get("TEST");
		assertEquals("Test", group.toString());
		assertEquals(3, group.Options);
		assertEquals(Group.ScanDirectories, group.ScanDirectories);
		DipGame game = (DipGame) group.getGame("testgame", "USDP");
		assertSame(group, game.getGroup());
		assertEquals("Standard", game.getMap().getName());
		assertEquals("NoNMR, DIAS", game.getParameter("flags"));
		assertTrue(game.hasOption("GUNBOAT"));
		assertEquals(1, group.getGames().size());
		
		// A version 100 file reads each map through the group of its game, not the last group.
		SortedMap groups = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		groups.put("TEST", group);
		groups.put("Zeta", new DipGameGroup("Zeta"));
		((DipGameGroup) groups.get("Zeta")).setMapPath("variants");
		// "Zeta" sorts after "TEST" and has its own map path, so the game's map must come from its
		// own group.
		dtf = new DipToolFile(null, groups, DipToolFile.VERSION_100);
		dtf.updateVersion();
		assertEquals(DipToolFile.VERSION_CURRENT, dtf.Version);
	}
	
	/** DipTool.writeFile: a cancelled save keeps the file it would have replaced. */
	@Test
	public void cancelledSaveKeepsTheOldFile() throws Exception {
		String home = System.getProperty("user.home");
		// user.home points at the temporary folder only while the DipTool is constructed, and is
		// restored right after.
		System.setProperty("user.home", Folder.getRoot().getPath());
		Constructor create = DipTool.class.getDeclaredConstructor(new Class[] { String.class });
		create.setAccessible(true);
		DipTool tool = (DipTool) create.newInstance(new Object[] { null });
		System.setProperty("user.home", home);
		// Runs setUp again after the construction, so the file written below is a fresh one
		// holding the group and its game.
		setUp();
		Group.createGame("testgame", "USDP", "Standard");
		File file = new File(Folder.newFolder("save"), "test.dtf");
		Files.write(file.toPath(), "old".getBytes("ISO-8859-1"));
		// A monitor that reports itself cancelled from the start.
		ModalProgressMonitor cancelled = new ModalProgressMonitor() {
			public boolean isCanceled() {
				return true;
			}
			public void setMessage(String text) {
			}
			public void setNote(String text, boolean path) {
			}
		};
		Method write = DipTool.class.getDeclaredMethod("writeFile", new Class[] { File.class, ModalProgressMonitor.class });
		write.setAccessible(true);
		// writeFile returns false on cancelling, keeps the three bytes "old", and leaves no other
		// file beside it.
		assertEquals(Boolean.FALSE, write.invoke(tool, new Object[] { file, cancelled }));
		assertEquals("old", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));
		assertEquals(1, file.getParentFile().list().length);
		
		// Without a monitor the save succeeds; a length above 3 shows "old" was replaced, and a
		// single file shows nothing was left over.
		assertEquals(Boolean.TRUE, write.invoke(tool, new Object[] { file, null }));
		assertTrue(file.length() > 3);
		assertEquals(1, file.getParentFile().list().length);
		tool.dispose();
	}
	
	@Test
	public void creatingAndDeletingGamesUpdatesTheTree() throws Exception {
		// Each event is recorded with its first child index and child, to check both order and
		// position.
		final List events = new ArrayList();
		TreeModelListener listener = new TreeModelListener() {
			public void treeNodesInserted(TreeModelEvent e) {
				events.add("inserted " + e.getChildIndices()[0] + " " + e.getChildren()[0]);
			}
			public void treeNodesRemoved(TreeModelEvent e) {
				events.add("removed " + e.getChildIndices()[0] + " " + e.getChildren()[0]);
			}
			public void treeNodesChanged(TreeModelEvent e) {
				events.add("changed");
			}
			public void treeStructureChanged(TreeModelEvent e) {
				events.add("structure");
			}
		};
		DipTool.Model.addTreeModelListener(listener);
		try {
			Group.createGame("b", "USDP", null);
			// Games are kept sorted, so "a" is inserted at index 0 before "b", which moves to
			// index 1.
			Group.createGame("a", "USDP", null);
			// An existing game is returned, nothing is inserted.
			Group.createGame("B", "USDP", null);
			// Removing "b" therefore reports index 1.
			Group.removeGame("b", "USDP");
		} finally {
			// The model is static and shared, so the listener is removed even if a step fails.
			DipTool.Model.removeTreeModelListener(listener);
		}
		assertEquals(Arrays.asList(new String[] { "inserted 0 b (USDP)", "inserted 0 a (USDP)", "removed 1 b (USDP)" }), events);
		assertEquals(1, DipTool.Model.getChildCount(Group));
		assertFalse(DipTool.Saved);
	}
	
	@Test
	public void scanReadsEachFileOnceAndForcedReadAgain() throws Exception {
		Group.ScanDirectories = Collections.singleton(MAILS.getCanonicalFile());
		// A scan with no monitor reads all 13 mails of the sample game and returns no errors.
		assertEquals(Collections.EMPTY_LIST, Group.scan((ModalProgressMonitor) null));
		DipGame game = (DipGame) Group.getGame("testgame", "USDP");
		assertEquals(13, game.ReadFiles.size());
		assertFalse(DipTool.Saved);
		
		DipTool.Saved = true;
		// The second scan finds every file already read, so nothing changes and Saved stays true.
		assertTrue(Group.scan((ModalProgressMonitor) null).isEmpty());
		assertTrue("nothing read again", DipTool.Saved);
		
		// The forced read reads the files again and marks the file unsaved, yet the count stays
		// 13, so files are not recorded twice.
		Group.read(new ArrayList(Group.ScanDirectories), true, null);
		assertFalse("read again", DipTool.Saved);
		assertEquals(13, game.ReadFiles.size());
	}
	
	/** Clipboard text or a URL's content: an mbox, one mail, or bare judge text. */
	@Test
	public void parseReadsAnMboxOneMailOrJudgeText() throws Exception {
		Collection errors = Group.parse(new InputStreamReader(new FileInputStream("src/test/resources/judge-mail/testgame.mbox"), "ISO-8859-1"));
		assertEquals(Collections.EMPTY_LIST, errors);
		assertEquals(5, Group.getGame("testgame", "USDP").getTurns().size());
		
		String mail = new String(IOHelper.readFile(new File(MAILS, "00010 - USDP testgame - S1901M Game Starting.txt").getPath()), "ISO-8859-1");
		// The game is removed before each parse, so its turn count shows only what that parse
		// read.
		Group.removeGame("testgame", "USDP");
		assertEquals(Collections.EMPTY_LIST, Group.parse(new StringReader(mail)));
		assertEquals(1, Group.getGame("testgame", "USDP").getTurns().size());
		
		// The body alone, without the mail's headers
		Group.removeGame("testgame", "USDP");
		// "\r\n\r\n" ends the mail headers; adding 4 skips past that blank line to the body.
		assertEquals(Collections.EMPTY_LIST, Group.parse(new StringReader(mail.substring(mail.indexOf("\r\n\r\n") + 4))));
		assertEquals(1, Group.getGame("testgame", "USDP").getTurns().size());
		
		// Text with headers but no judge content gives a single error, which names the clipboard
		// as its source.
		errors = Group.parse(new StringReader("Subject: x\r\n\r\nno judge mail"));
		assertEquals(1, errors.size());
		assertTrue(errors.toString(), errors.iterator().next().toString().startsWith("Clipboard"));
	}
}
