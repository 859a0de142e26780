/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** An EC private key; curve as DER OID. */
public class ECPrivateKey extends PrivateKey {
  private final ByteArrayAttribute ecdsaParams = new ByteArrayAttribute();

  public ByteArrayAttribute getEcdsaParams() {
    return ecdsaParams;
  }
}
