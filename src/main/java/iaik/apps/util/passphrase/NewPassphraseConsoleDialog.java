package iaik.apps.util.passphrase;

import java.util.Arrays;

/**
 * Asks for a new passphrase, twice, and the old one if required, on the console, or on standard
 * input when there is no console.
 */
public class NewPassphraseConsoleDialog extends ConsolePrompt implements NewPassphrasePrompt {

  private boolean oldRequired;

  public void setOldPassphraseRequired(boolean required) {
    oldRequired = required;
  }

  public char[][] promptNewPassphrase() {
    printMessage();
    char[] oldPassphrase = null;
    if (oldRequired && (oldPassphrase = read("Old passphrase: ")) == null) {
      return null;
    }
    while (true) {
      char[] newPassphrase = read("New passphrase: ");
      char[] repeated = newPassphrase == null ? null : read("Repeat new passphrase: ");
      if (repeated == null) {
        return null;
      }
      boolean same = Arrays.equals(newPassphrase, repeated);
      Arrays.fill(repeated, ' ');
      if (same) {
        return new char[][] {oldPassphrase, newPassphrase};
      }
      System.out.println("The two entries of the new passphrase differ.");
    }
  }
}
