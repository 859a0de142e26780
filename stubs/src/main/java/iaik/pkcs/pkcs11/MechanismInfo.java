/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

/** The functions a mechanism offers (or a caller requires). */
public class MechanismInfo {
  /**
   * These bits are the stub's own, not PKCS#11's CKF_ values (CKF_ENCRYPT is 0x100), and it keeps
   * no key-size range or sign-recover, derive or hardware flag, unlike CK_MECHANISM_INFO.
   */
  private static final int ENCRYPT = 1, DECRYPT = 2, DIGEST = 4, SIGN = 8, VERIFY = 16, VERIFYRECOVER = 32, WRAP = 64, UNWRAP = 128, GENERATE = 256, GENERATEKEYPAIR = 512;

  int flags;

  public MechanismInfo() {
  }

  MechanismInfo(int flags) {
    this.flags = flags;
  }

  private void set(int flag, boolean on) {
    flags = on ? flags | flag : flags & ~flag;
  }

  public void setEncrypt(boolean on) {
    set(ENCRYPT, on);
  }

  public boolean isEncrypt() {
    return (flags & ENCRYPT) != 0;
  }

  public void setDecrypt(boolean on) {
    set(DECRYPT, on);
  }

  public boolean isDecrypt() {
    return (flags & DECRYPT) != 0;
  }

  public void setDigest(boolean on) {
    set(DIGEST, on);
  }

  public boolean isDigest() {
    return (flags & DIGEST) != 0;
  }

  public void setSign(boolean on) {
    set(SIGN, on);
  }

  public boolean isSign() {
    return (flags & SIGN) != 0;
  }

  public void setVerify(boolean on) {
    set(VERIFY, on);
  }

  public boolean isVerify() {
    return (flags & VERIFY) != 0;
  }

  public void setVerifyRecover(boolean on) {
    set(VERIFYRECOVER, on);
  }

  public boolean isVerifyRecover() {
    return (flags & VERIFYRECOVER) != 0;
  }

  public void setWrap(boolean on) {
    set(WRAP, on);
  }

  public boolean isWrap() {
    return (flags & WRAP) != 0;
  }

  public void setUnwrap(boolean on) {
    set(UNWRAP, on);
  }

  public boolean isUnwrap() {
    return (flags & UNWRAP) != 0;
  }

  public void setGenerate(boolean on) {
    set(GENERATE, on);
  }

  public boolean isGenerate() {
    return (flags & GENERATE) != 0;
  }

  public void setGenerateKeyPair(boolean on) {
    set(GENERATEKEYPAIR, on);
  }

  public boolean isGenerateKeyPair() {
    return (flags & GENERATEKEYPAIR) != 0;
  }

  /** Whether every function set in required is set here. */
  public boolean covers(MechanismInfo required) {
    return (required.flags & ~flags) == 0;
  }
}
