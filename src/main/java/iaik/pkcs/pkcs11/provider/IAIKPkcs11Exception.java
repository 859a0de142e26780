package iaik.pkcs.pkcs11.provider;

/**
 * Unchecked exception for errors of this provider, e.g. a token error during an engine
 * operation or a missing setting.
 */
public class IAIKPkcs11Exception extends RuntimeException {

  /**
   * Creates a new exception with the given message.
   *
   * @param message the detail message
   */
  public IAIKPkcs11Exception(String message) {
    super(message);
  }
}
