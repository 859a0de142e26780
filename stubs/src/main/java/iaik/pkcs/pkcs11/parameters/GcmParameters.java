/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.parameters;

/** AES-GCM parameters: IV, additional data (may be null), tag length in bits. */
public class GcmParameters implements Parameters {
  private final byte[] iv;
  private final byte[] aad;
  private final long tagBits;

  public GcmParameters(byte[] iv, byte[] aad, long tagBits) {
    this.iv = iv;
    this.aad = aad;
    this.tagBits = tagBits;
  }

  public byte[] getIv() {
    return iv;
  }

  public byte[] getAad() {
    return aad;
  }

  public long getTagBits() {
    return tagBits;
  }
}
