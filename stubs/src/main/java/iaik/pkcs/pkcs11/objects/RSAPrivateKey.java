/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** An RSA private key; only its modulus is visible. */
public class RSAPrivateKey extends PrivateKey {
  private final ByteArrayAttribute modulus = new ByteArrayAttribute();

  public ByteArrayAttribute getModulus() {
    return modulus;
  }
}
