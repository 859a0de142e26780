package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-256 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Sha256Hash extends PKCS11Hash {

  /**
   * Creates a SHA-256 digest.
   */
  public Sha256Hash() {
    super("SHA-256", 32, Mechanism.get(PKCS11Constants.CKM_SHA256));
  }

}
