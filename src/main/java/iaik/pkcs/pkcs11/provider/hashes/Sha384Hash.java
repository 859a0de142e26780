package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * SHA-384 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Sha384Hash extends PKCS11Hash {

  /**
   * Creates a SHA-384 digest.
   */
  public Sha384Hash() {
    super("SHA-384", 48, Mechanism.get(PKCS11Constants.CKM_SHA384));
  }

}
