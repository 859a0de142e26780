package iaik.apps.util.passphrase;

import javax.swing.JPasswordField;

/**
 * A modal Swing dialog asking for a passphrase. It cannot be created in a headless JVM.
 */
public class PassphraseDialog extends SwingPrompt implements PassphrasePrompt {

  private final JPasswordField field = new JPasswordField(16);

  /**
   * Creates the dialog.
   *
   * @exception java.awt.HeadlessException in a headless JVM
   */
  public PassphraseDialog() {
    super("Passphrase");
  }

  public void setCancelAllowed(boolean cancelAllowed) {
    this.cancelAllowed = cancelAllowed;
  }

  public char[] promptPassphrase() {
    try {
      return show(new String[] {"Passphrase:"}, new JPasswordField[] {field})
          ? field.getPassword() : null;
    } finally {
      field.setText("");
    }
  }
}
