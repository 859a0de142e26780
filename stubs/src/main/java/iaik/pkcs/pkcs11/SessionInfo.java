/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

/** A snapshot of a session's state. */
public class SessionInfo {
  private final State state;
  private final boolean rw;

  SessionInfo(State state, boolean rw) {
    this.state = state;
    this.rw = rw;
  }

  public State getState() {
    return state;
  }

  public boolean isRwSession() {
    return rw;
  }
}
