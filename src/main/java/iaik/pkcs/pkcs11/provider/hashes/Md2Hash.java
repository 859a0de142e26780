package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * MD2 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Md2Hash extends PKCS11Hash {

  /**
   * Creates a MD2 digest.
   */
  public Md2Hash() {
    super("MD2", 16, Mechanism.get(PKCS11Constants.CKM_MD2));
  }

}
