package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.spec.IvParameterSpec;

/**
 * The parameters of AES in GCM mode on a PKCS#11 token: the IV, the additional
 * authenticated data and the tag length in bits.
 */
public class PKCS11GCMParameterSpec extends IvParameterSpec {

  /** The additional authenticated data, may be <code>null</code>. */
  private final byte[] aad;

  /** The tag length in bits. */
  private final long tagBits;

  /**
   * Creates a GCM parameter spec.
   *
   * @param iv the IV, must not be <code>null</code>
   * @param aad the additional authenticated data, may be <code>null</code>
   * @param tagBits the tag length in bits, e.g. 128
   */
  public PKCS11GCMParameterSpec(byte[] iv, byte[] aad, long tagBits) {
    super(iv);
    this.aad = aad;
    this.tagBits = tagBits;
  }

  /** @return the additional authenticated data, may be <code>null</code>. */
  public byte[] getAdditionalData() {
    return aad;
  }

  /** @return the tag length in bits. */
  public long getTagBits() {
    return tagBits;
  }
}
