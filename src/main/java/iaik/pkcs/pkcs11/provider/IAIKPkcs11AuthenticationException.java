package iaik.pkcs.pkcs11.provider;

/**
 * Thrown if a login or PIN change fails, e.g. because of a wrong or locked PIN.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

  /**
   * Creates a new exception with the given message.
   *
   * @param message the detail message
   */
  public IAIKPkcs11AuthenticationException(String message) {
    super(message);
  }
}
