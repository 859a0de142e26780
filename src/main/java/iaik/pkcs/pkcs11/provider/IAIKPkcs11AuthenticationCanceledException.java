package iaik.pkcs.pkcs11.provider;

/**
 * Thrown if the user cancels a PIN prompt.
 */
public class IAIKPkcs11AuthenticationCanceledException extends
    IAIKPkcs11AuthenticationException {

  /**
   * Creates a new exception with the given message.
   *
   * @param message the detail message
   */
  public IAIKPkcs11AuthenticationCanceledException(String message) {
    super(message);
  }
}
