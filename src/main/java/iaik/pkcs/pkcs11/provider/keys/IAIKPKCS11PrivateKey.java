package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A JCA private key standing for a private key object on a token.
 */
public class IAIKPKCS11PrivateKey extends IAIKPKCS11Key implements java.security.PrivateKey {

  /**
   * Creates a key for the given private key object on the token of the given token manager.
   *
   * @param tokenManager the token manager of the token holding the key
   * @param keyObject the private key object on the token
   */
  public IAIKPKCS11PrivateKey(TokenManager tokenManager, Key keyObject) {
    super(tokenManager, keyObject);
  }
}
