/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A key attribute holding bytes. */
public class ByteArrayAttribute {
  private byte[] value;

  public byte[] getByteArrayValue() {
    return value == null ? null : value.clone();
  }

  public void setByteArrayValue(byte[] value) {
    this.value = value == null ? null : value.clone();
  }
}
