package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.apps.util.passphrase.NewPassphraseConsoleDialog;
import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Logins, logout and user PIN changes through the token manager's own DefaultLoginManager, each
 * test on a token of its own (user PIN 1234, SO PIN 87654321, 4 to 8 digits).
 */
public class DefaultLoginManagerTest {

  private static final InputStream STDIN = System.in;

  private TokenManager tm;

  /** Gives the queued answers ("old/new" for a new PIN; null cancels); keeps each prompt's message. */
  static class Script implements PassphrasePrompt, NewPassphrasePrompt {
    final LinkedList<String> answers = new LinkedList<String>();
    final List<String> asked = new ArrayList<String>();
    String message;
    boolean oldRequired;

    Script(String... answers) {
      this.answers.addAll(Arrays.asList(answers));
    }

    public void setMessage(String message) {
      this.message = message;
    }

    public void setProtectedResourceInfo(Object info) {
    }

    public void setCancelAllowed(boolean allowed) {
    }

    public void setOldPassphraseRequired(boolean required) {
      oldRequired = required;
    }

    public char[] promptPassphrase() {
      asked.add(message);
      String answer = answers.pop();
      return answer == null ? null : answer.toCharArray();
    }

    public char[][] promptNewPassphrase() {
      char[] answer = promptPassphrase();
      String[] pins = answer == null ? null : new String(answer).split("/");
      return pins == null ? null
          : new char[][] {oldRequired ? pins[0].toCharArray() : null, pins[1].toCharArray()};
    }
  }

  private DefaultLoginManager manager(String... tokenSettings) {
    tm = TokenTestSupport.newProvider(TokenTestSupport.tokenFile(tokenSettings)).getTokenManager();
    return (DefaultLoginManager) tm.getLoginManager();
  }

  /** The state of a read-write session of the token. */
  private State state() {
    Session session = tm.getSession(true);
    try {
      return session.getSessionInfo().getState();
    } finally {
      tm.disposeSession(session);
    }
  }

  /** Logs out, logs the user in with the given PIN and logs out again. */
  private void relogin(DefaultLoginManager dlm, String pin) {
    dlm.logout(tm, null);
    dlm.loginUser(tm, null, pin.toCharArray());
    dlm.logout(tm, null);
  }

  private static void type(String lines) {
    System.setIn(new ByteArrayInputStream(lines.getBytes()));
  }

  @After
  public void restoreStdin() {
    System.setIn(STDIN);
  }

  @Test
  public void loginWithGivenPinsAndLogout() {
    DefaultLoginManager dlm = manager();
    assertThrows(IAIKPkcs11AuthenticationException.class,
        () -> dlm.loginUser(tm, null, "9999".toCharArray()));
    dlm.loginUser(tm, null, "1234".toCharArray());
    assertEquals(State.RW_USER_FUNCTIONS, state());
    dlm.setPassphrasePrompt(new Script()); // logged in already: no prompt, no logout
    dlm.loginUser(tm, null, null);
    assertEquals(State.RW_USER_FUNCTIONS, state());
    dlm.loginSO(tm, null, "87654321".toCharArray());
    assertEquals(State.RW_SO_FUNCTIONS, state());
    dlm.logout(tm, null);
    assertEquals(State.RW_PUBLIC_SESSION, state());
  }

  @Test
  public void loginPromptsUntilRightPinCancelOrLock() {
    DefaultLoginManager dlm = manager();
    Script script = new Script("1111", "2222", "1234", null, "1", "2", "3");
    dlm.setPassphrasePrompt(script);
    dlm.loginUser(tm, null, null);
    assertEquals(State.RW_USER_FUNCTIONS, state());
    // prefix from the class-path DefaultLoginManager.properties, label without its padding
    String lines = Constants.LINE_SEPARATOR + Constants.LINE_SEPARATOR;
    assertEquals("Enter the User-PIN of Stand-in Token" + lines, script.asked.get(0));
    assertTrue(script.asked.get(1).contains("2 trials left"));
    assertTrue(script.asked.get(2).contains("final try"));
    dlm.logout(tm, null);
    assertThrows(IAIKPkcs11AuthenticationCanceledException.class,
        () -> dlm.loginUser(tm, null, null));
    // three wrong PINs lock the PIN; then a login is refused without a prompt
    assertThrows(IAIKPkcs11AuthenticationException.class, () -> dlm.loginUser(tm, null, null));
    assertTrue(assertThrows(IAIKPkcs11AuthenticationException.class,
        () -> dlm.loginUser(tm, null, null)).getMessage().contains("locked"));
    assertEquals(7, script.asked.size());
  }

  @Test
  public void protectedAuthenticationPath() {
    DefaultLoginManager dlm = manager("protectedAuthenticationPath", "true");
    type("9999\n1234\n"); // a wrong PIN on the pad is retried; the given PIN is not used
    dlm.loginUser(tm, null, "0000".toCharArray());
    assertEquals(State.RW_USER_FUNCTIONS, state());
    type("1234\n4321\n"); // old and new PIN on the pad
    dlm.setUserPIN(tm, null, null, null);
    dlm.logout(tm, null);
    dlm.setUseProtectedAuthenticationPath(false);
    Script script = new Script("4321");
    dlm.setPassphrasePrompt(script);
    dlm.loginUser(tm, null, null);
    assertEquals(1, script.asked.size());
    dlm.logout(tm, null);
    dlm.setForceProtectedAuthenticationPath(true);
    type("4321\n");
    dlm.loginUser(tm, null, null);
    assertEquals(State.RW_USER_FUNCTIONS, state());
  }

  @Test
  public void setUserPinInItsForms() {
    DefaultLoginManager dlm = manager();
    Script script = new Script("/2468", "0000", "2468", "1357/12a4", "1357/12", "1357/8642");
    dlm.setPassphrasePrompt(script);
    dlm.setPassphraseChangePrompt(script);
    assertThrows(IAIKPkcs11AuthenticationException.class,
        () -> dlm.setUserPIN(tm, null, "0000".toCharArray(), "5678".toCharArray()));
    dlm.setUserPIN(tm, null, "1234".toCharArray(), "5678".toCharArray());
    relogin(dlm, "5678");
    dlm.setUserPIN(tm, null, "5678".toCharArray(), null);
    assertFalse(script.oldRequired);
    relogin(dlm, "2468");
    dlm.setUserPIN(tm, null, null, "1357".toCharArray());
    assertTrue(script.asked.get(2).contains("2 trials left"));
    relogin(dlm, "1357");
    dlm.setUserPIN(tm, null, null, null);
    assertTrue(script.oldRequired);
    assertTrue(script.asked.get(4).startsWith("The entered new PIN is invalid."));
    assertTrue(script.asked.get(5).startsWith("The length of the new PIN is invalid."));
    relogin(dlm, "8642");
  }

  /** A change that failed on every trial is reported; one that worked at last is not. */
  @Test
  public void failedUserPinChangesAreReported() {
    DefaultLoginManager dlm = manager();
    dlm.setNumberOfLoginRetries(1);
    Script script = new Script("1111", "/12a4", "1234/12a4", "1111/5678", "1234/5678");
    dlm.setPassphrasePrompt(script);
    dlm.setPassphraseChangePrompt(script);
    assertThrows(IAIKPkcs11AuthenticationException.class, // wrong old PIN
        () -> dlm.setUserPIN(tm, null, null, "5678".toCharArray()));
    assertThrows(IAIKPkcs11AuthenticationException.class, // refused new PIN
        () -> dlm.setUserPIN(tm, null, "1234".toCharArray(), null));
    assertThrows(IAIKPkcs11AuthenticationException.class, // refused new PIN, user logged in
        () -> dlm.setUserPIN(tm, null, null, null));
    dlm.setNumberOfLoginRetries(2);
    dlm.setUserPIN(tm, null, null, null); // wrong old PIN, then the right one
    relogin(dlm, "5678");
    DefaultLoginManager pad = manager("protectedAuthenticationPath", "true");
    pad.setNumberOfLoginRetries(1);
    type("9999\n"); // a wrong PIN on the pad
    assertThrows(IAIKPkcs11AuthenticationException.class, () -> pad.setUserPIN(tm, null, null, null));
  }

  @Test
  public void settingsRetriesAndPromptClass() {
    DefaultLoginManager dlm = manager();
    assertEquals("3", dlm.properties.getProperty("NUMBER_OF_USER_LOGIN_RETRIES"));
    dlm.setNumberOfLoginRetries(1);
    dlm.setPassphrasePrompt(new Script("1111")); // a second prompt would fail the script
    assertThrows(IAIKPkcs11AuthenticationException.class, () -> dlm.loginUser(tm, null, null));
    Properties settings = new Properties();
    settings.setProperty("DEFAULT_PROMPT_DIALOG",
        "iaik.apps.util.passphrase.PassphraseConsoleDialog");
    dlm.addProperties(settings);
    dlm.setPassphrasePrompt(null);
    type("1234\n");
    dlm.loginUser(tm, null, null);
    assertEquals(State.RW_USER_FUNCTIONS, state());
    dlm.logout(tm, null);
    type(""); // the end of the input cancels
    assertThrows(IAIKPkcs11AuthenticationCanceledException.class,
        () -> dlm.loginUser(tm, null, null));
  }

  @Test
  public void headlessChangeDialogFallsBackToConsole() {
    Assume.assumeTrue(GraphicsEnvironment.isHeadless());
    DefaultLoginManager dlm = manager();
    type("1234\n5678\n5679\n5678\n5678\n"); // old PIN; new PINs that differ; new PIN twice
    dlm.setUserPIN(tm, null, null, null);
    assertTrue(dlm.getPassphraseChangePrompt() instanceof NewPassphraseConsoleDialog);
    relogin(dlm, "5678");
  }

  @Test
  public void makeAuthorizedSessionLogsUserInWhenTokenRequiresIt() {
    DefaultLoginManager dlm = manager();
    Script script = new Script("1234");
    dlm.setPassphrasePrompt(script);
    tm.disposeSession(tm.makeAuthorizedSession(null, null));
    tm.disposeSession(tm.makeAuthorizedSession(null, null)); // logged in: no second prompt
    assertEquals(State.RW_USER_FUNCTIONS, state());
    assertEquals(1, script.asked.size());
    manager("loginRequired", "false").setPassphrasePrompt(new Script());
    tm.disposeSession(tm.makeAuthorizedSession(null, null));
    assertEquals(State.RW_PUBLIC_SESSION, state());
  }
}
