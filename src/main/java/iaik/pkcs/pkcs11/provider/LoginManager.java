package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

import java.util.Properties;

/**
 * A login manager logs the user or security officer in to and out of a token and changes the
 * user PIN, getting PINs from the caller or from any other source (prompt, PIN-pad).
 */
public abstract class LoginManager {

  /**
   * The settings of this login manager.
   */
  protected Properties properties;

  /**
   * Adds the given settings to the settings of this login manager; they replace settings of
   * the same name.
   *
   * @param properties the settings to add; <code>null</code> does nothing
   */
  public void addProperties(Properties properties) {
    if (properties != null) {
      this.properties.putAll(properties);
    }
  }

  /**
   * Logs the user in.
   *
   * @param tokenManager the token manager of the token
   * @param session the session to use; <code>null</code> to use one of the token manager
   * @param pin the user PIN; <code>null</code> to get it from another source
   */
  public abstract void loginUser(TokenManager tokenManager, Session session, char[] pin);

  /**
   * Logs the security officer in.
   *
   * @param tokenManager the token manager of the token
   * @param session the session to use; <code>null</code> to use one of the token manager
   * @param soPIN the SO PIN; <code>null</code> to get it from another source
   */
  public abstract void loginSO(TokenManager tokenManager, Session session, char[] soPIN);

  /**
   * Logs out whoever is logged in.
   *
   * @param tokenManager the token manager of the token
   * @param session the session to use; <code>null</code> to use one of the token manager
   */
  public abstract void logout(TokenManager tokenManager, Session session);

  /**
   * Changes the user PIN.
   *
   * @param tokenManager the token manager of the token
   * @param session the session to use; <code>null</code> to use one of the token manager
   * @param oldPin the current PIN; <code>null</code> to get it from another source
   * @param newPin the new PIN; <code>null</code> to get it from another source
   */
  public abstract void setUserPIN(TokenManager tokenManager, Session session, char[] oldPin,
      char[] newPin);
}
