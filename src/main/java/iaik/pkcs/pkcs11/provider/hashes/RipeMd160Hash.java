package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * RIPEMD160 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class RipeMd160Hash extends PKCS11Hash {

  /**
   * Creates a RIPEMD160 digest.
   */
  public RipeMd160Hash() {
    super("RIPEMD160", 20, Mechanism.get(PKCS11Constants.CKM_RIPEMD160));
  }

}
