package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A JCA secret key standing for a secret key object on a token.
 */
public class IAIKPKCS11SecretKey extends IAIKPKCS11Key implements javax.crypto.SecretKey {

  /**
   * Creates a key for the given secret key object on the token of the given token manager.
   *
   * @param tokenManager the token manager of the token holding the key
   * @param keyObject the secret key object on the token
   */
  public IAIKPKCS11SecretKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }
}
