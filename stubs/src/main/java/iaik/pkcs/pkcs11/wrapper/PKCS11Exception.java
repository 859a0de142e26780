/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;
import java.lang.reflect.Field;

/** A PKCS#11 error code from the token; the message is the CKR_ name. */
public class PKCS11Exception extends TokenException {
  private final long errorCode;

  public PKCS11Exception(long errorCode) {
    super(name("CKR_", errorCode));
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return errorCode;
  }

  /** The name of a constant with the given prefix and value, or the value in hex. */
  static String name(String prefix, long value) {
    for (Field f : PKCS11Constants.class.getFields()) {
      try {
        if (f.getName().startsWith(prefix) && f.getLong(null) == value) {
          return f.getName();
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return prefix + "0x" + Long.toHexString(value);
  }
}
