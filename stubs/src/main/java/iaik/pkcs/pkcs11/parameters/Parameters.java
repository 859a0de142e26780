/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11.parameters;

/** Parameters of a mechanism. */
public interface Parameters {
}
