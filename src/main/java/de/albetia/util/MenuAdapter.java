package de.albetia.util;

import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Do-nothing implementation of a <code>MenuListener</code>, analogous to
 * <code>MouseAdapter</code>.
 * 
 */
public abstract class MenuAdapter implements MenuListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.MenuListener#menuCanceled(javax.swing.event.MenuEvent)
	 */
	public void menuCanceled(MenuEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.MenuListener#menuDeselected(javax.swing.event.MenuEvent)
	 */
	public void menuDeselected(MenuEvent e) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.MenuListener#menuSelected(javax.swing.event.MenuEvent)
	 */
	public void menuSelected(MenuEvent e) {
	}

}
