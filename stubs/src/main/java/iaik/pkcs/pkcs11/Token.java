/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.WeakHashMap;

/** The software token: settings, token-wide login state, PIN counters, sessions, mechanisms and key material. */
public class Token {
  static final int NOBODY = 0, USER = 1, SO = 2, TRIES = 3;

  final String label;
  final boolean pap, loginRequired;
  final long minPinLen, maxPinLen;
  char[] userPin, soPin;
  int userTries = TRIES, soTries = TRIES, loggedIn = NOBODY;
  final List<Session> sessions = new ArrayList<Session>();
  /** Offered mechanisms with their functions. */
  final Map<Long, MechanismInfo> mechanisms = new TreeMap<Long, MechanismInfo>();
  /** Key material of the token's key objects (SecretKeySpec, BouncyCastle RSA/EC key parameters); never leaves the token. */
  final Map<iaik.pkcs.pkcs11.objects.Key, Object> keys = new WeakHashMap<iaik.pkcs.pkcs11.objects.Key, Object>();

  Token(Properties s) {
    label = s.getProperty("label", "Stand-in Token");
    userPin = s.getProperty("userPin", "1234").toCharArray();
    soPin = s.getProperty("soPin", "87654321").toCharArray();
    minPinLen = Long.parseLong(s.getProperty("minPinLen", "4").trim());
    maxPinLen = Long.parseLong(s.getProperty("maxPinLen", "8").trim());
    loginRequired = Boolean.parseBoolean(s.getProperty("loginRequired", "true").trim());
    pap = Boolean.parseBoolean(s.getProperty("protectedAuthenticationPath", "false").trim());
    String list = s.getProperty("mechanisms");
    if (list == null || list.trim().length() == 0) {
      mechanisms.putAll(Crypto.IMPLEMENTED);
    } else {
      for (String name : list.split(",")) {
        Long code = null;
        try {
          code = PKCS11Constants.class.getField(name.trim()).getLong(null);
        } catch (Exception e) {
          // not a constant: reported below
        }
        if (code == null || !name.trim().startsWith("CKM_") || !Crypto.IMPLEMENTED.containsKey(code)) {
          throw new TokenException("mechanism not implemented by the token: " + name);
        }
        mechanisms.put(code, Crypto.IMPLEMENTED.get(code));
      }
    }
  }

  public synchronized TokenInfo getTokenInfo() {
    return new TokenInfo(this);
  }

  public synchronized Session openSession(boolean rwSession) {
    Session session = new Session(this, rwSession);
    sessions.add(session);
    return session;
  }

  public Mechanism[] getMechanismList() {
    Mechanism[] list = new Mechanism[mechanisms.size()];
    int i = 0;
    for (Long code : mechanisms.keySet()) {
      list[i++] = Mechanism.get(code);
    }
    return list;
  }

  /** The functions the token offers with the mechanism; CKR_MECHANISM_INVALID if not offered. */
  public MechanismInfo getMechanismInfo(Mechanism m) {
    return new MechanismInfo(info(m.getMechanismCode()).flags);
  }

  public synchronized void closeAllSessions() {
    for (Session s : new ArrayList<Session>(sessions)) {
      s.closeSession();
    }
  }

  MechanismInfo info(long code) {
    MechanismInfo info = mechanisms.get(code);
    if (info == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_INVALID);
    }
    return info;
  }

  /** A session ended: closing the last one logs out. */
  synchronized void closed(Session session) {
    sessions.remove(session);
    if (sessions.isEmpty()) {
      loggedIn = NOBODY;
    }
  }

  synchronized Object material(iaik.pkcs.pkcs11.objects.Key key) {
    Object k = key == null ? null : keys.get(key);
    if (k == null) {
      throw new PKCS11Exception(PKCS11Constants.CKR_KEY_HANDLE_INVALID);
    }
    return k;
  }

  synchronized void store(iaik.pkcs.pkcs11.objects.Key key, Object k) {
    keys.put(key, k);
  }
}
