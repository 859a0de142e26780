package iaik.apps.util.passphrase;

/**
 * A prompt that asks a person for a passphrase, such as the PIN of a token.
 */
public interface PassphrasePrompt {

  /**
   * Sets the message shown with the next prompt.
   *
   * @param message the message
   */
  void setMessage(String message);

  /**
   * Sets information on the resource the passphrase protects (e.g. the token info), shown with
   * the next prompt.
   *
   * @param info the information; may be <tt>null</tt>
   */
  void setProtectedResourceInfo(Object info);

  /**
   * Sets whether the person may cancel the prompt.
   *
   * @param cancelAllowed true if cancelling is allowed
   */
  void setCancelAllowed(boolean cancelAllowed);

  /**
   * Asks for the passphrase.
   *
   * @return the passphrase, or <tt>null</tt> if the prompt was cancelled
   */
  char[] promptPassphrase();
}
