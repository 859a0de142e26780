package iaik.apps.util.passphrase;

/**
 * A prompt that asks a person for a new passphrase, such as a new PIN of a token, and the old
 * one if required.
 */
public interface NewPassphrasePrompt {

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
   * Sets whether the old passphrase is asked for too.
   *
   * @param required true if the old passphrase is required
   */
  void setOldPassphraseRequired(boolean required);

  /**
   * Asks for the old passphrase (if required) and for the new one, twice, until both entries of
   * the new one are equal.
   *
   * @return <tt>{old, new}</tt>, where old is <tt>null</tt> if not required; or <tt>null</tt> if
   *         the prompt was cancelled
   */
  char[][] promptNewPassphrase();
}
