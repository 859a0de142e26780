package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A JCA public key standing for a public key object on a token.
 */
public class IAIKPKCS11PublicKey extends IAIKPKCS11Key implements java.security.PublicKey {

  /**
   * Creates a key for the given public key object on the token of the given token manager.
   *
   * @param tokenManager the token manager of the token holding the key
   * @param keyObject the public key object on the token
   */
  public IAIKPKCS11PublicKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }
}
