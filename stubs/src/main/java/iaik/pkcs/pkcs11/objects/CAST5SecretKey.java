/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A CAST5 key object of another wrapper version; not a Key, the token never makes one. */
public class CAST5SecretKey {
  private final LongAttribute valueLen = new LongAttribute();

  public LongAttribute getValueLen() {
    return valueLen;
  }
}
