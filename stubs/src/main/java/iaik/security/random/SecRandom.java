/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.security.random;

import java.security.SecureRandom;

/** The shared random generator. */
public class SecRandom {
  private static final SecureRandom DEFAULT = new SecureRandom();

  public static SecureRandom getDefault() {
    return DEFAULT;
  }
}
