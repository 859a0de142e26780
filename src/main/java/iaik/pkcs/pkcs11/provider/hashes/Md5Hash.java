package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * MD5 computed on the PKCS#11 token (by the software delegate when the token lacks it).
 */
public class Md5Hash extends PKCS11Hash {

  /**
   * Creates a MD5 digest.
   */
  public Md5Hash() {
    super("MD5", 16, Mechanism.get(PKCS11Constants.CKM_MD5));
  }

}
