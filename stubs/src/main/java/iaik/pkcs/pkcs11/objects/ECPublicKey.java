/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** An EC public key; curve as DER OID, point as DER OCTET STRING (uncompressed). */
public class ECPublicKey extends PublicKey {
  private final ByteArrayAttribute ecdsaParams = new ByteArrayAttribute();
  private final ByteArrayAttribute ecPoint = new ByteArrayAttribute();

  public ByteArrayAttribute getEcdsaParams() {
    return ecdsaParams;
  }

  public ByteArrayAttribute getEcPoint() {
    return ecPoint;
  }
}
