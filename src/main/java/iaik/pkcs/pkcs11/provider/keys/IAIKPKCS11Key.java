package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.ECPrivateKey;
import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * A JCA key standing for a key object on a token. The key material stays on the token, so
 * there is no encoding.
 */
public abstract class IAIKPKCS11Key implements java.security.Key {

  private final transient TokenManager tokenManager;

  private final transient Key keyObject;

  /**
   * Creates a key for the given key object on the token of the given token manager.
   *
   * @param tokenManager the token manager of the token holding the key
   * @param keyObject the key object on the token
   */
  public IAIKPKCS11Key(TokenManager tokenManager, Key keyObject) {
    this.tokenManager = tokenManager;
    this.keyObject = keyObject;
  }

  /**
   * Returns the key object on the token.
   *
   * @return the key object
   */
  public Key getKeyObject() {
    return keyObject;
  }

  /**
   * Returns the token manager of the token holding the key.
   *
   * @return the token manager
   */
  public TokenManager getTokenManager() {
    return tokenManager;
  }

  /**
   * Returns the algorithm of the key: "AES", "CAST128", "RSA" or "EC"; <code>null</code> for
   * other key types.
   *
   * @return the algorithm name
   */
  public String getAlgorithm() {
    if (keyObject instanceof AESSecretKey) {
      return "AES";
    } else if (keyObject instanceof CAST128SecretKey) {
      return "CAST128";
    } else if (keyObject instanceof RSAPrivateKey || keyObject instanceof RSAPublicKey) {
      return "RSA";
    } else if (keyObject instanceof ECPrivateKey || keyObject instanceof ECPublicKey) {
      return "EC";
    }
    return null;
  }

  /**
   * Returns <code>null</code>: the key has no encoding.
   *
   * @return <code>null</code>
   */
  public String getFormat() {
    return null;
  }

  /**
   * Returns <code>null</code>: the key material stays on the token.
   *
   * @return <code>null</code>
   */
  public byte[] getEncoded() {
    return null;
  }
}
