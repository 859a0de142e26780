/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** A session with the token: login, PIN change, and the cryptographic operations. */
public class Session {
  private final Token token;
  private final boolean rw;
  private volatile boolean closed;
  /** The active operation of each function (Crypto.ENCRYPT ...). */
  private final Crypto.Op[] ops = new Crypto.Op[6];

  Session(Token token, boolean rw) {
    this.token = token;
    this.rw = rw;
  }

  public Token getToken() {
    return token;
  }

  public SessionInfo getSessionInfo() {
    synchronized (token) {
      check();
      State s = token.loggedIn == Token.USER ? (rw ? State.RW_USER_FUNCTIONS : State.RO_USER_FUNCTIONS)
          : token.loggedIn == Token.SO && rw ? State.RW_SO_FUNCTIONS
          : rw ? State.RW_PUBLIC_SESSION : State.RO_PUBLIC_SESSION;
      return new SessionInfo(s, rw);
    }
  }

  public void closeSession() {
    synchronized (token) {
      if (!closed) {
        closed = true;
        token.closed(this);
      }
    }
  }

  /** Logs the user (true) or SO (false) in; a null PIN is read from the PIN pad (System.in) on a PAP token. */
  public void login(boolean userType, char[] pin) {
    synchronized (token) {
      check();
      int role = userType ? Token.USER : Token.SO;
      if (token.loggedIn != Token.NOBODY) {
        fail(token.loggedIn == role ? PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN
            : PKCS11Constants.CKR_USER_ANOTHER_ALREADY_LOGGED_IN);
      }
      if (pin == null) {
        pin = padLine();
      }
      checkPin(role, pin);
      token.loggedIn = role;
    }
  }

  public void logout() {
    synchronized (token) {
      check();
      if (token.loggedIn == Token.NOBODY) {
        fail(PKCS11Constants.CKR_USER_NOT_LOGGED_IN);
      }
      token.loggedIn = Token.NOBODY;
    }
  }

  /** Changes the PIN of the logged-in role (user when nobody is logged in); null PINs are read from the PIN pad. */
  public void setPIN(char[] oldPin, char[] newPin) {
    synchronized (token) {
      check();
      if (!rw && token.loggedIn != Token.USER) {
        fail(PKCS11Constants.CKR_SESSION_READ_ONLY);
      }
      int role = token.loggedIn == Token.SO ? Token.SO : Token.USER;
      if (oldPin == null && newPin == null) {
        oldPin = padLine();
        newPin = padLine();
      } else if (oldPin == null || newPin == null) {
        fail(PKCS11Constants.CKR_ARGUMENTS_BAD);
      }
      checkPin(role, oldPin);
      if (newPin.length < token.minPinLen || newPin.length > token.maxPinLen) {
        fail(PKCS11Constants.CKR_PIN_LEN_RANGE);
      }
      for (char c : newPin) {
        if (c < '0' || c > '9') {
          fail(PKCS11Constants.CKR_PIN_INVALID);
        }
      }
      if (role == Token.SO) {
        token.soPin = newPin.clone();
      } else {
        token.userPin = newPin.clone();
      }
    }
  }

  /** Checks a PIN of a role against the retry counter. */
  private void checkPin(int role, char[] pin) {
    boolean user = role == Token.USER;
    if ((user ? token.userTries : token.soTries) == 0) {
      fail(PKCS11Constants.CKR_PIN_LOCKED);
    }
    if (!Arrays.equals(pin, user ? token.userPin : token.soPin)) {
      if (user) {
        token.userTries--;
      } else {
        token.soTries--;
      }
      fail(PKCS11Constants.CKR_PIN_INCORRECT);
    }
    if (user) {
      token.userTries = Token.TRIES;
    } else {
      token.soTries = Token.TRIES;
    }
  }

  /** A PIN typed on the protected authentication path: one line of System.in. */
  private char[] padLine() {
    if (!token.pap) {
      fail(PKCS11Constants.CKR_ARGUMENTS_BAD);
    }
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    try {
      int b;
      while ((b = System.in.read()) != -1 && b != '\n') {
        line.write(b);
      }
      if (b == -1 && line.size() == 0) {
        fail(PKCS11Constants.CKR_FUNCTION_CANCELED);
      }
    } catch (IOException e) {
      fail(PKCS11Constants.CKR_FUNCTION_CANCELED);
    }
    return line.toString().replace("\r", "").toCharArray();
  }

  private void check() {
    if (closed) {
      fail(PKCS11Constants.CKR_SESSION_CLOSED);
    }
  }

  static void fail(long code) {
    throw new PKCS11Exception(code);
  }

  private synchronized void init(int function, Mechanism m, Key key) {
    synchronized (token) {
      check();
      if (ops[function] != null) {
        fail(PKCS11Constants.CKR_OPERATION_ACTIVE);
      }
      ops[function] = Crypto.init(token, m, key, function);
    }
  }

  /** The active operation of a function; ended when it is its last step. */
  private synchronized Crypto.Op op(int function, boolean end) {
    check();
    Crypto.Op op = ops[function];
    if (op == null) {
      fail(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED);
    }
    if (end) {
      ops[function] = null;
    }
    return op;
  }

  private synchronized byte[] update(int function, byte[] data) {
    try {
      return op(function, false).update(data);
    } catch (RuntimeException e) {
      ops[function] = null;
      throw e;
    }
  }

  public void encryptInit(Mechanism m, Key key) {
    init(Crypto.ENCRYPT, m, key);
  }

  public byte[] encrypt(byte[] data) {
    return op(Crypto.ENCRYPT, true).doFinal(data);
  }

  public byte[] encryptUpdate(byte[] data) {
    return update(Crypto.ENCRYPT, data);
  }

  public byte[] encryptFinal() {
    return encrypt(new byte[0]);
  }

  public void decryptInit(Mechanism m, Key key) {
    init(Crypto.DECRYPT, m, key);
  }

  public byte[] decrypt(byte[] data) {
    return op(Crypto.DECRYPT, true).doFinal(data);
  }

  public byte[] decryptUpdate(byte[] data) {
    return update(Crypto.DECRYPT, data);
  }

  public byte[] decryptFinal() {
    return decrypt(new byte[0]);
  }

  public void signInit(Mechanism m, Key key) {
    init(Crypto.SIGN, m, key);
  }

  public byte[] sign(byte[] data) {
    return op(Crypto.SIGN, true).doFinal(data);
  }

  public void verifyInit(Mechanism m, Key key) {
    init(Crypto.VERIFY, m, key);
  }

  /** Verifies a signature; CKR_SIGNATURE_INVALID on mismatch. */
  public void verify(byte[] data, byte[] signature) {
    op(Crypto.VERIFY, true).verify(data, signature);
  }

  public void verifyRecoverInit(Mechanism m, Key key) {
    init(Crypto.RECOVER, m, key);
  }

  public byte[] verifyRecover(byte[] signature) {
    return op(Crypto.RECOVER, true).doFinal(signature);
  }

  public void digestInit(Mechanism m) {
    init(Crypto.DIGEST, m, null);
  }

  public void digestUpdate(byte[] data) {
    update(Crypto.DIGEST, data);
  }

  public byte[] digestFinal() {
    return op(Crypto.DIGEST, true).doFinal(new byte[0]);
  }

  /** Encrypts the value of a secret key with the wrapping key. */
  public byte[] wrapKey(Mechanism m, Key wrappingKey, Key key) {
    check();
    return Crypto.wrap(token, m, wrappingKey, key);
  }

  /** Decrypts a wrapped secret key into a new key of the template's type. */
  public Key unwrapKey(Mechanism m, Key unwrappingKey, byte[] wrappedKey, Key keyTemplate) {
    check();
    return Crypto.unwrap(token, m, unwrappingKey, wrappedKey, keyTemplate);
  }

  /** Generates an AES or CAST-128 key; the template gives the value length in bytes. */
  public SecretKey generateKey(Mechanism m, SecretKey template) {
    check();
    return Crypto.generateKey(token, m, template);
  }

  /** Generates an RSA or EC key pair from the templates. */
  public KeyPair generateKeyPair(Mechanism m, PublicKey publicTemplate, PrivateKey privateTemplate) {
    check();
    return Crypto.generateKeyPair(token, m, publicTemplate, privateTemplate);
  }
}
