/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

/** The state of a session. */
public class State {
  public static final State RO_PUBLIC_SESSION = new State("CKS_RO_PUBLIC_SESSION");
  public static final State RW_PUBLIC_SESSION = new State("CKS_RW_PUBLIC_SESSION");
  public static final State RO_USER_FUNCTIONS = new State("CKS_RO_USER_FUNCTIONS");
  public static final State RW_USER_FUNCTIONS = new State("CKS_RW_USER_FUNCTIONS");
  public static final State RW_SO_FUNCTIONS = new State("CKS_RW_SO_FUNCTIONS");

  private final String name;

  private State(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
