/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.parameters;

/** AES-CCM parameters: data length, nonce (7-13 bytes), additional data, MAC length in bytes. */
public class CcmParameters implements Parameters {
  private final long dataLen;
  private final byte[] nonce;
  private final byte[] aad;
  private final long macLen;

  public CcmParameters(long dataLen, byte[] nonce, byte[] aad, long macLen) {
    this.dataLen = dataLen;
    this.nonce = nonce;
    this.aad = aad;
    this.macLen = macLen;
  }

  public long getDataLen() {
    return dataLen;
  }

  public byte[] getNonce() {
    return nonce;
  }

  public byte[] getAad() {
    return aad;
  }

  public long getMacLen() {
    return macLen;
  }
}
