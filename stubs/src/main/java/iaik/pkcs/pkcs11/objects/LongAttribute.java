/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A key attribute holding a number. */
public class LongAttribute {
  private Long value;

  public Long getLongValue() {
    return value;
  }

  public void setLongValue(Long value) {
    this.value = value;
  }
}
