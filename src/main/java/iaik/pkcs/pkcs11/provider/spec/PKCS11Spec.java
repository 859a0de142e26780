package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.KeySpec;

/**
 * This class represents a specification for objects of a PKCS11 token.
 */
abstract public class PKCS11Spec implements KeySpec {

  /**
   * This flag indicates to use a read-only session.
   */
  public static boolean USE_READ_ONLY_SESSION = true;

  /**
   * This flag indicates to use a read-write session.
   */
  public static boolean USE_READ_WRITE_SESSION = false;

  /**
   * This flag indicates to use a user session.
   */
  public static boolean USE_USER_SESSION = true;

  /**
   * This flag indicates to use a public session.
   */
  public static boolean USE_PUBLIC_SESSION = false;

  /**
   * The token manager.
   */
  protected TokenManager tokenManager = TokenManager.getDefaultTokenManager();

  /**
   * This flag indicates if we should use a read-only session.
   */
  protected boolean readOnlySession;

  /**
   * The role: 0 = SO, 1 = user, 2 = anonymous.
   */
  protected int role = 2;

  /**
   * The PIN as char array.
   */
  protected char[] pin = null;

  /**
   * Create a new PKCS11Spec for the given token manager.
   * Thereby define whether to use a user session, and a read only session.
   *
   * @param tokenManager   the token manager, must not be {@code null}
   * @param readOnlySession whether to use a read only session
   * @param useUserSession whether to use a user session
   */
  public PKCS11Spec(final TokenManager tokenManager,
      final boolean readOnlySession, final boolean useUserSession) {
    // Rejecting null keeps the field non-null, because it is otherwise initialised to the default
    // token manager.
    if (tokenManager == null) {
      throw new NullPointerException(
          "Argument \"tokenManager\" must not be null.");
    }
    this.tokenManager = tokenManager;
    this.readOnlySession = readOnlySession;
    if (useUserSession) {
      // When useUserSession is false, the role stays at its default 2 (anonymous), never SO.
      this.role = 1;
    }
  }

  /**
   * Creates a PKCS11Spec with the default token manager.
   */
  public PKCS11Spec() {
  }

  /**
   * Set the token manager for this PKCS11 Spec.
   *
   * @param tokenManager token manager
   * @return itself
   */
  public PKCS11Spec setTokenManager(
      final TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException(
          "Argument \"tokenManager\" must not be null.");
    }
    this.tokenManager = tokenManager;
    return this;
  }

  /**
   * Get the token manager of this PKCS11Spec. Defaults to the default token
   * manager.
   *
   * @return tokenManager
   * @see iaik.pkcs.pkcs11.provider.TokenManager#getDefaultTokenManager()
   */
  public TokenManager getTokenManager() {
    return this.tokenManager;
  }

  /**
   * Whether to use a read-only session.
   *
   * @return true if use read-only session
   */
  public boolean isUseROSession() {
    return readOnlySession;
  }

  /**
   * Whether to use a user session.
   *
   * @return true if use user session
   */
  public boolean isUseUserSession() {
    // This is the same test as isUseUserRole. It goes through getRole, so a subclass override of
    // getRole also applies here.
    return 1 == this.getRole();
  }

  /**
   * Set the role for this session.
   *
   * @param role the role
   */
  protected void setRole(final int role) {
    this.role = role;
  }

  /**
   * Use anonymous role.
   *
   * @param useAnonymousRole if set to true, a read-write session is used,
   *                         otherwise a read-only session
   *
   * @return the spec object itself
   */
  public PKCS11Spec setUseAnonymousRole(
      final boolean useAnonymousRole) {
    this.setRole(2);
    // The argument only picks the session mode: true gives read-write, false read-only. The role
    // becomes anonymous either way.
    this.readOnlySession = !useAnonymousRole;
    return this;
  }

  /**
   * Use the user role.
   *
   * @param useUserRole if set to true, a read-write session is used,
   *                    otherwise a read-only session
   *
   * @return the spec object itself
   */
  public PKCS11Spec setUseUserRole(final boolean useUserRole) {
    this.setRole(1);
    // As with the anonymous role, the argument only picks the session mode (true means
    // read-write), and the role is always user.
    this.readOnlySession = !useUserRole;
    return this;
  }

  /**
   * Use the role of a security officer. Read only session: false (i.e. creates
   * a read-write session)
   *
   * @return the spec object itself
   */
  public PKCS11Spec setUseSORole() {
    this.setRole(0);
    // The SO role always gets a read-write session, whatever mode was set before.
    this.readOnlySession = false;
    return this;
  }

  /**
   * Get the role.
   *
   * @return role
   */
  protected int getRole() {
    return role;
  }

  /**
   * Whether to use role "anonymous".
   *
   * @return true role is anonymous
   */
  public boolean isUseAnonymousRole() {
    return 2 == this.getRole();
  }

  /**
   * Whether to use role "user".
   *
   * @return true role is user
   */
  public boolean isUseUserRole() {
    return 1 == this.getRole();
  }

  /**
   * Whether to use role "SO".
   *
   * @return true role is SO
   */
  public boolean isUseSORole() {
    return 0 == this.getRole();
  }

  /**
   * Whether to use a read-write session.
   *
   * @return true if use read-write session
   */
  public boolean isUseRwSession() {
    // This is always the complement of isUseROSession.
    return !readOnlySession;
  }

  /**
   * Set the PIN for this PKCS11Spec.
   *
   * @param pin PIN
   * @return itself
   */
  public PKCS11Spec setPin(
      final char[] pin) {
    // The array reference is stored as given, without a copy, so later changes by the caller show
    // through. Null clears the PIN.
    this.pin = pin;
    return this;
  }

  /**
   * Get the PIN for this PKCS11Spec. Will not query a password prompt.
   *
   * @return PIN
   */
  public char[] getPin() {
    // Returns the stored array itself, or null if no PIN was set.
    return pin;
  }

}
