package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * The spec of an unwrap on a PKCS#11 token: the template of the key to make
 * and the parameters (e.g. the IV) of the unwrapping cipher. As a
 * {@link PKCS11Spec} it also sets the role and session mode of the unwrap.
 */
public class PKCS11UnwrapKeySpec extends PKCS11Spec implements AlgorithmParameterSpec {

  /** The template of the key to make. */
  private final Key keyTemplate;

  /** The parameters of the unwrapping cipher, may be <code>null</code>. */
  private final AlgorithmParameterSpec iv;

  /**
   * Creates an unwrap spec.
   *
   * @param keyTemplate the template of the key to make, e.g. an AESSecretKey
   * @param iv the parameters of the unwrapping cipher, may be <code>null</code>
   */
  public PKCS11UnwrapKeySpec(Key keyTemplate, AlgorithmParameterSpec iv) {
    this.keyTemplate = keyTemplate;
    this.iv = iv;
  }

  /** @return the template of the key to make. */
  public Key getKeyTemplate() {
    return keyTemplate;
  }

  /** @return the parameters of the unwrapping cipher, may be <code>null</code>. */
  public AlgorithmParameterSpec getIV() {
    return iv;
  }
}
