package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-1 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Sha1Hash extends PKCS11Hash {

  /**
   * Creates a SHA-1 digest.
   */
  public Sha1Hash() {
    super("SHA-1", 20, Mechanism.get(PKCS11Constants.CKM_SHA_1));
  }

}
