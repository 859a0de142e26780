/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

/** An error of the token or the wrapper; unchecked. */
public class TokenException extends RuntimeException {
  public TokenException(String message) {
    super(message);
  }
}
