package de.albetia.util;

import de.albetia.helper.SwingHelper;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * 
 * A monitor for a very long running task. Instead of just showing a modal
 * progress monitor, the task is executed in a Thread. The monitor is needed to
 * show the progress of the task.
 * 
 * 
 */
public class ModalProgressMonitor {

	/**
	 * The bar runs from 0 to 1000, so progress is shown in tenths of a percent.
	 */
	private static final int MAX_VALUE = 1000;

	private volatile boolean Canceled;

	private Throwable WorkerException;

	private JDialog Dialog;

	private JProgressBar ProgressBar;

	private JLabel Message;

	private JLabel Note;

	private JLabel Spacer;

	private FontMetrics Metrics;

	private int CurrentValue;

	private int RangeStart = 0;

	private int RangeEnd = 1;

	private int RangeMax = 1;

	/**
	 * Shows the monitor until the method <code>run</code> of the Runnable
	 * <code>worker</code> is finished. Afterwards {@link #isCanceled()}
	 * returns <code>true</code> if the user canceled the operation, otherwise
	 * <code>false</code>.
	 * 
	 * @param owner
	 *        The owner of the dialog.
	 * @param title
	 *        The title of the dialog.
	 * @param worker
	 *        The Runnable that executes the long running task (that needs
	 *        monitoring).
	 * @throws Error
	 *         if there was an error when running the worker.
	 * @throws RuntimeException
	 *         if there was an RuntimeException when running the worker. All
	 *         other Throwables are logged as SEVERE using the logger
	 *         de.albetia.
	 */
	public void show(Window owner, String title, final Runnable worker) {
		// All state is reset so one monitor can be shown more than once.
		Canceled = false;
		WorkerException = null;
		CurrentValue = 0;
		RangeStart = 0;
		RangeEnd = 1;
		RangeMax = 1;

		Spacer = new JLabel();
		// Metrics is kept because setNote needs it to shorten paths.
		Metrics = Spacer.getFontMetrics(Spacer.getFont());
		// The spacer fixes the dialog width at 40 'm' widths, so changing texts do not resize it.
		Dimension spaceDims = new Dimension(Metrics.charWidth('m') * 40, 0);
		Spacer.setMinimumSize(spaceDims);
		Spacer.setPreferredSize(spaceDims);
		Spacer.setMaximumSize(spaceDims);
		// A single space keeps the label at line height while it has no text.
		Message = new JLabel(" ");
		Note = new JLabel(" ");
		ProgressBar = new JProgressBar(0, MAX_VALUE);
		ProgressBar.setStringPainted(true);

		// Create an array of the text and components to be displayed.
		Object[] items = {Spacer, Message, Note, ProgressBar};

		JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only sets the flag; the dialog stays open until the worker returns, so
				// the worker must poll isCanceled.
				Canceled = true;
			}
		});

		Object[] options = {cancelButton};

		final JOptionPane pane = new JOptionPane(items, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options);

		if (owner instanceof Frame) {
			Dialog = new JDialog((Frame) owner, title, true);
		} else {
			Dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
		}
		Container contentPane = Dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(pane, BorderLayout.CENTER);
		Dialog.setResizable(true);
		if (JDialog.isDefaultLookAndFeelDecorated() && UIManager.getLookAndFeel().getSupportsWindowDecorations()) {
			Dialog.setUndecorated(true);
			pane.getRootPane().setWindowDecorationStyle(JRootPane.INFORMATION_DIALOG);
		}
		// Closing the window is treated like Cancel. The dialog stays until the worker ends.
		Dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		Dialog.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent we) {
				Canceled = true;
			}
		});

		Dialog.pack();
		Dialog.setLocationRelativeTo(owner);

		new Thread() {

			public void run() {
				try {
					worker.run();
				} catch (Throwable e) {
					// The worker's throwable is kept so show can rethrow it on the calling thread
					// after the dialog closes.
					WorkerException = e;
				}
				// Hiding goes through invokeLater. When show runs on the event thread, this cannot
				// run before the modal dialog is up.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						Dialog.setVisible(false);
					}
				});
			}
		}.start();

		// The modal show blocks until the worker thread hides the dialog.
		Dialog.show();

		Dialog.dispose();

		// Errors and RuntimeExceptions are rethrown. Any other throwable is only logged.
		if (WorkerException instanceof Error) {
			throw (Error) WorkerException;
		} else if (WorkerException instanceof RuntimeException) {
			throw (RuntimeException) WorkerException;
		} else if (WorkerException != null) {
			Logger.getLogger("de.albetia").log(Level.SEVERE, "Unexpected exception", WorkerException);
		}
	}

	public boolean isCanceled() {
		return Canceled;
	}

	/**
	 * Returns the dialog of the monitor. This can be used to check for
	 * isShowing().
	 * 
	 * @return the dialog created by the last call of show. Returns
	 *         <code>null</code> if the monitor has never been shown.
	 */
	public JDialog getDialog() {
		return Dialog;
	}

	/**
	 * Sets the message.
	 * 
	 * @param text
	 *        The message
	 */
	public void setMessage(final String text) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Message.setText(text);
				Note.setText(" ");
			}
		});
	}

	/**
	 * Sets the note text.
	 * 
	 * @param text
	 *        The note
	 * @param path
	 *        If <code>true</code> a file path is expected and it will be
	 *        shortened to fit the width of the note.
	 */
	public void setNote(final String text, final boolean path) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				if (path) {
					// The note width is read at run time on the event thread.
					Note.setText(SwingHelper.shrinkPath(text, Note.getWidth(), Metrics));
				} else {
					Note.setText(text);
				}
			}
		});
	}

	/**
	 * Defines the starting and end value for the progress.
	 * 
	 * @param start
	 *        The value for 0% progress. The default value is 0.
	 * @param end
	 *        The value for 100% progress. The default value is 1.
	 * @param max
	 *        The denominator for the limits 0 and 100%. The default value is 1.
	 */
	public void setRange(final int start, final int end, final int max) {
		// CurrentValue is only used by the thread that reports the progress.
		CurrentValue = 0;
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				RangeStart = start;
				RangeEnd = end;
				RangeMax = max;
				// The bar starts at start/max of its length. With start 1 and max 4 it is set to
				// 250.
				ProgressBar.setValue(RangeStart * MAX_VALUE / RangeMax);
			}
		});
	}

	/**
	 * Defines the progress.
	 * 
	 * @param value
	 *        The current value on the scale between start and end. Must be
	 *        between 0 and max.
	 * @param max
	 *        The maximum value of the scale.
	 */
	public void setProgress(final long value, final long max) {
		final int newValue;
		if (max == 0) {
			newValue = 0;
		} else {
			// The product is computed as a long so large counts do not overflow. For example,
			// 3,000,000,000 of 6,000,000,000 gives 500.
			newValue = (int) (value * (long) MAX_VALUE / max);
		}
		// An update is posted only when the per-mille value changes, which limits invokeLater
		// calls.
		if (newValue != CurrentValue) {
			CurrentValue = newValue;
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					// The value is mapped into the range. With start 1, end 2, max 4 and
					// newValue 250, this gives (1000 + 250) / 4 = 312, which lies between 250
					// and 500.
					ProgressBar.setValue((RangeStart * MAX_VALUE + newValue * (RangeEnd - RangeStart)) / RangeMax);
				}
			});
		}
	}
}
