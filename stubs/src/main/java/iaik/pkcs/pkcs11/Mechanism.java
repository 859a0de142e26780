/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import java.lang.reflect.Field;

/** A mechanism code with optional parameters; equal by code. */
public class Mechanism implements Cloneable {
  public static final Mechanism ECDSA = get(PKCS11Constants.CKM_ECDSA);

  private final long code;
  private Parameters parameters;

  private Mechanism(long code) {
    this.code = code;
  }

  /** A new mechanism object for the code. */
  public static Mechanism get(long code) {
    return new Mechanism(code);
  }

  public long getMechanismCode() {
    return code;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public void setParameters(Parameters parameters) {
    this.parameters = parameters;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean equals(Object o) {
    return o instanceof Mechanism && ((Mechanism) o).code == code;
  }

  public int hashCode() {
    return (int) code;
  }

  public String toString() {
    for (Field f : PKCS11Constants.class.getFields()) {
      try {
        if (f.getName().startsWith("CKM_") && f.getLong(null) == code) {
          return f.getName();
        }
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return "CKM_0x" + Long.toHexString(code);
  }
}
