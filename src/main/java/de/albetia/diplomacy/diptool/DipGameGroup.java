package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Game;
import de.albetia.diplomacy.game.GameGroup;
import de.albetia.diplomacy.game.JudgeEmailMessage;
import de.albetia.diplomacy.game.JudgeParseException;
import de.albetia.diplomacy.game.JudgeParser;
import de.albetia.diplomacy.map.MapData;
import de.albetia.helper.StringHelper;
import de.albetia.util.MBoxReader;
import de.albetia.util.ModalProgressMonitor;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * DipTool game group<br>
 * - creates DipGames and tells the tree about new and removed games<br>
 * - reads judge mails from its scan folders and files, the clipboard or an e-mail account
 *
 * @see de.albetia.diplomacy.diptool.DipGame
 */
public class DipGameGroup extends GameGroup
{
	private static final long serialVersionUID = -4127735503263385914L;
	
	private String Name;
	/**
	 * bit 1: scan automatically (also when a file is opened), bit 2: press and diary entries are
	 * not kept.
	 */
	int Options;
	/**
	 * Canonical files and folders to scan; never null.
	 */
	Set ScanDirectories;
	
	/**
	 * Groups read from a stream since the last updateTSR. Weak, so groups of files that need no
	 * update are dropped.
	 */
	private static Map LoadedGroups = new WeakHashMap();
	
	public DipGameGroup( String name)
	{
		Name = name;
		Options = 0;
		ScanDirectories = Collections.EMPTY_SET;
		setMapPath( "maps");
	}
	
	public String getName()
	{
		return Name;
	}
	
	void setName( String name)
	{
		Name = name;
	}
	
	public String toString()
	{
		return Name;
	}
	
	protected Game internCreateGame( String gameName, String master, MapData map)
	{
		return new DipGame( gameName, master, map, this);
	}
	
	/**
	 * Gives the game dialog the cached map, so its persons are those of the game.
	 */
	protected MapData createMap( String name) throws Exception
	{
		return super.createMap( name);
	}
	
	public Game createGame( String gameName, String master, String mapName) throws Exception
	{
		boolean present = getGame( gameName, master) != null;
		Game game = super.createGame( gameName, master, mapName);
		if ( !present)
		{
			DipTool.Model.nodeInserted( game);
			DipTool.changed();
		}
		return game;
	}
	
	public void removeGame( String gameName, String master)
	{
		// The index is taken before removing, because afterwards the game is no longer found.
		Game game = getGame( gameName, master);
		int index = getGameIndex( gameName, master);
		super.removeGame( gameName, master);
		DipTool.Model.nodeRemoved( this, game, index);
		DipTool.changed();
	}
	
	/**
	 * Reads the files in the scan folders and files that were not read before.
	 * @return the error lines
	 */
	public Collection scan( ModalProgressMonitor monitor)
	{
		return read( new ArrayList( ScanDirectories), false, monitor);
	}
	
	/**
	 * Reads the mails an e-mail account just stored (path Strings), as far as they lie in this
	 * group's scan folders or files.
	 * @return the error lines
	 */
	public Collection scan( Collection paths)
	{
		List files = new ArrayList();
		for ( Iterator i = paths.iterator(); i.hasNext();)
		{
			File file = new File( (String) i.next());
			for ( Iterator j = ScanDirectories.iterator(); j.hasNext();)
			{
				File scan = (File) j.next();
				if ( file.equals( scan) || file.getPath().startsWith( scan.getPath() + File.separator))
				{
					files.add( file);
					break;
				}
			}
		}
		if ( files.isEmpty())
			return new ArrayList();
		return read( files, false, null);
	}
	
	/**
	 * Reads the given files and folders (recursively, in name order). Files that a game of this
	 * group was read from are skipped unless <code>force</code> is set.
	 * @param monitor progress and cancel, may be null
	 * @return the error lines
	 */
	public Collection read( List files, boolean force, ModalProgressMonitor monitor)
	{
		Collection errors = new ArrayList();
		List all = new ArrayList();
		for ( Iterator i = files.iterator(); i.hasNext();)
			addFiles( (File) i.next(), all);
		
		Set done = new HashSet();
		if ( !force)
		{
			for ( Iterator i = getGames().iterator(); i.hasNext();)
			{
				Set readFiles = ((DipGame) i.next()).ReadFiles;
				synchronized ( readFiles)
				{
					done.addAll( readFiles);
				}
			}
		}
		
		if ( monitor != null)
			monitor.setMessage( Name + ": Scanning");
		JudgeParser parser = new JudgeParser( this, DipTool.Preferences.getJudges());
		boolean changed = false;
		for ( int n = 0; n < all.size(); n++)
		{
			File file = (File) all.get( n);
			if ( monitor != null)
			{
				if ( monitor.isCanceled())
					break;
				monitor.setNote( file.getPath(), true);
			}
			try
			{
				String path = file.getCanonicalPath();
				if ( !done.contains( path))
				{
					done.add( path);
					InputStream in = new BufferedInputStream( new FileInputStream( file));
					try
					{
						changed |= parse( parser, in, path, file.getPath(), errors);
					}
					finally
					{
						in.close();
					}
				}
			}
			catch ( Exception e)
			{
				errors.add( file.getPath() + ": " + StringHelper.getMessage( e));
			}
			if ( monitor != null)
				monitor.setProgress( n + 1, all.size());
		}
		return finish( changed, errors);
	}
	
	/**
	 * Reads an mbox, one mail or bare judge text (clipboard text or a URL's content).
	 * @return the error lines
	 */
	public Collection parse( Reader reader)
	{
		Collection errors = new ArrayList();
		boolean changed = false;
		try
		{
			StringBuffer buffer = new StringBuffer();
			char[] chars = new char[4096];
			for ( int n = reader.read( chars); n != -1; n = reader.read( chars))
				buffer.append( chars, 0, n);
			reader.close();
			String text = buffer.toString();
			
			JudgeParser parser = new JudgeParser( this, DipTool.Preferences.getJudges());
			// An mbox starts with "From ", a mail with a header name and a colon, judge text
			// (":: Judge: ...", "Movement results ...") with neither.
			if ( text.startsWith( "From ") || text.matches( "(?s)[^\\s:]+:.*"))
			{
				changed = parse( parser, new ByteArrayInputStream( text.getBytes( "ISO-8859-1")), null, "Clipboard", errors);
			}
			else
			{
				try
				{
					changed = parser.parse( text) != null;
				}
				catch ( JudgeParseException e)
				{
					errors.add( "Clipboard, line " + e.getLineNumber() + ": " + StringHelper.getMessage( e));
				}
			}
		}
		catch ( Exception e)
		{
			errors.add( "Clipboard: " + StringHelper.getMessage( e));
		}
		return finish( changed, errors);
	}
	
	/**
	 * The next scan reads every file again; nothing is read now.
	 */
	void readAllAgain()
	{
		for ( Iterator i = getGames().iterator(); i.hasNext();)
			((DipGame) i.next()).ReadFiles.clear();
	}
	
	/**
	 * Assigns TSR to Russia in the Colonial maps of the groups just read (files of version 200 or
	 * older).
	 */
	static void updateTSR()
	{
		synchronized ( LoadedGroups)
		{
			for ( Iterator i = LoadedGroups.keySet().iterator(); i.hasNext();)
			{
				DipGameGroup group = (DipGameGroup) i.next();
				for ( Iterator g = group.getGames().iterator(); g.hasNext();)
				{
					MapData map = ((Game) g.next()).getMap();
					if ( map.getName().equalsIgnoreCase( MapData.NAME_COLONIAL))
						map.updateTSR();
				}
			}
			LoadedGroups.clear();
		}
	}
	
	/**
	 * Hands an mbox or one mail to the parser; the games it fills remember <code>path</code>
	 * when it is not null.
	 * @return true if a game was filled
	 */
	private boolean parse( JudgeParser parser, InputStream in, String path, String source, Collection errors) throws Exception
	{
		in.mark( 5);
		byte[] start = new byte[5];
		int length = in.read( start);
		in.reset();
		
		// The bytes of each mbox message, or null for the one mail in the stream
		List messages = new ArrayList();
		if ( length == 5 && new String( start, "ISO-8859-1").equals( "From "))
		{
			MBoxReader mbox = new MBoxReader( in);
			for ( String message = mbox.readMessage(); message != null; message = mbox.readMessage())
				messages.add( message.getBytes( "ISO-8859-1"));
		}
		else
			messages.add( null);
		
		boolean changed = false;
		for ( int n = 0; n < messages.size(); n++)
		{
			String where = messages.size() > 1 ? source + ", message " + ( n + 1) : source;
			try
			{
				byte[] bytes = (byte[]) messages.get( n);
				InputStream msgIn = bytes == null ? in : new ByteArrayInputStream( bytes);
				JudgeEmailMessage msg = JudgeParser.readMessage( msgIn, DipTool.Preferences.getJudges());
				DipGame game = (DipGame) parser.parse( msg);
				if ( game != null)
				{
					changed = true;
					if ( path != null)
						game.ReadFiles.add( path);
				}
			}
			catch ( JudgeParseException e)
			{
				errors.add( where + ", line " + e.getLineNumber() + ": " + StringHelper.getMessage( e));
			}
			catch ( Exception e)
			{
				errors.add( where + ": " + StringHelper.getMessage( e));
			}
		}
		return changed;
	}
	
	private Collection finish( boolean changed, Collection errors)
	{
		if ( changed)
		{
			processGames();
			DipTool.changed();
		}
		return errors;
	}
	
	/**
	 * Adds the file, or the files of the folder and its subfolders in name order.
	 */
	private static void addFiles( File file, List files)
	{
		File[] list = file.listFiles();
		if ( list == null)
		{
			files.add( file);
			return;
		}
		Arrays.sort( list);
		for ( int i = 0; i < list.length; i++)
			addFiles( list[i], files);
	}
	
	private void readObject( ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		synchronized ( LoadedGroups)
		{
			LoadedGroups.put( this, null);
		}
	}
}
