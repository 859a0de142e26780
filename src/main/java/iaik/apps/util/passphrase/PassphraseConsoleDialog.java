package iaik.apps.util.passphrase;

/**
 * Asks for a passphrase on the console, or on standard input when there is no console.
 */
public class PassphraseConsoleDialog extends ConsolePrompt implements PassphrasePrompt {

  /**
   * Does nothing: the end of the input always cancels, as nothing more can be read.
   */
  public void setCancelAllowed(boolean cancelAllowed) {
  }

  public char[] promptPassphrase() {
    printMessage();
    return read("Passphrase: ");
  }
}
