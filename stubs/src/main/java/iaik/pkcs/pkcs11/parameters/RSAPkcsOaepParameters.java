/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;

/** RSA OAEP parameters: hash mechanism, MGF1 hash (CKG_), source type (CKZ_) and source data (the label). */
public class RSAPkcsOaepParameters implements Parameters {
  private final Mechanism hashAlgorithm;
  private final long mgf;
  private final long source;
  private final byte[] sourceData;

  public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long mgf, long source, byte[] sourceData) {
    this.hashAlgorithm = hashAlgorithm;
    this.mgf = mgf;
    this.source = source;
    this.sourceData = sourceData;
  }

  public Mechanism getHashAlgorithm() {
    return hashAlgorithm;
  }

  public long getMaskGenerationFunction() {
    return mgf;
  }

  public long getSource() {
    return source;
  }

  public byte[] getSourceData() {
    return sourceData;
  }
}
