/*
 * A modal dialog asks for the new passphrase twice, and first for the old one if required. It
 * repeats until both new entries match or the user cancels. Each mismatch clears the two new
 * fields and puts a note before the caller's message. Every exit restores the message and blanks
 * the fields that were shown.
 */
package iaik.apps.util.passphrase;

import java.util.Arrays;
import javax.swing.JPasswordField;

/**
 * A modal Swing dialog asking for a new passphrase, twice, and the old one if required. It
 * cannot be created in a headless JVM.
 */
public class NewPassphraseDialog extends SwingPrompt implements NewPassphrasePrompt {

  private final JPasswordField oldField = new JPasswordField(16);

  private final JPasswordField newField = new JPasswordField(16);

  private final JPasswordField repeatField = new JPasswordField(16);

  private boolean oldRequired;

  /**
   * Creates the dialog.
   *
   * @exception java.awt.HeadlessException in a headless JVM
   */
  public NewPassphraseDialog() {
    super("New passphrase");
  }

  public void setOldPassphraseRequired(boolean required) {
    oldRequired = required;
  }

  public char[][] promptNewPassphrase() {
    String[] labels = oldRequired
        ? new String[] {"Old passphrase:", "New passphrase:", "Repeat new passphrase:"}
        : new String[] {"New passphrase:", "Repeat new passphrase:"};
    JPasswordField[] fields = oldRequired
        ? new JPasswordField[] {oldField, newField, repeatField}
        : new JPasswordField[] {newField, repeatField};
    // Keeping the caller's message lets each mismatch rebuild the note from it, so the note
    // appears only once. Given "Enter PIN", every retry shows the note, a line break and "Enter
    // PIN".
    String given = message;
    try {
      while (show(labels, fields)) {
        char[] newPassphrase = newField.getPassword();
        char[] repeated = repeatField.getPassword();
        boolean same = Arrays.equals(newPassphrase, repeated);
        // Only newPassphrase is returned, so the repeated copy is overwritten.
        Arrays.fill(repeated, ' ');
        if (same) {
          return new char[][] {oldRequired ? oldField.getPassword() : null, newPassphrase};
        }
        newField.setText("");
        repeatField.setText("");
        message = "The two entries of the new passphrase differ."
            + System.getProperty("line.separator") + given;
      }
      return null;
    } finally {
      message = given;
      // The fields persist with the dialog, so clearing them keeps entered text out of the next
      // prompt.
      for (JPasswordField field : fields) {
        field.setText("");
      }
    }
  }
}
