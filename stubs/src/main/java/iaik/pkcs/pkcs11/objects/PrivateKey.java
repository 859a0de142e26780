/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A private key. */
public class PrivateKey extends Key {
}
