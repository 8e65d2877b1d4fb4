package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Message;
import de.albetia.helper.CollectionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Levels: the String root, then accounts followed by groups, then games, then turns. Each turn
 * holds filtered messages followed by diary entries. Node type alone decides the level.
 */
class DipTreeModel
	implements TreeModel
{

	private String Root = "DipTool";
	/**
	 * Listener lists are replaced, never changed in place, so a notification loop in progress
	 * keeps iterating the old list.
	 */
	private List Listeners = Collections.EMPTY_LIST;

    /** Returns a path to the node <code>node</code>. This is the path to a node, described by a list of nodes
    * starting with the root and ending with the node itself. */
    public TreePath getPath(Object node)
    {
    	// Depth comes from node type: root 1, account or group 2, game 3. Any other type is taken
    	// as a turn with depth 4.
    	Object[] path = new Object[node instanceof String ? 1 :  // Root
    							   node instanceof DipGameGroup ? 2 :  // Group
							   node instanceof EmailAccount ? 2 :  // Account
							   node instanceof DipGame ? 3 : 4];  // DipGame : DipTurn
	                  	
		path[path.length - 1] = node;
		// Filled from the node back toward the root through getParent.
		for ( int i = path.length - 2; i >= 0; i--)
		{
			path[i] = getParent( path[i+1]);
		}
			    					   
    	return new TreePath( path);
    }

    /** Returns the parent for path node <code>node</code>. */
    public Object getParent(Object node)
    {
    	if ( node instanceof String) return null;  // Root
    	if ( node instanceof DipGameGroup) return Root;
    	if ( node instanceof EmailAccount) return Root;
    	if ( node instanceof DipGame) return ((DipGame)node).getGroup();
    	return ((DipTurn)node).getGame();
    }
    
    public TreeModelEvent createEvent( Object node, Object child, int index)
    {
    	return new TreeModelEvent( this, getPath( node), new int[]{ index}, new Object[]{ child});
    }
    
    /** Returns the root of the tree. */
    public Object getRoot() { return Root; }

	/** Returns the child of <I>parent</I> at index <I>index</I> in the parent's
	  * child array.  <I>parent</I> must be a node previously obtained from
	  * this data source. This should not return null if <i>index</i>
	  * is a valid index for <i>parent</i> (that is <i>index</i> >= 0 &&
	  * <i>index</i> < getChildCount(<i>parent</i>)).
	  *  @param   parent        a node in the tree, obtained from this data source
	  * @return  the child of <I>parent</I> at index <I>index</I> */
	public Object getChild(Object parent, int index)
	{
		if (index < 0 || index >= getChildCount(parent)) return null;
		if (parent instanceof String) {
			// Accounts take indices 0 to n-1 and groups follow. With 2 accounts, index 3 is the
			// group at position 1.
			if ( index < DipTool.CurrentDTF.Accounts.size()) {
				// Account
				return CollectionHelper.get( DipTool.CurrentDTF.Accounts.values(), index);
			} else {
				// Group
				return CollectionHelper.get( DipTool.CurrentDTF.Groups.values(), index - DipTool.CurrentDTF.Accounts.size());
			}
		} else if (parent instanceof DipGameGroup) {
			// DipGame
			return CollectionHelper.get( ((DipGameGroup)parent).getGames(), index);
		} else if (parent instanceof DipGame) {
			// Turn
			return CollectionHelper.get( ((DipGame)parent).getTurns(), index);
		} else if (parent instanceof DipTurn) {
			// Message or Diary
			int turn = ((DipTurn)parent).getNumber();
			DipGame game = ((DipTurn)parent).getGame();
			List messages = game.getFilteredMessages( turn);
			// Messages come first. Diary entries are offset by the message count, as in
			// getIndexOfChild.
			if ( messages.size() > index)
				return messages.get( index);
			else 
				return game.getFilteredDiaryEntries(turn).get( index - messages.size());
		}
		return null;
	}

	/** Returns the number of children of <I>parent</I>.  Returns 0 if the node
	  * is a leaf or if it has no children.  <I>parent</I> must be a node
	  * previously obtained from this data source. */
	public int getChildCount(Object parent)
	{
		if (parent instanceof String) {
			return ( DipTool.CurrentDTF.Accounts.size() + 
				 DipTool.CurrentDTF.Groups.size());
		} else if (parent instanceof DipGameGroup) {
			return ((DipGameGroup)parent).getGames().size();
		} else if (parent instanceof DipGame) {
			return ((DipGame)parent).getTurns().size();
		} else if (parent instanceof DipTurn) {
			int turn = ((DipTurn)parent).getNumber();
			DipGame game = ((DipTurn)parent).getGame();
			return (
				((DipTurn)parent).getGame().getFilteredMessages( turn).size() + 
				game.getFilteredDiaryEntries(turn).size());
		}
		return 0;
	}

	/** Returns true if <I>node</I> is a leaf, i.e. it has no children. */
	public boolean isLeaf(Object node)
	{
		if ( getChildCount( node) == 0) return true;
		return false;
	}

	/** Editing of values is not supported; does nothing. */
	  public void valueForPathChanged(TreePath path, Object newValue) {}

	/** Returns the index of child in parent. */
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent instanceof String) {
			if ( child instanceof EmailAccount)
				return CollectionHelper.getIndex( DipTool.CurrentDTF.Accounts, ((EmailAccount)child).getName());
			// Any root child that is not an account is taken as a group. Its index is offset by
			// the account count, mirroring getChild.
			return DipTool.CurrentDTF.Accounts.size() + CollectionHelper.getIndex( DipTool.CurrentDTF.Groups,  ((DipGameGroup)child).getName());
		} else if (parent instanceof DipGameGroup) {
			return ((DipGameGroup)parent).getGameIndex( ((DipGame)child).getName(), ((DipGame)child).getJudge());
		} else if (parent instanceof DipGame) {
			return ((DipGame)parent).getTurnIndex( ((DipTurn)child).getNumber());
		} else if (parent instanceof DipTurn) {
			int turn = ((DipTurn)parent).getNumber();
			DipGame game = ((DipTurn)parent).getGame();
			if ( child instanceof Message)
				return game.getFilteredMessages(turn).indexOf( child);
			else
				return game.getFilteredMessages(turn).size() + game.getFilteredDiaryEntries(turn).indexOf( child);
		}
		return -1;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		List newListeners = new ArrayList( Listeners);
		newListeners.add( l);
		Listeners = newListeners;
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		List newListeners = new ArrayList( Listeners);
		newListeners.remove( l);
		Listeners = newListeners;
	}
	
	/** Notifies the listeners that the node has been added to its parent. */
	public void nodeInserted( Object node)  // DipGame, DipTurn, Email are never root
	{
		nodeInserted( getParent( node), node);
	}

	/** Notifies the listeners that the node has been added to the given parent. */
	public void nodeInserted( Object parent, Object node)
	{
		// The index is computed from the current data, so the node must already be in its parent.
		TreeModelEvent event = createEvent( parent, node, getIndexOfChild( parent, node));
		for ( Iterator i = Listeners.iterator(); i.hasNext();)
			((TreeModelListener)i.next()).treeNodesInserted( event);
	}

	/** Called when a node has been changed, and its location in the tree hasn't been altered. */
	public void nodeChanged( Object node)  // no root
	{
		nodeChanged( getParent( node), node);
	}
	
	public void nodeChanged( Object parent, Object node) 
	{
		TreeModelEvent event;
		// The root has no parent, so its event carries only its path.
		if ( node instanceof String)
			event = new TreeModelEvent( this, getPath( node));
		else
			event = createEvent( parent, node, getIndexOfChild( parent, node));
			
		for ( Iterator i = Listeners.iterator(); i.hasNext();)
			((TreeModelListener)i.next()).treeNodesChanged( event);
	}
	
	/** The node was removed from its parent at the given original index. */
	public void nodeRemoved( Object node, int index)
	{
		nodeRemoved( getParent( node), node, index);
	}
	
	public void nodeRemoved( Object parent, Object node, int index)
	{
		TreeModelEvent event = createEvent( parent, node, index);
		for ( Iterator i = Listeners.iterator(); i.hasNext();)
			((TreeModelListener)i.next()).treeNodesRemoved( event);
	}
	
	/** The tree has been heavily changed with respect to a certain node;
	  * for example a lot of its child have been altered. The path to the node
	  * is enough to determine all the changes. */
	public void structureChanged( Object parent)
	{
		// Only the path is sent. Listeners reload everything below parent.
		TreeModelEvent event = new TreeModelEvent( this, getPath( parent));
		for ( Iterator i = Listeners.iterator(); i.hasNext();)
			((TreeModelListener)i.next()).treeStructureChanged( event);
	}
	
}
