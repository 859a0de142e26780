package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * RIPEMD128 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class RipeMd128Hash extends PKCS11Hash {

  /**
   * Creates a RIPEMD128 digest.
   */
  public RipeMd128Hash() {
    super("RIPEMD128", 16, Mechanism.get(PKCS11Constants.CKM_RIPEMD128));
  }

}
