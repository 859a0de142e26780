/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** An RSA public key. */
public class RSAPublicKey extends PublicKey {
  private final ByteArrayAttribute modulus = new ByteArrayAttribute();
  private final ByteArrayAttribute publicExponent = new ByteArrayAttribute();
  private final LongAttribute modulusBits = new LongAttribute();

  public ByteArrayAttribute getModulus() {
    return modulus;
  }

  public ByteArrayAttribute getPublicExponent() {
    return publicExponent;
  }

  public LongAttribute getModulusBits() {
    return modulusBits;
  }
}
