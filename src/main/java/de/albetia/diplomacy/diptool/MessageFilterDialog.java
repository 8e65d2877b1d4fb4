/*
 * Modal editor for a message filter: which message kinds to show, a text to look for, and the
 * persons a message must be known to. show blocks in the constructor until OK or Cancel disposes
 * the dialog, then returns a new MessageFilter or null. The person list is filled from the map's
 * sorted person set. An existing filter's persons are turned into positions in that same set to
 * preselect them.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.MessageFilter;
import de.albetia.diplomacy.map.MapData;
import de.albetia.helper.CollectionHelper;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

class MessageFilterDialog extends JDialog {

	/**
	 * Holds the filter passed in, or null, until OK replaces it with a new one or Cancel clears
	 * it.
	 */
	private MessageFilter Filter;
	/**
	 * Must be non-null, because init reads its person set before anything else.
	 */
	private MapData Map;

	public static MessageFilter show(Frame parent, MessageFilter filter, MapData map) {
		// The dialog is modal, so setVisible(true) in the constructor returns only after the
		// dialog closes, and Filter then holds the result.
		return (new MessageFilterDialog(parent, filter, map)).Filter;
	}

	private MessageFilterDialog(Frame parent, MessageFilter filter, MapData map) {
		super(parent, "Message Filter", true);

		this.Filter = filter;
		this.Map = map;

		init();

		if ( Filter != null ) {
			JBroadcastCheckBox.setSelected(Filter.areBroadcastMessagesIncluded());
			JPressCheckBox.setSelected(Filter.arePressMessagesIncluded());
			JDiaryCheckBox.setSelected(Filter.areDiaryMessagesIncluded());
			JTextTextField.setText(Filter.getText());
			// indices gets one slot per filtered person, filled with what
			// CollectionHelper.getIndex reports for that person in the map's person set. The list
			// rows come from the same set via toArray, so those positions select the matching
			// rows.
			int[] indices = new int[Filter.getPersons().size()];
			SortedSet persons = Map.getPersons();
			int h = 0;
			// The loop body is empty; the update expression stores each index and advances h.
			for ( Iterator i = Filter.getPersons().iterator() ; i.hasNext() ;
								indices[h++] = CollectionHelper.getIndex(persons, i.next()) );
			JPersonsList.setSelectedIndices(indices);
		}
		else
		{
			// With no filter to edit, all three message kinds start selected, with no text and no
			// persons chosen.
			JBroadcastCheckBox.setSelected(true);
			JPressCheckBox.setSelected(true);
			JDiaryCheckBox.setSelected(true);
		}

		pack();
		setLocationRelativeTo(getParent());
		setVisible(true);
	}

	private GridBagLayout gridBagLayout = new GridBagLayout();

	private JPanel buttonPanel = new JPanel();
	private BorderLayout buttonLayout = new BorderLayout();
	private JLabel JShowLabel = new JLabel();
	private JCheckBox JBroadcastCheckBox = new JCheckBox();
	private JCheckBox JPressCheckBox = new JCheckBox();
	private JCheckBox JDiaryCheckBox = new JCheckBox();
	private JLabel JTextLabel = new JLabel();
	private JTextField JTextTextField = new JTextField();
	private JLabel JPersonsLabel = new JLabel();
	private JScrollPane JPersonsScrollPane = new JScrollPane();
	private JList JPersonsList = new JList();
	private JButton JOKButton = new JButton();
	private JButton JCancelButton = new JButton();

	private void init() {
		SortedSet persons = Map.getPersons();

		// The window close button does nothing, so the result is only set through OK or Cancel.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		// F1 anywhere in this dialog opens the "message" chapter of the help.
		HelpDialog.addF1Listener(this, "message");

		// The three check boxes stack in column 1 of rows 0 to 2 beside a single "Show" label. The
		// persons list row alone takes extra height.
		getContentPane().setLayout(gridBagLayout);
		getContentPane().add(JShowLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JBroadcastCheckBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JPressCheckBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		getContentPane().add(JDiaryCheckBox, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		getContentPane().add(JTextLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JTextTextField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JPersonsLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JPersonsScrollPane, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(JOKButton, BorderLayout.WEST);
		buttonPanel.add(JCancelButton, BorderLayout.EAST);

		JShowLabel.setText("Show");
		JBroadcastCheckBox.setText("Broadcast messages");
		JBroadcastCheckBox.setMnemonic('b');
		JPressCheckBox.setText("Partial press messages");
		JPressCheckBox.setMnemonic('p');
		JDiaryCheckBox.setText("Diary entries");
		JDiaryCheckBox.setMnemonic('d');
		JTextTextField.setColumns(25);
		JTextLabel.setText("Containing");
		JTextLabel.setDisplayedMnemonic('n');
		JTextLabel.setLabelFor(JTextTextField);
		JPersonsLabel.setText("Known to");
		JPersonsLabel.setDisplayedMnemonic('k');
		JPersonsLabel.setLabelFor(JPersonsList);
		JPersonsScrollPane.getViewport().add(JPersonsList, null);
		JPersonsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JPersonsList.setListData(persons.toArray());
		// Shows as many rows as there are persons, up to 15, beyond which the list scrolls. For
		// example, 7 persons give 7 rows and 40 give 15.
		JPersonsList.setVisibleRowCount(Math.min(persons.size(), 15));

		JOKButton.setText("OK");
		JOKButton.setMnemonic('o');
		JOKButton.setActionCommand("OK");
		JOKButton.addActionListener(ActionForwarder);
		// Enter triggers OK, and Cancel is kept from becoming the default button.
		getRootPane().setDefaultButton(JOKButton);
		JCancelButton.setText("Cancel");
		JCancelButton.setMnemonic('c');
		JCancelButton.setActionCommand("Cancel");
		JCancelButton.setDefaultCapable(false);
		JCancelButton.addActionListener(ActionForwarder);

	}

	private ActionListener ActionForwarder = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			action(e);
		}
	};

	private void action(ActionEvent e) {
		if ( e.getActionCommand().equals("OK") ) {
			// The text is passed as typed. The selected persons, in list order, become the
			// filter's person list; Arrays.asList wraps the selection array rather than copying
			// it.
			Filter = new MessageFilter(JBroadcastCheckBox.isSelected(),
					JPressCheckBox.isSelected(),
					JDiaryCheckBox.isSelected(),
					JTextTextField.getText(),
					Arrays.asList(JPersonsList.getSelectedValues()));
			dispose();
		}
		else
		if ( e.getActionCommand().equals("Cancel") ) {
			// Cancel reports null even when a filter was being edited.
			Filter = null;
			dispose();
		}
	}

}
