/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.objects;

/** A key object: a template, or a key of the token (its material stays in the token). */
public class Key {
}
