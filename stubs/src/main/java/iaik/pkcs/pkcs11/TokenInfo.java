/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

/** A snapshot of the token's information and flags. */
public class TokenInfo {
  private final String label;
  private final boolean userLocked, soLocked, userFinal, soFinal, pap, loginRequired;
  private final long minPinLen, maxPinLen;

  TokenInfo(Token t) {
    StringBuilder b = new StringBuilder(t.label);
    while (b.length() < 32) {
      b.append(' ');
    }
    label = b.toString();
    userLocked = t.userTries == 0;
    soLocked = t.soTries == 0;
    userFinal = t.userTries == 1;
    soFinal = t.soTries == 1;
    pap = t.pap;
    loginRequired = t.loginRequired;
    minPinLen = t.minPinLen;
    maxPinLen = t.maxPinLen;
  }

  /** What a PIN prompt shows of the token. */
  public String toString() {
    return "Token: " + label.trim();
  }

  /** The label, padded with blanks to 32 characters. */
  public String getLabel() {
    return label;
  }

  public boolean isUserPinLocked() {
    return userLocked;
  }

  public boolean isSoPinLocked() {
    return soLocked;
  }

  public boolean isUserPinFinalTry() {
    return userFinal;
  }

  public boolean isSoPinFinalTry() {
    return soFinal;
  }

  public boolean isProtectedAuthenticationPath() {
    return pap;
  }

  public boolean isLoginRequired() {
    return loginRequired;
  }

  public boolean isUserPinInitialized() {
    return true;
  }

  public long getMinPinLen() {
    return minPinLen;
  }

  public long getMaxPinLen() {
    return maxPinLen;
  }
}
