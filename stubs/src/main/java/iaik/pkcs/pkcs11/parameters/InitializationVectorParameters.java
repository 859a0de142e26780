/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.parameters;

/** An initialization vector. */
public class InitializationVectorParameters implements Parameters {
  private final byte[] iv;

  public InitializationVectorParameters(byte[] iv) {
    this.iv = iv;
  }

  public byte[] getInitializationVector() {
    return iv;
  }
}
