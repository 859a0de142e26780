package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Manages the token of one provider: its sessions, the logins into it and the check which
 * mechanisms it offers.
 *
 * <p>Sessions are kept open in a pool (one for read-only, one for read-write sessions), since
 * closing the last session of a token logs out.</p>
 */
public class TokenManager {

  private static TokenManager firstTokenManager_;

  private final IAIKPkcs11 provider;

  private final Token token;

  private final LoginManager loginManager = new DefaultLoginManager();

  private final Deque<Session> roSessions = new ArrayDeque<Session>();

  private final Deque<Session> rwSessions = new ArrayDeque<Session>();

  /**
   * Creates the token manager of the given provider on the token of the given module.
   *
   * @param provider the provider this token manager belongs to
   * @param moduleSetting the module setting (path of the module)
   */
  TokenManager(IAIKPkcs11 provider, String moduleSetting) {
    this.provider = provider;
    this.token = Module.getInstance(moduleSetting).getToken();
    synchronized (TokenManager.class) {
      if (firstTokenManager_ == null) {
        firstTokenManager_ = this;
      }
    }
  }

  /**
   * Returns the default token manager: that of the first installed <tt>IAIKPkcs11</tt>
   * provider; if none is installed, that of the first one created; if none was created, that
   * of a new provider with the default settings.
   *
   * @return the default token manager
   */
  public static TokenManager getDefaultTokenManager() {
    for (Provider p : Security.getProviders()) {
      if (p instanceof IAIKPkcs11) {
        return ((IAIKPkcs11) p).getTokenManager();
      }
    }
    synchronized (TokenManager.class) {
      return firstTokenManager_ != null ? firstTokenManager_
          : new IAIKPkcs11().getTokenManager();
    }
  }

  /**
   * Returns the token.
   *
   * @return the token
   */
  public Token getToken() {
    return token;
  }

  /**
   * Returns the provider this token manager belongs to.
   *
   * @return the provider
   */
  public IAIKPkcs11 getProvider() {
    return provider;
  }

  /**
   * Returns the login manager, a <tt>DefaultLoginManager</tt>.
   *
   * @return the login manager
   */
  public LoginManager getLoginManager() {
    return loginManager;
  }

  /**
   * Takes an open session from the pool, or opens one if the pool is empty.
   *
   * @param rw true for a read-write session, false for a read-only one
   * @return the session; give it back with {@link #disposeSession(Session)}
   */
  public synchronized Session getSession(boolean rw) {
    Deque<Session> pool = rw ? rwSessions : roSessions;
    return pool.isEmpty() ? token.openSession(rw) : pool.pop();
  }

  /**
   * Gives a session back to the pool. The session stays open, so logins last.
   *
   * @param session the session; <code>null</code> does nothing
   */
  public synchronized void disposeSession(Session session) {
    if (session != null) {
      Deque<Session> pool = session.getSessionInfo().isRwSession() ? rwSessions : roSessions;
      if (!pool.contains(session)) {
        pool.push(session);
      }
    }
  }

  /**
   * Makes a session ready for an operation. Without a spec, the user is logged in through the
   * login manager if the token requires a login and no user is logged in. With a spec, the
   * session has the mode the spec asks for, and its role is logged in with its PIN (user or
   * security officer; none for the anonymous role) unless it is logged in already.
   *
   * @param session the session; <code>null</code>, or one not in the mode the spec asks for,
   *        to take one from the pool (read-only unless the spec asks for read-write)
   * @param spec the spec; may be <code>null</code>
   * @return the session to use; if it is not the passed one, the caller gives back both
   */
  public Session makeAuthorizedSession(Session session, PKCS11Spec spec) {
    boolean rw = spec != null && spec.isUseRwSession();
    boolean taken = session == null
        || spec != null && session.getSessionInfo().isRwSession() != rw;
    if (taken) {
      session = getSession(rw);
    }
    try {
      State state = session.getSessionInfo().getState();
      boolean userIn = state.equals(State.RO_USER_FUNCTIONS)
          || state.equals(State.RW_USER_FUNCTIONS);
      if (spec == null) {
        if (!userIn && token.getTokenInfo().isLoginRequired()) {
          loginManager.loginUser(this, session, null);
        }
      } else if (spec.isUseUserRole() && !userIn) {
        loginManager.loginUser(this, session, spec.getPin());
      } else if (spec.isUseSORole() && !state.equals(State.RW_SO_FUNCTIONS)) {
        loginManager.loginSO(this, session, spec.getPin());
      }
    } catch (RuntimeException ex) {
      // a session taken here goes back to the pool; the caller never got it
      if (taken) {
        disposeSession(session);
      }
      throw ex;
    }
    return session;
  }

  /**
   * Tells whether the token offers each of the given mechanisms with one of the features its
   * row of <code>infos</code> requires.
   *
   * @param mechanisms the mechanisms
   * @param infos per mechanism, the features of which one must be offered
   * @return true if every mechanism is offered with one of its required features
   */
  public boolean isMechanismFeatureSupported(Mechanism[] mechanisms, MechanismInfo[][] infos) {
    List<Mechanism> offered = Arrays.asList(token.getMechanismList());
    for (int i = 0; i < mechanisms.length; i++) {
      if (!offered.contains(mechanisms[i])) {
        return false;
      }
      MechanismInfo tokenInfo = token.getMechanismInfo(mechanisms[i]);
      boolean covered = false;
      for (MechanismInfo required : infos[i]) {
        covered |= tokenInfo.covers(required);
      }
      if (!covered) {
        return false;
      }
    }
    return true;
  }
}
