/*
 * Shows a modal dialog for editing the center brightness, the highlighting level, the antialiasing
 * and unit-icon options and the judge list held in DipTool.Preferences. The constructor copies the
 * current judge set into a private TreeSet, fills the list model from it in the same order, loads
 * the other controls and then blocks in setVisible until the dialog is disposed. All buttons feed
 * one listener that dispatches on the action command. Add, Edit and Delete change only the private
 * set and its list model, keeping the two in step. OK writes every value back and refreshes the
 * parent window, and Cancel closes without writing anything.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.Judge;
import de.albetia.helper.CollectionHelper;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListSelectionModel;

class PreferencesDialog extends JDialog
{
    private GridBagLayout contentLayout = new GridBagLayout();
    private JPanel        judgePanel = new JPanel();
    private GridBagLayout judgePanelLayout = new GridBagLayout();
    private JPanel        judgeFillerPanel = new JPanel();
    private JPanel        buttonPanel = new JPanel();
    private BorderLayout  buttonPanelLayout = new BorderLayout();
    private JLabel        brightnessLabel = new JLabel();
    private JSlider       brightnessSlider = new JSlider();
    private JLabel        highlightingLabel = new JLabel();
    private JSlider       highlightingSlider = new JSlider();
    private JLabel        optionsLabel = new JLabel();
    private JCheckBox     antiAliasingCheckBox = new JCheckBox();
    private JCheckBox     unitIconsCheckBox = new JCheckBox();
    private JLabel        judgeLabel = new JLabel();
    private JScrollPane   judgeScrollPane = new JScrollPane();
    private JList         judgeList = new JList();
    /**
     * Mirrors Judges element for element in iteration order; positions passed to it come from
     * CollectionHelper.getIndex on Judges, so both must change together.
     */
    private DefaultListModel JudgeListModel = new DefaultListModel();
    private JButton       addButton = new JButton();
    private JButton       editButton = new JButton();
    private JButton       deleteButton = new JButton();
    private JButton       okButton = new JButton();
    private JButton       cancelButton = new JButton();
    
    /**
     * Sends every button event to action, which tells the buttons apart by their action command
     * strings.
     */
    private ActionListener ActionForwarder
        = new ActionListener()
    {
        public void actionPerformed(final ActionEvent e)
        {
            action(e);
        }
    };
    
    /**
     * Field initializers run before the constructor body, so this copy exists when the list model
     * is filled. Edits go to this copy and reach the preferences only on OK.
     */
    private SortedSet Judges = new TreeSet(DipTool.Preferences.getJudges());
    
    private PreferencesDialog(JFrame f)
    {
        // The third argument makes the dialog modal, which lets setVisible below block.
        super(f, "Preferences", true);
        init();
        
        Iterator it = Judges.iterator();
        while (it.hasNext())
        {
            JudgeListModel.addElement(it.next());
        }
        
        brightnessSlider.setValue(DipTool.Preferences.getBrightness());
        highlightingSlider.setValue(DipTool.Preferences.getHighlighting());
        antiAliasingCheckBox.setSelected(DipTool.Preferences.antiAliasing());
        unitIconsCheckBox.setSelected(DipTool.Preferences.unitIcons());
        
        pack();
        setLocationRelativeTo(f);
        // Blocks until OK or Cancel disposes the dialog, because the dialog is modal.
        setVisible(true);
    }
    
    /**
     * Returns only after the dialog closes and yields no result; its effects show up only in
     * DipTool.Preferences after OK.
     */
    public static void show(JFrame f)
    {
        new PreferencesDialog(f);
    }
    
    private void init()
    {
        // The window's close control does nothing, so OK and Cancel are the only ways to close the
        // dialog.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(true);
        HelpDialog.addF1Listener(this, "preferences");
        
        getContentPane().setLayout(contentLayout);
        // Column 0 holds the labels and column 1 the controls. Only the judge row has vertical
        // weight, so it takes all extra height when the dialog is resized.
        getContentPane().add(brightnessLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(brightnessSlider, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(highlightingLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(highlightingSlider, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(optionsLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(antiAliasingCheckBox, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(unitIconsCheckBox, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(judgeLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(judgePanel, new GridBagConstraints(1, 4, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        getContentPane().add(buttonPanel, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        judgePanel.setLayout(judgePanelLayout);
        // The scroll pane spans all four rows beside the three buttons and the filler.
        judgePanel.add(judgeScrollPane, new GridBagConstraints(0, 0, 1, 4, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        judgePanel.add(addButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        judgePanel.add(editButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        judgePanel.add(deleteButton, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        // The filler absorbs the spare height of the judge panel, so the three buttons stay packed
        // at the top.
        judgePanel.add(judgeFillerPanel, new GridBagConstraints(1, 3, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanel.add(okButton, BorderLayout.WEST);
        buttonPanel.add(cancelButton, BorderLayout.EAST);
        
        brightnessLabel.setText("Center brightness");
        brightnessLabel.setDisplayedMnemonic('b');
        brightnessLabel.setLabelFor(brightnessSlider);
        brightnessSlider.setOrientation(JSlider.HORIZONTAL);
        brightnessSlider.setMinimum(0);
        // Same 0 to 255 range as the stored values. 51 gives five major intervals and 17 gives
        // fifteen minor ones.
        brightnessSlider.setMaximum(255);
        brightnessSlider.setMajorTickSpacing(51);
        brightnessSlider.setMinorTickSpacing(17);
        brightnessSlider.setPaintTicks(true);
        highlightingLabel.setText("Highlighting");
        highlightingLabel.setDisplayedMnemonic('h');
        highlightingLabel.setLabelFor(highlightingSlider);
        highlightingSlider.setOrientation(JSlider.HORIZONTAL);
        highlightingSlider.setMinimum(0);
        highlightingSlider.setMaximum(255);
        highlightingSlider.setMajorTickSpacing(51);
        highlightingSlider.setMinorTickSpacing(17);
        highlightingSlider.setPaintTicks(true);
        optionsLabel.setText("Options");
        antiAliasingCheckBox.setText("Antialiasing");
        antiAliasingCheckBox.setMnemonic('n');
        unitIconsCheckBox.setText("Unit icons");
        unitIconsCheckBox.setMnemonic('u');
        judgeLabel.setText("Judges");
        judgeLabel.setDisplayedMnemonic('j');
        judgeLabel.setLabelFor(judgeList);
        judgeScrollPane.getViewport().add(judgeList, null);
        judgeList.setModel(JudgeListModel);
        judgeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        judgeList.setVisibleRowCount(12);
        addButton.setText("Add...");
        addButton.setMnemonic('a');
        // Each action command must match a string tested in action, or the click does nothing.
        addButton.setActionCommand("Add");
        addButton.setDefaultCapable(false);
        addButton.addActionListener(ActionForwarder);
        editButton.setText("Edit...");
        editButton.setMnemonic('e');
        editButton.setActionCommand("Edit");
        editButton.setDefaultCapable(false);
        editButton.addActionListener(ActionForwarder);
        deleteButton.setText("Delete");
        deleteButton.setMnemonic('d');
        deleteButton.setActionCommand("Delete");
        deleteButton.setDefaultCapable(false);
        deleteButton.addActionListener(ActionForwarder);
        okButton.setText("OK");
        okButton.setMnemonic('o');
        okButton.setActionCommand("OK");
        okButton.addActionListener(ActionForwarder);
        // Enter triggers OK; the other buttons are marked not default-capable so focus on them
        // does not take that role.
        getRootPane().setDefaultButton(okButton);
        cancelButton.setText("Cancel");
        cancelButton.setMnemonic('c');
        cancelButton.setActionCommand("Cancel");
        cancelButton.setDefaultCapable(false);
        cancelButton.addActionListener(ActionForwarder);
    }
    
    /**
     * Dispatches on the action command. Commands that match none of the branches are ignored.
     */
    void action(ActionEvent e)
    {
        if (e.getActionCommand().equals("OK"))
        {
            // Stores a read-only view over this dialog's own TreeSet, not a copy of it.
            DipTool.Preferences.Judges
                = Collections.unmodifiableSortedSet(Judges);
            // Slider values are already limited to 0 to 255 by the slider range.
            DipTool.Preferences.Brightness = brightnessSlider.getValue();
            DipTool.Preferences.Highlighting = highlightingSlider.getValue();
            DipTool.Preferences.AntiAliasing
                = antiAliasingCheckBox.isSelected();
            DipTool.Preferences.UnitIcons = unitIconsCheckBox.isSelected();
            
            ((DipTool)getParent()).updateUI();
            
            // Disposing ends the modal wait in the constructor.
            dispose();
        }
        else if (e.getActionCommand().equals("Cancel"))
        {
            // Closing without writing back drops every edit, since the edits touched only the
            // private copy.
            dispose();
        }
        else if (e.getActionCommand().equals("Add"))
        {
            // The dialog receives the current set; a null result leaves both the set and the list
            // unchanged.
            Judge judge = JudgeDialog.show(this, null, Judges);
            if (judge != null)
            {
                Judges.add(judge);
                // The position is read after the set has taken the judge, so the model gets the
                // element at its sorted place.
                JudgeListModel.add(CollectionHelper.getIndex(Judges, judge), judge);
            }
        }
        else if (e.getActionCommand().equals("Edit"))
        {
            Judge oldJudge = (Judge)judgeList.getSelectedValue();
            if (oldJudge == null)
            {
                JOptionPane.showMessageDialog(this, "Please select an item from the list.");
                return;
            }
            
            Judge newJudge = JudgeDialog.show(this, oldJudge, Judges);
            if (newJudge != null)
            {
                // The old position must be read before the judge leaves the set, and the new
                // position only after the new judge has been added, or the model and the set fall
                // out of step.
                JudgeListModel.remove(CollectionHelper.getIndex(Judges, oldJudge));
                Judges.remove(oldJudge);
                Judges.add(newJudge);
                JudgeListModel.add(CollectionHelper.getIndex(Judges, newJudge), newJudge);
            }
        }
        else if (e.getActionCommand().equals("Delete"))
        {
            Judge oldJudge = (Judge)judgeList.getSelectedValue();
            if (oldJudge == null)
            {
                JOptionPane.showMessageDialog(this, "Please select an item from the list.");
                return;
            }
            
            // Removed from the model first, while the judge is still in the set and its position
            // can be found.
            JudgeListModel.remove(CollectionHelper.getIndex(Judges, oldJudge));
            Judges.remove(oldJudge);
        }
    }
}
