package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-512 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Sha512Hash extends PKCS11Hash {

  /**
   * Creates a SHA-512 digest.
   */
  public Sha512Hash() {
    super("SHA-512", 64, Mechanism.get(PKCS11Constants.CKM_SHA512));
  }

}
