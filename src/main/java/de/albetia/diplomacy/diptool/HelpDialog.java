/*
 * Shows a modeless HTML help window for the bundled documentation page, and opens it when F1 is
 * pressed over a registered component. show climbs from a component to its window, then reuses a
 * visible help dialog owned by that window or builds a new one. It then jumps to a chapter anchor.
 * addF1Listener holds registered components only weakly, and a key post-processor installed at
 * class load looks them up. Both take the class lock because they share the static maps.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.helper.SwingHelper;
import de.albetia.util.IdentityHashReference;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/*
 * At the moment, this class is limited to one page of documentation. It
 * might be a good idea to make the HTML page parametrizable.
 */
public class HelpDialog extends JDialog {

	private BorderLayout borderLayout = new BorderLayout();
	private JEditorPane JHTMLEditorPane = new JEditorPane();
	private JScrollPane JHTMLScrollPane = new JScrollPane();

	private HelpDialog(Frame parent) {
		super(parent, false);
		init();
	}

	private HelpDialog(Dialog parent) {
		super(parent, false);
		init();
	}

	private void init() {
		setTitle("DipTool Documentation");
		// Closing disposes the dialog, which makes it invisible, so the next show builds a new one
		// rather than reusing it.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(borderLayout);
		getContentPane().add(JHTMLScrollPane, BorderLayout.CENTER);
		JHTMLScrollPane.getViewport().add(JHTMLEditorPane, null);
		JHTMLScrollPane.setPreferredSize(new Dimension(700, 500));

		JHTMLEditorPane.setEditable(false);
		JHTMLEditorPane.setAutoscrolls(true);
		JHTMLEditorPane.addHyperlinkListener(
			new HyperlinkListener() {
				public void hyperlinkUpdate(HyperlinkEvent e) {
					if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
						if (e instanceof HTMLFrameHyperlinkEvent) {
							((HTMLDocument) JHTMLEditorPane.getDocument())
									.processHTMLFrameHyperlinkEvent((HTMLFrameHyperlinkEvent) e);
						}
						else
						{
							try {
								JHTMLEditorPane.setPage(e.getURL());
							}
							catch (IOException ex) {
								// Should not happen, all links go
								// within the page
								assert false : "External link in documentation";
							}
						}
					}
				}
			}
		);
	}

	public static void show(final Component parent, final String chapter) {
		SwingHelper.invokeAndWait(
			new Runnable() {
				public void run() {
					// Find a visible help dialog owned by the enclosing window
					Component parentComponent = parent;
					// The parent must lie inside a Frame or a Dialog. With no Window above it,
					// getParent yields null and the loop fails, and any other kind of Window fails
					// the cast further down.
					while ( !(parentComponent instanceof Window) ) {
						parentComponent = parentComponent.getParent();
					}
					Window[] ownedWindows = ((Window) parentComponent).getOwnedWindows();
					int h;
					// Scans the owned windows from the last one down and stops at the first
					// visible HelpDialog; h ends at -1 when there is none.
					for ( h=ownedWindows.length-1 ;
								h >= 0 &&
									( !(ownedWindows[h] instanceof HelpDialog) ||
										!ownedWindows[h].isVisible() ) ;
							 h-- );
					HelpDialog dialog;
					if ( h >= 0 ) {
						dialog = (HelpDialog) ownedWindows[h];
						dialog.toFront();
					}
					else
					{
						if ( parentComponent instanceof Frame ) {
							dialog = new HelpDialog((Frame) parentComponent);
						}
						else {
							dialog = new HelpDialog((Dialog) parentComponent);
						}
						dialog.pack();
						dialog.setVisible(true);
						dialog.setLocationRelativeTo(parent);
					}

					try {
						URL url = getClass().getResource("/doc/documentation.html");
						if ( chapter != null )
						{
							// The chapter becomes a fragment on the page URL, so "preferences"
							// loads documentation.html#preferences and scrolls to that anchor. A
							// null chapter shows the page from its top.
							url = new URL(url, "#" + chapter);
						}
						dialog.JHTMLEditorPane.setPage(url);
					}
					catch (IOException e) {
						assert false : "Documentation is missing";
					}
				}
			}
		);
	}

	private static Map F1Components = new HashMap();
	/**
	 * Maps each weak reference to its wrapper, keyed by reference identity, so a reference taken
	 * from F1Queue can find and remove its F1Components entry.
	 */
	private static Map F1References = new IdentityHashMap();
	private static ReferenceQueue F1Queue = new ReferenceQueue();

	public static synchronized void addF1Listener(final Component comp, String chapter) {
		WeakReference ref = new WeakReference(comp, F1Queue);
		IdentityHashReference ihRef = new IdentityHashReference(ref);
		F1Components.put(ihRef, chapter);
		F1References.put(ref, ihRef);

		// Drains the references of collected components and drops their entries. Cleanup happens
		// only here, on each registration.
		for ( Reference r = F1Queue.poll() ; r != null ; r = F1Queue.poll() ) {
			F1Components.remove(F1References.remove(r));
		}
	}

	static {
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addKeyEventPostProcessor(
			new KeyEventPostProcessor() {
				public boolean postProcessKeyEvent(KeyEvent e) {
					// Shift is allowed, but F1 is left alone if Alt, Ctrl or Meta is held, on a
					// key release, or if the event was already consumed.
					if ( e.getKeyCode() == KeyEvent.VK_F1 &&
						e.getID() == KeyEvent.KEY_PRESSED &&
						(e.getModifiers() & (KeyEvent.ALT_MASK |
						                     KeyEvent.CTRL_MASK |
						                     KeyEvent.META_MASK)) == 0 &&
						!e.isConsumed() ) {
						synchronized (HelpDialog.class) {
							// Walks from the event's component up its parents and stops at the
							// first registered one, so the innermost registration wins. The window
							// is checked before the loop breaks, so owner windows are never
							// searched. For example, F1 in JudgeDialog's name field climbs to that
							// dialog and opens "preferences".
							for ( Component comp = e.getComponent() ; comp != null ; comp = comp.getParent() ) {
								IdentityHashReference ihRef = new IdentityHashReference(new WeakReference(comp));
								if ( F1Components.containsKey(ihRef) ) {
									HelpDialog.show(comp, (String) F1Components.get(ihRef));
									return true;
								}
								if ( comp instanceof Window ) {
									break;
								}
							}
						}
					}
					return false;
				}
			}
		);
	}

}
