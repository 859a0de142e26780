package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;

/**
 * Holds a session that was passed in, or, when none was, a pooled read-write session taken
 * from the token manager only for the time of one operation.
 */
public class SessionContainer {

  private final TokenManager tokenManager;

  private Session session;

  private boolean dummy;

  /**
   * Creates a container for the given session.
   *
   * @param tokenManager the token manager that gives a session if <code>session</code> is null
   * @param session the session to use; may be <code>null</code>
   */
  public SessionContainer(TokenManager tokenManager, Session session) {
    this.tokenManager = tokenManager;
    this.session = session;
  }

  /**
   * Returns the passed session, or a pooled read-write session if none was passed.
   *
   * @return the session to use
   */
  public Session getSession() {
    if (session == null) {
      session = tokenManager.getSession(true);
      dummy = true;
    }
    return session;
  }

  /**
   * Gives the session back to the token manager if this container took it from there.
   */
  public void disposeSessionIfDummy() {
    if (dummy) {
      tokenManager.disposeSession(session);
      session = null;
      dummy = false;
    }
  }
}
