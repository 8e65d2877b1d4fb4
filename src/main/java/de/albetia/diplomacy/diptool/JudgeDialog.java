/*
 * Modal editor for one judge's name, e-mail addresses and footer. show blocks inside the
 * constructor until OK or Cancel disposes the dialog, then returns what that action stored: a
 * newly built Judge on OK, null on Cancel. OK checks the fields against the given judge set in a
 * fixed order and stops at the first problem, leaving the dialog open with focus on the offending
 * field.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Judge;
import de.albetia.helper.StringHelper;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

class JudgeDialog extends JDialog {

	/**
	 * Starts as the judge being edited, or null for a new one. It is the only judge allowed to
	 * match in the duplicate checks, and it is overwritten with the result.
	 */
	private Judge selectedJudge;
	private SortedSet Judges;

	public static Judge show(Dialog parent, Judge judge, SortedSet judges) {
		// setVisible(true) in the constructor blocks because the dialog is modal, so selectedJudge
		// is read only after the dialog has closed.
		return (new JudgeDialog(parent, judge, judges)).selectedJudge;
	}

	private JudgeDialog(Dialog parent, Judge judge, SortedSet judges) {
		super(parent, "Judge", true);

		this.Judges = judges;
		this.selectedJudge = judge;

		// init runs before the fields are filled. The component fields and ActionForwarder are
		// already set, since instance initialisers run before the constructor body.
		init();

		if ( selectedJudge != null ) {
			JNameTextField.setText(selectedJudge.getName());
			JEmailTextField.setText(selectedJudge.getEmail());
			JSecondaryEmailTextField.setText(selectedJudge.getSecondaryEmail());
			JFooterTextArea.setText(selectedJudge.getFooter());
			// Scrolls the footer view back to its first line.
			JFooterTextArea.setCaretPosition(0);
		}

		pack();
		setLocationRelativeTo(getParent());
		setVisible(true);
	}

	private GridBagLayout gridBagLayout = new GridBagLayout();

	private JPanel buttonPanel = new JPanel();
	private BorderLayout buttonLayout = new BorderLayout();
	private JLabel JNameLabel = new JLabel();
	private JTextField JNameTextField = new JTextField();
	private JLabel JEmailLabel = new JLabel();
	private JTextField JEmailTextField = new JTextField();
	private JLabel JSecondaryEmailLabel = new JLabel();
	private JTextField JSecondaryEmailTextField = new JTextField();
	private JLabel JFooterLabel = new JLabel();
	private JScrollPane JFooterScrollPane = new JScrollPane();
	private JTextArea JFooterTextArea = new JTextArea();
	private JButton JOKButton = new JButton();
	private JButton JCancelButton = new JButton();

	private void init() {
		// The window close button does nothing, so the result is only set through OK or Cancel.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(true);
		// F1 anywhere in this dialog opens the "preferences" chapter of the help.
		HelpDialog.addF1Listener(this, "preferences");

		getContentPane().setLayout(gridBagLayout);
		// Labels sit in column 0 and inputs in column 1, which alone takes extra width. The footer
		// row alone takes extra height.
		getContentPane().add(JNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JNameTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JEmailLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JEmailTextField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JSecondaryEmailLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JSecondaryEmailTextField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JFooterLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(JFooterScrollPane, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		getContentPane().add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

		buttonPanel.setLayout(buttonLayout);
		buttonPanel.add(JOKButton, BorderLayout.WEST);
		buttonPanel.add(JCancelButton, BorderLayout.EAST);

		JNameLabel.setText("Name");
		JNameLabel.setDisplayedMnemonic('n');
		JNameLabel.setLabelFor(JNameTextField);
		JNameTextField.setColumns(25);
		JEmailLabel.setText("E-mail address");
		JEmailLabel.setDisplayedMnemonic('e');
		JEmailLabel.setLabelFor(JEmailTextField);
		JSecondaryEmailLabel.setText("Secondary e-mail address");
		JSecondaryEmailLabel.setDisplayedMnemonic('s');
		JSecondaryEmailLabel.setLabelFor(JSecondaryEmailTextField);
		JFooterLabel.setText("Footer start");
		JFooterLabel.setDisplayedMnemonic('f');
		JFooterLabel.setLabelFor(JFooterTextArea);
		JFooterScrollPane.getViewport().add(JFooterTextArea, null);
		JFooterTextArea.setColumns(25);
		JFooterTextArea.setRows(4);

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
			String name = StringHelper.normalize(JNameTextField.getText());
			// Names are compared after StringHelper.normalize. An empty result is rejected and
			// focus is put back on the field.
			if ( name.equals("") ) {
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog(this, "Please enter the name of the judge.");
				return;
			}
			Judge judge = Judge.getJudge(Judges, name, null);
			// A match is an error only if it is another judge. When editing, a lookup that finds
			// the edited judge itself (compared by identity) passes, so its own name and address
			// may stay unchanged.
			if ( judge != null && judge != selectedJudge ) {
				JNameTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog(this, "A judge with this name already exists.");
				return;
			}
			String email = StringHelper.normalize(JEmailTextField.getText());
			if ( email.equals("") ) {
				JEmailTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog(this, "Please enter the e-mail address of the judge.");
				return;
			}
			judge = Judge.getJudge(Judges, null, email);
			if ( judge != null && judge != selectedJudge ) {
				JEmailTextField.requestFocusInWindow();
				JOptionPane.showMessageDialog(this, "A judge with this e-mail address already exists.");
				return;
			}
			String secondaryEmail = StringHelper.normalize(JSecondaryEmailTextField.getText());
			// The secondary address is optional and is checked for clashes only when it is
			// non-empty after normalizing.
			if ( !secondaryEmail.equals("") ) {
				judge = Judge.getJudge(Judges, null, secondaryEmail);
				if ( judge != null && judge != selectedJudge ) {
					JSecondaryEmailTextField.requestFocusInWindow();
					JOptionPane.showMessageDialog(this, "A judge with this e-mail address already exists.");
					return;
				}
			}
			// Unlike the other fields, the footer is taken exactly as typed.
			String footer = JFooterTextArea.getText();

			// A new Judge is built even when editing, so the judge passed in is not changed by
			// this dialog.
			selectedJudge = new Judge(name, email, secondaryEmail, footer);

			dispose();
		}
		else
		if ( e.getActionCommand().equals("Cancel") ) {
			// Cancel reports null whether or not a judge was being edited.
			selectedJudge = null;
			dispose();
		}
	}

}
