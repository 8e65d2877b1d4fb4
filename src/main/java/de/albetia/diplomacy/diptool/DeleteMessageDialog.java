/*
 * Modal dialog listing judge messages that an e-mail account could not save automatically, letting
 * the user pick which ones to delete, mark as deleted or mark as read anyway. show picks the
 * constructor that matches the parent window type. Each constructor stores the data, builds the UI
 * in init and then blocks in setVisible until a button disposes the dialog. The result goes back
 * by changing the caller's mailmsgs list in place. After OK, only entries at selected row indices
 * stay non-null; after Cancel, every entry is nulled. Table rows and mailmsgs entries are paired
 * by index.
 */
package de.albetia.diplomacy.diptool;

import de.albetia.diplomacy.game.JudgeEmailMessage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class DeleteMessageDialog extends JDialog
{
  private GridBagLayout GridBagLayout0 = new GridBagLayout();
  private JPanel JPanel1 = new JPanel();
  private BorderLayout BorderLayout1 = new BorderLayout();
  private JLabel JInfo1Label = new JLabel();
  private JLabel JInfo2Label = new JLabel();
  private JTable JMessageTable = new JTable();
  private JScrollPane JMessageScrollPane = new JScrollPane();
  private JButton JOKButton = new JButton();
  private JButton JCancelButton = new JButton();
  /**
   * Sends both button events to action, which tells them apart by their action command.
   */
  private ActionListener ActionForwarder = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      action(e);
    }
  };
  
  // Data
  private EmailAccount Account;
  /**
   * Rows shown in the table. Each element is cast to JudgeEmailMessage when a cell is rendered.
   */
  private ArrayList JudgeMsgs;
  /**
   * Caller-owned list matched index for index with JudgeMsgs. action writes the user's choice into
   * it by nulling entries.
   */
  private ArrayList MailMsgs;

  /**
   * Returns only after the modal dialog closes, because the constructors call setVisible(true).
   * Any parent that is not a Frame is cast to Dialog, so other Window types throw
   * ClassCastException.
   */
  public static void show(Window parent, EmailAccount account, ArrayList judgemsgs, ArrayList mailmsgs)
  {
    if (parent instanceof Frame)
      new DeleteMessageDialog((Frame) parent, account, judgemsgs, mailmsgs);
    else
      new DeleteMessageDialog((Dialog)  parent, account, judgemsgs, mailmsgs);
  }
  
  private DeleteMessageDialog(Frame parent, EmailAccount account, ArrayList judgemsgs, ArrayList mailmsgs)
  {
    super(parent, account.getName(), true);
    Account = account;
    JudgeMsgs = judgemsgs;
    MailMsgs = mailmsgs;
    // init reads Account and the lists, so the fields must be assigned first. pack must follow
    // init so that the size reflects the added components.
    init();
    pack();
    setLocationRelativeTo(getParent());
    setVisible(true);
  }
  
  private DeleteMessageDialog(Dialog parent, EmailAccount account, ArrayList judgemsgs, ArrayList mailmsgs)
  {
    super(parent, account.getName(), true);
    Account = account;
    JudgeMsgs = judgemsgs;
    MailMsgs = mailmsgs;
    init();
    pack();
    setLocationRelativeTo(getParent());
    setVisible(true);
  }
  
  private void init()
  {
    // Closing through the window frame does nothing. Only the two buttons dispose the dialog, so
    // the caller always gets either the OK or the Cancel outcome.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setResizable(true);
    
    HelpDialog.addF1Listener(this, "emailaccount");

    getContentPane().setLayout(GridBagLayout0);
    getContentPane().add(JInfo1Label,            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,       GridBagConstraints.NONE,   new Insets(5, 5, 0, 5), 0, 0));
    getContentPane().add(JInfo2Label,            new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,       GridBagConstraints.NONE,   new Insets(5, 5, 0, 5), 0, 0));
    // Only the scroll pane has weight, so resizing the dialog grows the table alone.
    getContentPane().add(JMessageScrollPane,     new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,     GridBagConstraints.BOTH,   new Insets(5, 5, 0, 5), 0, 0));
    getContentPane().add(JPanel1,                new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,     GridBagConstraints.BOTH,   new Insets(5, 5, 5, 5), 0, 0));

    JPanel1.setLayout(BorderLayout1);
    JPanel1.add(JOKButton, BorderLayout.WEST);
    JPanel1.add(JCancelButton, BorderLayout.EAST);

    JInfo1Label.setText("The e-mail account " + Account.getName() + " (" + Account.Account + " on " + Account.getServer() + ") contains messages that cannot automatically be saved.");
    // The options are tested in the same order as for the button text below. POP3 deletion wins
    // over IMAP deletion if both are set, and marking as read is the fallback when neither is.
    if (Account.isActive(EmailAccount.OPTION_POP3_DELETE_MESSAGES))
      JInfo2Label.setText("You can now select messages that shall be deleted nevertheless.");
    else if (Account.isActive(EmailAccount.OPTION_IMAP_DELETE_MESSAGES))
      JInfo2Label.setText("You can now select messages that shall be marked as deleted nevertheless.");
    else
      JInfo2Label.setText("You can now select messages that shall be are marked as read nevertheless.");
    
    // The model reads JudgeMsgs live, so the row count follows that list's size.
    JMessageScrollPane.getViewport().add(JMessageTable, null);
    JMessageTable.setModel(new AbstractTableModel() {
      public int getRowCount() {
        return JudgeMsgs.size();
      }
      public int getColumnCount() { return 3;}
      
      public String getColumnName(int colindex) {
        if (colindex == 0)
          return "Sender";
        else if (colindex == 1)
          return "Subject";
        else
          return "Error";
      }
    
      public Object getValueAt(int rowindex, int colindex) {
        JudgeEmailMessage msg = (JudgeEmailMessage)JudgeMsgs.get(rowindex);
        if (colindex == 0)
          return msg.getSender();
        else if (colindex == 1)
          return msg.getSubject();
        else
          return msg.getError();
      }

      public boolean isCellEditable(int rowindex, int colindex) {
          return false;
      }
    });
    // Asks for a viewport 600 pixels wide and about ten rows tall.
    JMessageTable.setPreferredScrollableViewportSize(new Dimension(600, JMessageTable.getRowHeight()*10));
    
    if (Account.isActive(EmailAccount.OPTION_POP3_DELETE_MESSAGES)) {
      JOKButton.setText("Delete");
      JOKButton.setMnemonic('d');
    } else if (Account.isActive(EmailAccount.OPTION_IMAP_DELETE_MESSAGES)) {
      JOKButton.setText("Mark as deleted");
      JOKButton.setMnemonic('m');
    } else {
      JOKButton.setText("Mark as read");
      JOKButton.setMnemonic('m');
    }
    JOKButton.setActionCommand("OK");
    JOKButton.addActionListener(ActionForwarder);
    // Enter triggers OK.
    getRootPane().setDefaultButton(JOKButton);

    JCancelButton.setText("Cancel");
    JCancelButton.setMnemonic('c');
    JCancelButton.setActionCommand("Cancel");
    // Keeps Cancel from taking the default role, so Enter always means OK.
    JCancelButton.setDefaultCapable(false);
    JCancelButton.addActionListener(ActionForwarder);
  }
  
  private void action(ActionEvent e)
  {
    if (e.getActionCommand().equals("OK")) {
      // Row i is taken to stand for entry i of MailMsgs. Unselected entries are set to null rather
      // than removed, so the list size and indices stay the same for the caller. An index beyond
      // the table's rows is never selected, so such an entry is nulled too.
      for (int i=0; i<MailMsgs.size(); i++)
        if (!JMessageTable.isRowSelected(i))
          MailMsgs.set(i, null);
      dispose();
    } else if (e.getActionCommand().equals("Cancel")) {
      // Cancel nulls every entry, so no message is acted on.
      for (int i=0; i<MailMsgs.size(); i++)
        MailMsgs.set(i, null);
      dispose();
    }
  }
}
