package iaik.apps.util.passphrase;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * The common part of the Swing passphrase dialogs: a modal dialog showing the message, the
 * protected resource info, labelled password fields and OK/Cancel buttons.
 */
abstract class SwingPrompt {

  /** The dialog; building it throws a HeadlessException in a headless JVM. */
  final JDialog dialog;

  String message = "";

  Object resourceInfo;

  boolean cancelAllowed = true;

  private boolean ok;

  SwingPrompt(String title) {
    dialog = new JDialog((Frame) null, title, true);
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setProtectedResourceInfo(Object info) {
    resourceInfo = info;
  }

  /**
   * Shows the dialog with the given fields and waits until it is closed.
   *
   * @param labels the labels of the fields
   * @param fields the password fields
   * @return true if closed with OK, false if cancelled
   */
  boolean show(String[] labels, JPasswordField[] fields) {
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    JTextArea text = new JTextArea(resourceInfo == null ? message
        : message + System.getProperty("line.separator") + resourceInfo);
    text.setEditable(false);
    text.setOpaque(false);
    text.setFocusable(false);
    panel.add(text, BorderLayout.NORTH);
    JPanel grid = new JPanel(new GridLayout(0, 2, 4, 4));
    for (int i = 0; i < fields.length; i++) {
      grid.add(new JLabel(labels[i]));
      grid.add(fields[i]);
    }
    panel.add(grid, BorderLayout.CENTER);
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");
    okButton.addActionListener(e -> {
      ok = true;
      dialog.setVisible(false);
    });
    cancelButton.addActionListener(e -> dialog.setVisible(false));
    cancelButton.setEnabled(cancelAllowed);
    JPanel buttons = new JPanel();
    buttons.add(okButton);
    buttons.add(cancelButton);
    panel.add(buttons, BorderLayout.SOUTH);
    dialog.setContentPane(panel);
    dialog.getRootPane().setDefaultButton(okButton);
    dialog.setDefaultCloseOperation(cancelAllowed ? WindowConstants.HIDE_ON_CLOSE
        : WindowConstants.DO_NOTHING_ON_CLOSE);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    ok = false;
    dialog.setVisible(true);
    return ok;
  }
}
