package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The parameters of RSA OAEP on a PKCS#11 token: the hash mechanism, the mask
 * generation function (a CKG_MGF1_ constant), the source type of the encoding
 * parameter (CKZ_DATA_SPECIFIED) and its data.
 */
public class PKCS11OAEPParameterSpec extends PKCS11Spec implements AlgorithmParameterSpec {

  private final Mechanism hash;

  private final long mgf;

  private final long sourceType;

  private final byte[] sourceData;

  /**
   * Creates an OAEP parameter spec.
   *
   * @param hash the hash mechanism, e.g. CKM_SHA256
   * @param mgf the mask generation function, e.g. CKG_MGF1_SHA256
   * @param sourceType the source type of the encoding parameter
   * @param sourceData the encoding parameter (label), may be <code>null</code>
   */
  public PKCS11OAEPParameterSpec(Mechanism hash, long mgf, long sourceType,
      byte[] sourceData) {
    this.hash = hash;
    this.mgf = mgf;
    this.sourceType = sourceType;
    this.sourceData = sourceData;
  }

  /** @return the hash mechanism. */
  public Mechanism getHashAlgorithm() {
    return hash;
  }

  /** @return the mask generation function. */
  public long getMgfHashAlgorithm() {
    return mgf;
  }

  /** @return the source type of the encoding parameter. */
  public long getOaepSourceType() {
    return sourceType;
  }

  /** @return the encoding parameter, may be <code>null</code>. */
  public byte[] getOaepSourceData() {
    return sourceData;
  }
}
