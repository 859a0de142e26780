package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * An engine (cipher, digest, ...) of this provider that runs its operation on a token.
 */
public interface PKCS11EngineClass {

  /**
   * Sets the token manager of the token this engine uses.
   *
   * @param tokenManager the token manager, must not be <code>null</code>
   */
  void setTokenManager(TokenManager tokenManager);

  /**
   * Returns the token manager of the token this engine uses.
   *
   * @return the token manager
   */
  TokenManager getTokenManager();

  /**
   * Tells whether the token of the given token manager offers what this engine needs.
   *
   * @param tokenManager the token manager
   * @return true if the token supports this engine
   */
  boolean isSupportedBy(TokenManager tokenManager);

  /**
   * Returns the mechanism this engine uses on the token.
   *
   * @return the mechanism
   */
  Mechanism getUsedMechanism();
}
