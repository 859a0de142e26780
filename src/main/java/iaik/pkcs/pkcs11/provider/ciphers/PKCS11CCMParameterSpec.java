package iaik.pkcs.pkcs11.provider.ciphers;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of AES in CCM mode on a PKCS#11 token: the nonce, the
 * additional authenticated data, the length of the data and the MAC length
 * in bytes. The nonce may be <code>null</code> for encryption; the cipher then
 * generates one.
 */
public class PKCS11CCMParameterSpec implements AlgorithmParameterSpec {

  /** The nonce, may be <code>null</code>. */
  private final byte[] nonce;

  /** The additional authenticated data, may be <code>null</code>. */
  private final byte[] aad;

  /** The length of the data in bytes. */
  private final long dataLen;

  /** The MAC length in bytes. */
  private final long macLen;

  /**
   * Creates a CCM parameter spec.
   *
   * @param nonce the nonce of 7 to 13 bytes, or <code>null</code> to have one generated
   * @param aad the additional authenticated data, may be <code>null</code>
   * @param dataLen the length of the data in bytes
   * @param macLen the MAC length in bytes
   */
  public PKCS11CCMParameterSpec(byte[] nonce, byte[] aad, long dataLen, long macLen) {
    this.nonce = nonce;
    this.aad = aad;
    this.dataLen = dataLen;
    this.macLen = macLen;
  }

  /** @return a copy of the nonce, may be <code>null</code>. */
  public byte[] getIV() {
    return (nonce != null) ? nonce.clone() : null;
  }

  /** @return the additional authenticated data, may be <code>null</code>. */
  public byte[] getAdditionalData() {
    return aad;
  }

  /** @return the length of the data in bytes. */
  public long getDataLen() {
    return dataLen;
  }

  /** @return the MAC length in bytes. */
  public long getMacLen() {
    return macLen;
  }
}
