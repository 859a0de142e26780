/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A secret key; value length in bytes. */
public class SecretKey extends Key {
  private final LongAttribute valueLen = new LongAttribute();

  public LongAttribute getValueLen() {
    return valueLen;
  }
}
