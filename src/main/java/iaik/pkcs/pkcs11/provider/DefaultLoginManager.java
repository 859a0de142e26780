package iaik.pkcs.pkcs11.provider;

import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.apps.util.passphrase.Util;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class represents a <tt>LoginManager</tt> that supports logging in to tokens.
 *
 * <p>
 * Configuration:<br />
 * The <tt>DefaultLoginManager</tt> may be configured by means of the
 * <tt>DefaultLoginManager.properties</tt> file. The defaults are read from
 * <tt>iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties</tt>;
 * a file <tt>iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties</tt>
 * found on the class path overrides them. The file contains the following
 * settings among others.</p>
 *
 * <ul>
 *  <li><tt>USE_PROTECTED_AUTHENTICATION_PATH</tt>
 *      Tells whether to use the slots protected authentication path (like a PIN-pad)
 *      if the slot indicates that it needs this mechanism instead of prompting the
 *      passphrase on the screen. <tt>USE_PROTECTED_AUTHENTICATION_PATH</tt> is set
 *      by default.</li>
 *  <li><tt>FORCE_PROTECTED_AUTHENTICATION_PATH</tt>
 *      Tells whether to force the usage of the slots protected authentication path
 *      (like a PIN-pad) instead of prompting the passphrase on the screen.
 *      <tt>FORCE_PROTECTED_AUTHENTICATION_PATH</tt> is set to <tt>false</tt> per
 *      default.</li>
 *  <li><tt>DEFAULT_PROMPT_DIALOG</tt>
 *      specifies the default dialog to use. <tt>iaik.apps.util.passphrase.PassphraseDialog</tt>
 *      is used by default.</li>
 *  <li><tt>DEFAULT_CHANGE_DIALOG</tt>
 *      specifies the default dialog to use for changing PINs. <tt>iaik.apps.util.passphrase.NewPassphraseDialog</tt>
 *      is used by default.</li>
 *  <li><tt>NUMBER_OF_USER_LOGIN_RETRIES</tt>
 *      specifies the default number of trials for logging in the user or for
 *      setting the user PIN. <tt>3</tt> is used by default.</li>
 * </ul>
 */
public class DefaultLoginManager extends LoginManager {

	/**
	 * The passphrase prompt that popups shall use.
	 */
	protected PassphrasePrompt passphrasePrompt;

	/**
	 * The change PIN passphrase prompt that popups shall use.
	 */
	protected NewPassphrasePrompt passphraseChangePrompt;

	/**
	 * These are the default properties where all properties are set that are
	 * not overridden by an other properties object.
	 */
	protected static Properties defaultProperties;

	/**
	 * The line separator of the system we are running.
	 */
	protected static String lineSeparator = Constants.LINE_SEPARATOR;

	/**
	 * Creates a new <tt>DefaultLoginManager</tt> instance.
	 */
	public DefaultLoginManager () {
		this(null);
		properties = new Properties(defaultProperties);
	}

	/**
	 * Creates a new <tt>DefaultLoginManager</tt> instance using the passed
	 * properties.
	 *
	 * @param   properties The initial properties for this
	 *          <tt>DefaultLoginManager</tt>.
	 */
	public DefaultLoginManager (Properties properties) {
		// Keys missing from the passed properties, and keys later removed, fall back to the
		// class-wide defaults through this chain.
		this.properties = new Properties(defaultProperties);
		addProperties(properties);
	}

	/**
	 * Get the PassphrasePrompt that is currently used.
	 *
	 * @return  The passphrase prompt object; this may be <tt>null</tt>.
	 */
	public PassphrasePrompt getPassphrasePrompt () {
		// The prompt is created once and cached, so the same instance and its last message are
		// reused by later logins and PIN changes. Each caller sets the message again before
		// prompting.
		if (passphrasePrompt == null) {
			String className = properties.getProperty("DEFAULT_PROMPT_DIALOG",
				"iaik.apps.util.passphrase.PassphraseDialog");
			try {
				passphrasePrompt = (PassphrasePrompt)Class.forName(className).
					newInstance();
			} catch (Exception ex) {
				// If the configured dialog class cannot be loaded or instantiated, the console
				// dialog is tried next. If that fails too, the field stays null.
				ex.printStackTrace(IAIKPkcs11.errorStream_);
				className = "iaik.apps.util.passphrase.PassphraseConsoleDialog";
				try {
					passphrasePrompt = (PassphrasePrompt)Class.forName(className).
						newInstance();
				} catch (Exception ex2) {
					ex2.printStackTrace(IAIKPkcs11.errorStream_);
				}
			}
		}
		// This may return null when both classes fail, so callers must check for null before use.
		return passphrasePrompt;
	}

	/**
	 * Set the PassphrasePrompt that is currently to be used.
	 *
	 * @param   passphrasePrompt
	 *          The passphrase prompt object.
	 */
	public void setPassphrasePrompt (PassphrasePrompt passphrasePrompt) {
		this.passphrasePrompt = passphrasePrompt;
	}

	/**
	 * Get the PassphraseChangePrompt that is currently used for
	 * changing the Users PIN.
	 *
	 * @return  The passphrase change prompt object; this may be <tt>null</tt>.
	 */
	public NewPassphrasePrompt getPassphraseChangePrompt () {
		if (passphraseChangePrompt == null) {
			String className = properties.getProperty("DEFAULT_CHANGE_DIALOG",
				"iaik.apps.util.passphrase.NewPassphraseDialog");
			try {
				passphraseChangePrompt = (NewPassphrasePrompt)Class.forName(className).
					newInstance();
			} catch (Exception ex) {
				ex.printStackTrace(IAIKPkcs11.errorStream_);
				className = "iaik.apps.util.passphrase.NewPassphraseConsoleDialog";
				try {
					passphraseChangePrompt = (NewPassphrasePrompt)Class.forName(className).
						newInstance();
				} catch (Exception ex2) {
					ex2.printStackTrace(IAIKPkcs11.errorStream_);
				}
			}
		}
		return passphraseChangePrompt;
	}

	/**
	 * Set the NewPassphrasePrompt that is currently to be used for
	 * changing the Users PIN.
	 *
	 * @param   passphraseChangePrompt
	 *          The new passphrase change prompt object.
	 */
	public void setPassphraseChangePrompt (
		NewPassphrasePrompt passphraseChangePrompt) {
		this.passphraseChangePrompt = passphraseChangePrompt;
	}

	/**
	 * Get the number of login retries if the token reports a wrong PIN.
	 *
	 * @return  The number of login retries if the token reports a wrong PIN.
	 *          Note that the the minumum number of login trys is 1!
	 */
	public int getNumberOfLoginRetries () {
		// A value that is not a decimal integer makes parseInt throw NumberFormatException, which
		// reaches the caller.
		int i =
			Integer.parseInt(properties.getProperty("NUMBER_OF_USER_LOGIN_RETRIES", "3"));
		// The result is clamped so at least one attempt is always made. For example, "0" or "-2"
		// both yield 1.
		return Math.max(i, 1);
	}

	/**
	 * Set the number of login retries if the token reports a wrong PIN.
	 * Note that the the minumum number of login trys is 1!
	 *
	 * @param   numTrials
	 *          The new number of login retries if the token reports a wrong PIN.
	 *          Note that the the minumum number of login trys is 1!
	 */
	public void setNumberOfLoginRetries (int numTrials) {
		// The clamped value is stored, so a later get returns it unchanged, e.g. set(0) then get()
		// gives 1.
		numTrials = Math.max(numTrials, 1);
		properties.setProperty("NUMBER_OF_USER_LOGIN_RETRIES",
			String.valueOf(numTrials));
	}

	/**
	 * Get the current setting of whether to use or not to use the protected
	 * authentication mechanism like a PIN-pad.
	 *
	 * @return  true, if the protected authentication module shall be used;
	 *          false, otherwise.
	 */
	public boolean isUseProtectedAuthenticationPath () {
		// Boolean.valueOf is true only for "true" ignoring case. Any other stored value, including
		// a misspelling, turns the PIN-pad off.
		return Boolean.valueOf(properties.getProperty(
			"USE_PROTECTED_AUTHENTICATION_PATH", "true")).booleanValue();
	}

	/**
	 * Set whether to use or not to use the protected authentication mechanism
	 * like a PIN-pad.
	 *
	 * @param   use
	 *          Just set this to true, or false;
	 *          true if the protected authentication module shall be used;
	 *          false, otherwise.
	 */
	public void setUseProtectedAuthenticationPath (boolean use) {
		properties.setProperty("USE_PROTECTED_AUTHENTICATION_PATH",
			String.valueOf(use));
	}

	/**
	 * Get the current setting of whether to force or not to force the protected
	 * authentication mechanism like a PIN-pad.
	 *
	 * @return  true, if the protected authentication module shall be forced;
	 *          false, otherwise.
	 */
	public boolean isForceProtectedAuthenticationPath () {
		return Boolean.valueOf(properties.getProperty(
			"FORCE_PROTECTED_AUTHENTICATION_PATH", "false")).booleanValue();
	}

	/**
	 * Set the flag whether to force or not to force the protected
	 * authentication mechanism like a PIN-pad.
	 *
	 * @param   force  true to force to use the protected authentication mechanism;
	 *					false to not force to use the protected authentication mechanism
	 *                  only when the token requires it.
	 */
	public void setForceProtectedAuthenticationPath (boolean force) {
		properties.setProperty("FORCE_PROTECTED_AUTHENTICATION_PATH",
			String.valueOf(force));
	}

	/**
	 * Method that is called to login the user into a token.
	 * This implementing <tt>loginUser</tt> tries to get the PIN
	 * by popping up a dialog if the pin is <tt>null</tt> or by directly calling the
	 * <tt>login()</tt> method of the session if the protected authentication
	 * mechanism (like a PIN-pad) is requested.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token into which the user shall
	 *          be logged in. If the session argument of this method is <tt>null</tt>,
	 *          the token manager is additionally used to create a session object.
	 * @param   session
	 *          The session object representing the session into which the user
	 *          shall be logged in. If this argument is <tt>null</tt>, a
	 *          session must be created.
	 * @param   pin
	 *          This is the character array containing the PIN to login the user in.
	 *          If this is <tt>null</tt>, this shall direct this login manager to get
	 *          the PIN from any sensical resource (console prompt, dialog, PIN-pad...).
	 *
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
	 *		        Thrown, if the operation is canceled by the user.
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
	 *		        Thrown, if authentication fails.
	 * @exception   iaik.pkcs.pkcs11.wrapper.PKCS11Exception
	 *		        Thrown, if a PKCS#11 error occurs.
	 */
	public void loginUser (TokenManager tokenManager, Session session, char[] pin) {
		login(tokenManager, session, false, pin);
	}

	/**
	 * Method that is called to login the security officer (SO) into a token.
	 * This implementing <tt>loginSO</tt> tries to get the PIN
	 * by popping up a dialog if the pin is <tt>null</tt> or by directly calling the
	 * <tt>login()</tt> method of the session if the protected authentication
	 * mechanism (like a PIN-pad) is requested.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token into which the SO shall
	 *          be logged in. If the session argument of this method is <tt>null</tt>,
	 *          the token manager is additionally used to create a session object.
	 * @param   session
	 *          The session object representing the session into which the SO
	 *          shall be logged in. If this argument is <tt>null</tt>, a
	 *          session must be created.
	 * @param   soPIN
	 *          This is the character array containing the SO PIN to login the SO
	 *          in. If this is <tt>null</tt>, this shall direct this login manager
	 *          to get the SO PIN from any sensical resource (console prompt,
	 *          dialog, PIN-pad...).
	 *
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
	 *		        Thrown, if the operation is canceled by the user.
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
	 *		        Thrown, if authentication fails.
	 * @exception   iaik.pkcs.pkcs11.wrapper.PKCS11Exception
	 *		        Thrown, if a PKCS#11 error occurs.
	 */
	public void loginSO (TokenManager tokenManager, Session session, char[] soPIN) {
		login(tokenManager, session, true, soPIN);
	}

	/**
	 * Method that is called to login the user into a token.
	 * This implementing <tt>login</tt> tries to get the PIN
	 * by popping up a dialog if the pin is <tt>null</tt> or by directly calling the
	 * <tt>login()</tt> method of the session if the protected authentication
	 * mechanism (like a PIN-pad) is requested.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token into which the login shall
	 *          be performed. If the session argument of this method is
	 *          <tt>null</tt>, the token manager is additionally used to create a
	 *          session object.
	 * @param   session
	 *          The session object representing the session into which the login
	 *          shall be performed. If this argument is <tt>null</tt>,
	 *          a session must be created.
	 * @param   soLogin
	 *          The flag indicating to login as the the security officer (SO)
	 *          instead of the normal user.
	 * @param   pin
	 *          This is the character array containing the PIN to login the
	 *          user in or the SO PIN to login the SO (depending on
	 *          <tt>soLogin</tt>). If this is <tt>null</tt>, this shall direct
	 *          this login manager to get the PIN from any sensical resource
	 *          (console prompt, dialog, PIN-pad...).
	 *
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
	 *		        Thrown, if the operation is canceled by the user.
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
	 *		        Thrown, if authentication fails.
	 * @exception   iaik.pkcs.pkcs11.wrapper.PKCS11Exception
	 *		        Thrown, if a PKCS#11 error occurs.
	 */
	public void login (
		TokenManager tokenManager, Session session, boolean soLogin, char[] pin) {
		// This is checked before the SessionContainer is built, so a null token manager fails with
		// a clear message.
		if (tokenManager == null) {
			throw new NullPointerException("Argument \"tokenManager\" must not be"
				 + " null");
		}
		SessionContainer sessionContainer = new SessionContainer(tokenManager,
			session);
		session = sessionContainer.getSession();
		try {
			// The session state at entry decides whether a login, and a logout before it, is needed.
			SessionInfo sessionInfo = session.getSessionInfo();
			State sessionState = sessionInfo.getState();

			PKCS11Exception lastEx = null;

			if (!soLogin && !sessionState.equals(State.RO_USER_FUNCTIONS) &&
				!sessionState.equals(State.RW_USER_FUNCTIONS) || soLogin &&
				!sessionState.equals(State.RW_SO_FUNCTIONS)) {
				// leave any logged in role before logging in again
				if(!sessionState.equals(State.RW_PUBLIC_SESSION) &&
				        !sessionState.equals(State.RO_PUBLIC_SESSION)) {
					// PKCS#11 rejects C_Login while a user or SO is already logged in on the token
					// (CKR_USER_ALREADY_LOGGED_IN), so any role other than a public session is
					// left first. This also means a login for one role ends an existing login of
					// the other.
					session.logout();
				}

				int numTrials = getNumberOfLoginRetries();

				// The token info is read once here for the dialog's label and resource info. The
				// retry loop refreshes it.
				TokenInfo tokenInfo = session.getToken().getTokenInfo();

				// The protected path is checked before the pin argument. When it applies, a pin
				// passed in by the caller is ignored and the PIN-pad is used instead.
				if (requiresProtectedAuthentication(tokenManager, session)) {
					while (numTrials-- > 0) {
						try {
							// With a PIN-pad, the token collects the PIN itself, so null is
							// passed. The first argument is true for the user role and false for
							// the SO.
							session.login(!soLogin, null);
							break;
						} catch (PKCS11Exception ex) {
							// Only a wrong PIN entered on the pad uses up a trial and is retried.
							// Any other token error ends the login as an authentication failure.
							if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
								continue;
							} else {
								throw new IAIKPkcs11AuthenticationException(
									"Failed to login: " + ex.toString());
							}
						}
					}
				} else if (pin == null) {
					PassphrasePrompt passphrasePrompt = getPassphrasePrompt();
					if (passphrasePrompt == null) {
						throw new IAIKPkcs11AuthenticationException (
							"Configured passphrase prompt (LoginManager properties)"
							 + " can't be created.");
					}

					// Cancelling is allowed, and the prompt then returns null, which is turned
					// into a cancel exception below.
					passphrasePrompt.setCancelAllowed(true);
					// The configurable prefix may contain $(ROLE) and $(TOKEN_LABEL), which are
					// substituted next.
					String message =
						properties.getProperty("DEFAULT_PROMPT_MESSAGE_PREFIX",
							"Plaese enter " + (soLogin?"SO":"User") + "-PIN for this token")
						+ lineSeparator + lineSeparator;
					message = replaceAllOccurrences(message, "$(ROLE)",
						(soLogin?"SO":"User") );
					message = replaceAllOccurrences(message, "$(TOKEN_LABEL)",
						Util.fixString(tokenInfo.getLabel()) );
					passphrasePrompt.setMessage(message);
					passphrasePrompt.setProtectedResourceInfo(tokenInfo);

					while (numTrials-- > 0) {
						// Token info is re-read on every trial because the locked and final-try
						// flags change after each failed attempt. The copy read before the loop
						// would be stale.
						tokenInfo = session.getToken().getTokenInfo();
						if ((tokenInfo.isUserPinLocked() && !soLogin)
						 || (tokenInfo.isSoPinLocked() && soLogin)) {
							 throw new IAIKPkcs11AuthenticationException (
							 	"Cannot login, the PIN is locked.");
						}
						if ((tokenInfo.isUserPinFinalTry() && !soLogin)
						 || (tokenInfo.isSoPinFinalTry() && soLogin)) {
						 	String msg =
						 		properties.getProperty("PIN_FINAL_TRY_WARNING",
						 		"Warning! The token reported that this will be the"
						 		+ " final try before the PIN gets blocked.");
						 	msg += lineSeparator + message;
						 	// The token label is substituted again here because the configurable
						 	// warning text may itself contain $(TOKEN_LABEL). The base message
						 	// already had its placeholders replaced.
						 	msg = replaceAllOccurrences(msg,
						 		"$(TOKEN_LABEL)",
								Util.fixString(tokenInfo.getLabel()) );
							passphrasePrompt.setMessage(msg);
						}

						// prompt for password
						char[] myPin = passphrasePrompt.promptPassphrase();
						// A null result means the user cancelled, which ends the whole login
						// rather than using up a trial.
						if (myPin == null) {
							throw new IAIKPkcs11AuthenticationCanceledException("PIN"
								 + " entry cancelled.");
						}

						try {
							session.login(!soLogin, myPin);
							break;
						}catch(PKCS11Exception ex) {
							// The last token error is kept so the final failure message can
							// include it when the retries run out.
							lastEx = ex;
							if(ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
								String msg =
									properties.getProperty("WRONG_PIN_WARNING",
									"Wrong PIN! You have $(TRIALS_LEFT)"
									 + " trials left.");
								// numTrials has already been decremented by the loop test, so it
								// equals the attempts left. With the default of 3, the first wrong
								// PIN reports 2 trials left and the third reports 0, after which
								// the loop ends.
								msg = replaceAllOccurrences(msg,
									"$(TRIALS_LEFT)", String.valueOf(numTrials));
								msg += lineSeparator + message;
								msg = replaceAllOccurrences(msg,
									"$(TOKEN_LABEL)",
									Util.fixString(tokenInfo.getLabel()) );
								passphrasePrompt.setMessage(msg);
								continue;
							} else {
								// Errors other than a wrong PIN abort at once and reach the caller
								// as PKCS11Exception.
								throw ex;
							}
						}
					}
				} else {
					try {
						// A PIN passed in by the caller gets exactly one attempt. Repeating the
						// same PIN could only fail again and use up the token's retry counter.
						session.login(!soLogin, pin);
					} catch (PKCS11Exception ex) {
						if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
							throw new IAIKPkcs11AuthenticationException(
								"PIN Incorrect. Failed"
								 + " to login: " + ex.toString());
						} else {
							throw ex;
						}
					}
				}
			}
			// re-read the state to verify that the login succeeded
			sessionInfo = session.getSessionInfo();
			sessionState = sessionInfo.getState();
			// This is reached both after a successful login and after the trials ran out on
			// CKR_PIN_INCORRECT. Only the re-read session state decides which, and RW_SO_FUNCTIONS
			// counts as success for an SO login.
			if(sessionState.equals(State.RO_USER_FUNCTIONS) ||
				sessionState.equals(State.RW_USER_FUNCTIONS) ||
				sessionState.equals(State.RW_SO_FUNCTIONS)) {
				return;
			}
			String msg = (lastEx != null)
				 ? "Failed to login: " + lastEx.toString()
				 : "Failed to login.";
			throw new IAIKPkcs11AuthenticationException(msg);
		} finally {
			// This runs on every exit, normal or exceptional, so the container can dispose of its
			// session as disposeSessionIfDummy decides.
			sessionContainer.disposeSessionIfDummy();
		}
	}

	/**
	 * Set the user PIN on the token.
	 * This implementing <tt>setUserPIN</tt> tries to get the old and new PINs
	 * depending on those parameters are <tt>null</tt> by popping up dialogs or by
	 * directly calling the <tt>login()</tt> method of the session if the
	 * protected authentication mechanism (like a PIN-pad) is requested to
	 * change the user PIN.<br>
	 * The combination of one of the <tt>oldPin</tt> or <tt>newPin</tt> helps together
	 * with the <tt>LoginManager</tt> property <tt>USE_PROTECTED_AUTHENTICATION_PATH</tt>
	 * to determine which mechanisms are used to get the PINs.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token on which the user PIN
	 *          shall be set. If the session argument of this method is
	 *          <tt>null</tt>, the token manager is additionally used to create a
	 *          session object.
	 * @param   session
	 *          The session object representing the session on which the user PIN
	 *          shall be set. If this argument is <tt>null</tt>, a
	 *          session must be created.
	 * @param   oldPin
	 *          This is the character array containing the old PIN. If this is
	 *          <tt>null</tt>, this shall direct this login manager to get the
	 *          old PIN from any sensical resource (console prompt, dialog,
	 *          PIN-pad...).
	 * @param   newPin
	 *          This is the character array containing the new PIN. If this is
	 *          <tt>null</tt>, this shall direct this login manager to get the
	 *          new PIN from any sensical resource (console prompt, dialog,
	 *          PIN-pad...).
	 *
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException
	 *		        Thrown, if the operation is canceled by the user.
	 * @exception   iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException
	 *		        Thrown, if authentication or setting of the PIN fails.
	 * @exception   iaik.pkcs.pkcs11.wrapper.PKCS11Exception
	 *		        Thrown, if a PKCS#11 error occurs.
	 */
	public void setUserPIN(TokenManager tokenManager, Session session,
		char[] oldPin, char[] newPin) {
		SessionContainer sessionContainer = new SessionContainer(tokenManager,
			session);
		session = sessionContainer.getSession();
		try {
			SessionInfo sessionInfo = session.getSessionInfo();
			State sessionState = sessionInfo.getState();
			// C_SetPIN changes the SO PIN when called in an R/W SO session and the user PIN when
			// called in a user session. The SO is therefore logged out so that the user PIN is the
			// one changed.
			if(sessionState.equals(State.RW_SO_FUNCTIONS)) {
				// leave the SO session before setting the user PIN
				session.logout();
			}

			int numTrials = getNumberOfLoginRetries();

			TokenInfo tokenInfo = session.getToken().getTokenInfo();

			// As in login, a protected path takes precedence, and any oldPin or newPin passed in
			// is ignored. setPIN(null, null) lets the PIN-pad collect both PINs.
			if(requiresProtectedAuthentication(tokenManager, session)) {
				while(numTrials-- > 0) {
					try {
						sessionInfo = session.getSessionInfo();
						sessionState = sessionInfo.getState();
						if(!sessionState.equals(State.RO_USER_FUNCTIONS) &&
							!sessionState.equals(State.RW_USER_FUNCTIONS)) {
							session.login(true, null);
						}
						session.setPIN(null, null);
						return;
					}catch(PKCS11Exception ex) {
						long errCode = ex.getErrorCode();
						// Only the three PIN errors are retried on the PIN-pad, each using one
						// trial. Any other token error ends the attempt immediately, wrapped as an
						// authentication exception.
						if(errCode != PKCS11Constants.CKR_PIN_INCORRECT &&
							errCode != PKCS11Constants.CKR_PIN_INVALID &&
							errCode != PKCS11Constants.CKR_PIN_LEN_RANGE) {
							throw new IAIKPkcs11AuthenticationException(ex.toString());
						}
					}
				}
				throw new IAIKPkcs11AuthenticationException("Failed to set the user PIN.");
			}
			// When both PINs are given there is no prompt and exactly one attempt. A wrong old PIN
			// is reported as an authentication failure, and other token errors propagate
			// unchanged.
			if(oldPin != null && newPin != null) {
				// try to set the PIN once
				try {
					// log in as the User unless already logged in
					sessionInfo = session.getSessionInfo();
					sessionState = sessionInfo.getState();
					if(!sessionState.equals(State.RO_USER_FUNCTIONS) &&
						!sessionState.equals(State.RW_USER_FUNCTIONS)) {
						session.login(true, oldPin);
					}
					session.setPIN(oldPin, newPin);
					return;
				}catch(PKCS11Exception ex) {
					if(ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
						throw new IAIKPkcs11AuthenticationException(
							"Old PIN Incorrect. Failed"
							+ " to login the user: " + ex.toString());
					} else {
						throw ex;
					}
				}
			}
			if(oldPin != null) {
				/*
				 * The old PIN has been given.
				 * Prompt for the new one.
				 */
				NewPassphrasePrompt passphrasePrompt = getPassphraseChangePrompt();
				if(passphrasePrompt == null) {
					throw new IAIKPkcs11AuthenticationException (
						"Configured passphrase prompt (LoginManager properties)"
						+ " can't be created.");
				}
				// The old PIN is already known, so the dialog asks only for the new PIN.
				passphrasePrompt.setOldPassphraseRequired(false);

				try {
					sessionInfo = session.getSessionInfo();
					sessionState = sessionInfo.getState();
					if(!sessionState.equals(State.RO_USER_FUNCTIONS) &&
						!sessionState.equals(State.RW_USER_FUNCTIONS)) {
						// Logging in with the old PIN before prompting rejects a wrong old PIN
						// before the user types a new one. It also lets setPIN run in a user
						// session.
						session.login(true, oldPin);
					}
				}catch(PKCS11Exception ex) {
					if(ex.getErrorCode()==PKCS11Constants.CKR_PIN_INCORRECT) {
						throw new IAIKPkcs11AuthenticationException
							("The provided user PIN is invalid.");
					} else {
						throw ex;
					}
				}

				String message = properties.getProperty(
					"DEFAULT_NEW_PROMPT_MESSAGE_PREFIX",
					"Please enter new User-PIN for this token");
				message = message + lineSeparator + lineSeparator;
				message = replaceAllOccurrences(message,
					"$(TOKEN_LABEL)",
					Util.fixString(tokenInfo.getLabel()) );
				passphrasePrompt.setMessage(message);
				passphrasePrompt.setProtectedResourceInfo(tokenInfo);

				/* We went here after the C_Login was called and the session
				 * switched to the User mode.
				 * Now only change the User PIN.
				 */
				while(numTrials-- > 0) {
					// As in login, token info is re-read so that the locked and final-try checks
					// see the token's current state.
					tokenInfo = session.getToken().getTokenInfo();
					if (tokenInfo.isUserPinLocked()) {
						 throw new IAIKPkcs11AuthenticationException
						 	("Cannot set user PIN, the user PIN is locked.");
					}
					if (tokenInfo.isUserPinFinalTry()) {
						String msg = properties.getProperty("PIN_FINAL_TRY_WARNING",
					 		"Warning! The token reported that this will be the"
					 		+ " final try before the PIN gets blocked.");
					 	msg += lineSeparator + message;
					 	msg = replaceAllOccurrences(msg,
					 		"$(TOKEN_LABEL)",
							Util.fixString(tokenInfo.getLabel()) );
						passphrasePrompt.setMessage(msg);
					}

					// prompt for new password
					char[][] myPins = passphrasePrompt.promptNewPassphrase();
					if(myPins == null) {
						throw new IAIKPkcs11AuthenticationCanceledException
							("User canceled new PIN entry.");
					}
					try {
						// The entry at index 1 is the new PIN, as in the no-PIN branch where index
						// 0 is the old one. The old PIN here comes from the caller, since the
						// prompt was told not to ask for it.
						session.setPIN(oldPin, myPins[1]);
						return;
					}catch(PKCS11Exception ex) {
						long errCode = ex.getErrorCode();
						// A new PIN that the token rejects for its content or length does not end
						// the operation. The prompt is shown again with a warning, and each repeat
						// uses one trial.
						if(errCode == PKCS11Constants.CKR_PIN_INVALID) {
							String msg = properties.getProperty("INVALID_NEW_PIN_WARNING",
					 			"The entered new PIN is invalid.");
							msg = msg + lineSeparator + message;
							msg = replaceAllOccurrences(msg,
					 			"$(TOKEN_LABEL)",
								Util.fixString(tokenInfo.getLabel()) );
							passphrasePrompt.setMessage(msg);
							continue;
						} else if(errCode==PKCS11Constants.CKR_PIN_LEN_RANGE) {
							String msg = properties.getProperty("NEW_PIN_LENGTH_WARNING",
					 			"The length of the new PIN is invalid.");
							msg = msg + lineSeparator + message;
							msg = replaceAllOccurrences(msg,
					 			"$(TOKEN_LABEL)",
								Util.fixString(tokenInfo.getLabel()) );
							passphrasePrompt.setMessage(msg);
							continue;
						} else {
							throw ex;
						}
					}
				}
				throw new IAIKPkcs11AuthenticationException("The entered new PIN is invalid.");
			}
			if(newPin != null) {
				/*
				 * The new PIN has been given.
				 * Prompt for the old PIN.
				 */
				PassphrasePrompt passphrasePrompt = getPassphrasePrompt();
				if(passphrasePrompt == null) {
					throw new IAIKPkcs11AuthenticationException (
						"Configured passphrase prompt (LoginManager properties)"
						+ " can't be created.");
				}
				String message =
					properties.getProperty("DEFAULT_PROMPT_MESSAGE_PREFIX",
						"Plaese enter User-PIN for this token")
						+ lineSeparator + lineSeparator;
				message = replaceAllOccurrences(message,
					"$(TOKEN_LABEL)",
					Util.fixString(tokenInfo.getLabel()) );
				passphrasePrompt.setMessage(message);
				passphrasePrompt.setProtectedResourceInfo(tokenInfo);
				// Here a wrong old PIN is retried with a fresh prompt, up to numTrials attempts.
				// The given new PIN is reused on every attempt.
				while(numTrials-- > 0) {
					tokenInfo = session.getToken().getTokenInfo();
					if (tokenInfo.isUserPinLocked()) {
						throw new IAIKPkcs11AuthenticationException(
							"Cannot login user, the user PIN is locked.");
					}
					if (tokenInfo.isUserPinFinalTry()) {
						String msg = properties.getProperty("PIN_FINAL_TRY_WARNING",
					 		"Warning! The token reported that this will be the"
					 		+ " final try before the PIN gets blocked.");
					 	msg += lineSeparator + message;
					 	msg = replaceAllOccurrences(msg,
					 		"$(TOKEN_LABEL)",
							Util.fixString(tokenInfo.getLabel()) );
						passphrasePrompt.setMessage(msg);
					}

					// prompt for password
					char[] myPin = passphrasePrompt.promptPassphrase();
					if(myPin == null) {
						throw new IAIKPkcs11AuthenticationCanceledException
							("User canceled PIN entry.");
					}

					try {
						sessionInfo = session.getSessionInfo();
						sessionState = sessionInfo.getState();
						if(!sessionState.equals(State.RO_USER_FUNCTIONS) &&
							!sessionState.equals(State.RW_USER_FUNCTIONS)) {
							session.login(true, myPin);
						}
						session.setPIN(myPin, newPin);
						return;
					} catch (PKCS11Exception ex) {
						if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
							String msg =
								properties.getProperty("WRONG_PIN_WARNING",
								"Wrong PIN! You have $(TRIALS_LEFT)"
								 + " trials left.");
							msg = replaceAllOccurrences(msg,
								"$(TRIALS_LEFT)", String.valueOf(numTrials));
							msg += lineSeparator + message;
							msg = replaceAllOccurrences(msg,
								"$(TOKEN_LABEL)",
								Util.fixString(tokenInfo.getLabel()) );
							passphrasePrompt.setMessage(msg);
							continue;
						} else {
							throw ex;
						}
					}
				}
				throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
			}
			/*
			 * No PIN has been given.
			 * Prompt for the old PIN and the new PIN.
			 */
			NewPassphrasePrompt passphrasePrompt = getPassphraseChangePrompt();
			if(passphrasePrompt == null) {
				throw new IAIKPkcs11AuthenticationException (
					"Configured passphrase prompt (LoginManager properties)"
					+ " can't be created.");
			}
			// No PIN was given, so the dialog must collect both the old and the new PIN.
			passphrasePrompt.setOldPassphraseRequired(true);

			String message =
				properties.getProperty("DEFAULT_NEW_PROMPT_MESSAGE_PREFIX",
				"Please enter new User-PIN for this token")
				+ lineSeparator + lineSeparator;
			message = replaceAllOccurrences(message,
				"$(TOKEN_LABEL)",
				Util.fixString(tokenInfo.getLabel()) );
			passphrasePrompt.setMessage(message);
			passphrasePrompt.setProtectedResourceInfo(tokenInfo);
			PKCS11Exception lastEx = null;
			while(numTrials-- > 0) {
				tokenInfo = session.getToken().getTokenInfo();
				if (tokenInfo.isUserPinLocked()) {
					throw new IAIKPkcs11AuthenticationException
						("Cannot set user PIN, the user PIN is locked.");
				}
				if (tokenInfo.isUserPinFinalTry()) {
					String msg = properties.getProperty("PIN_FINAL_TRY_WARNING",
					 	"Warning! The token reported that this will be the"
					 	+ " final try before the PIN gets blocked.");
				 	msg += lineSeparator + message;
				 	msg = replaceAllOccurrences(msg,
				 		"$(TOKEN_LABEL)",
						Util.fixString(tokenInfo.getLabel()) );
					passphrasePrompt.setMessage(msg);
				}

				// prompt for new passwords
				char[][] myPins = passphrasePrompt.promptNewPassphrase();
				if(myPins == null) {
					throw new IAIKPkcs11AuthenticationCanceledException
						("User canceled new PIN entry.");
				}
				try {
					// Ensure we are logged in as the User
					sessionInfo = session.getSessionInfo();
					sessionState = sessionInfo.getState();
					if(!sessionState.equals(State.RO_USER_FUNCTIONS) &&
						!sessionState.equals(State.RW_USER_FUNCTIONS)) {
						// Index 0 holds the old PIN entered in the dialog and is used both to log
						// in and as the old PIN for setPIN.
						session.login(true, myPins[0]);
					}
					// Try setting the PIN
					session.setPIN(myPins[0], myPins[1]);
					lastEx = null;
					break;
				}catch(PKCS11Exception ex) {
					long errCode = ex.getErrorCode();
					if(errCode == PKCS11Constants.CKR_PIN_INCORRECT) {
						lastEx = ex;
						if(oldPin == null) {
							String msg =
								properties.getProperty("WRONG_PIN_WARNING",
								"Wrong PIN! You have $(TRIALS_LEFT)"
								 + " trials left.");
							msg = replaceAllOccurrences(msg,
								"$(TRIALS_LEFT)", String.valueOf(numTrials));
							msg += lineSeparator + message;
							msg = replaceAllOccurrences(msg,
								"$(TOKEN_LABEL)",
								Util.fixString(tokenInfo.getLabel()) );
							passphrasePrompt.setMessage(msg);
							continue;
						}
						break;
					} else if(errCode == PKCS11Constants.CKR_PIN_INVALID) {
						String msg = properties.getProperty("INVALID_NEW_PIN_WARNING",
					 		"The entered new PIN is invalid.");
						msg = msg + lineSeparator + message;
						msg = replaceAllOccurrences(msg,
							"$(TOKEN_LABEL)",
							Util.fixString(tokenInfo.getLabel()) );
						passphrasePrompt.setMessage(msg);
						continue;
					} else if(errCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
						String msg = properties.getProperty("NEW_PIN_LENGTH_WARNING",
					 		"The length of the new PIN is invalid.");
						msg = msg + lineSeparator + message;
						msg = replaceAllOccurrences(msg,
							"$(TOKEN_LABEL)",
							Util.fixString(tokenInfo.getLabel()) );
						passphrasePrompt.setMessage(msg);
						continue;
					}
					throw ex;
				}
			}
			// A non-null lastEx (a wrong old PIN via the break) or trials used up (numTrials below 0)
			// mean the PIN was not set.
			if(lastEx != null || numTrials < 0) {
				throw new IAIKPkcs11AuthenticationException
					("The provided user PIN is invalid.");
			}
		}finally {
			sessionContainer.disposeSessionIfDummy();
		}
	}

	/**
	 * Logout from a token.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token from which to logout.
	 *          If the session argument of this method is <tt>null</tt>,
	 *          the token manager is additionally used to create a session object.
	 * @param   session
	 *          The session object representing the session from which to logout.
	 *          If this argument is <tt>null</tt>, a
	 *          session must be created.
	 *
	 * @exception   iaik.pkcs.pkcs11.wrapper.PKCS11Exception
	 *		        Thrown, if a PKCS#11 error occurs.
	 */
	public void logout(TokenManager tokenManager, Session session) {
		SessionContainer sessionContainer = new SessionContainer(tokenManager,
			session);
		session = sessionContainer.getSession();
		try {
			session.logout();
		}finally {
			sessionContainer.disposeSessionIfDummy();
		}
	}

	/**
	 * This checks whether the token of the given token manager has a protected
	 * authentication path, like a PIN-pad, or whether the properties of this
	 * login manager demand its use.
	 *
	 * @param   tokenManager
	 *          The token manager representing the token from which to query
	 *          the protected authentication path flag.
	 * @param   session The session; not evaluated by this implementation.
	 * @return  true, if the protected authentication path shall be used;
	 *          false, otherwise.
	 */
	protected boolean requiresProtectedAuthentication(TokenManager tokenManager,
		Session session) {
		if(tokenManager == null) {
			throw new NullPointerException("Argument \"tokenManager\" must not be"
				 + " null");
		}
		// Forcing overrides everything. Otherwise the token must report a protected authentication
		// path and USE_PROTECTED_AUTHENTICATION_PATH must be true. The token info is queried
		// through the token manager, not the session.
		return ((isForceProtectedAuthenticationPath() ||
			(isUseProtectedAuthenticationPath() &&
			(tokenManager.getToken().getTokenInfo().isProtectedAuthenticationPath()))));
	}

	/**
	 * This replaces all occurences of a substring within a string with
	 * another string.
	 *
	 * @param   str  The string to search in.
	 * @param   lookFor  The substring to replace.
	 * @param   replaceBy  The string replacing the substring.
	 * @return  The string with the replaced values.
	 */
	protected String replaceAllOccurrences(String str, String lookFor,
		String replaceBy) {
		String newStr = str;
		int index = 0;
		// The search continues from the start of the inserted text. For example, "Enter
		// $(ROLE)-PIN" with $(ROLE) replaced by "SO" yields "Enter SO-PIN".
		while((index = newStr.indexOf(lookFor, index)) >= 0) {
			newStr = newStr.substring(0,index) + replaceBy +
				newStr.substring(index + lookFor.length());
		}
		return newStr;
	}

	static {
		// The built-in defaults are loaded first, and an optional class-path file is then layered
		// over them.
		InputStream in = null;
		try {
			in = DefaultLoginManager.class.getClassLoader().
				getResource("iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties").openStream();
			Properties defProperties = new Properties();
			defProperties.load(in);
			in.close();
			URL defURL = IAIKPkcs11.class.getClassLoader()
				.getResource("iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties");
			if(defURL != null) {
				in = defURL.openStream();
			} else {
				in = null;
			}
			if(in != null) {
				// Values in the class-path file take precedence. Keys it does not set fall back to
				// the built-in defaults through the Properties default chain.
				defaultProperties = new Properties(defProperties);
				defaultProperties.load(in);
				in.close();
				in = null;
			} else {
				defaultProperties = defProperties;
			}
		} catch (IOException ex) {
			IAIKPkcs11.errorStream_.println(
				"Could not load DefaultLoginManager configuration properties.");
			ex.printStackTrace(IAIKPkcs11.errorStream_);
			// With null defaults, new Properties(null) has no fallback values. Every getter then
			// uses its own hard-coded default, such as 3 retries or "true" for the protected path.
			defaultProperties = null;
		} finally {
			// a stream left open by a failed load
			if(in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					// nothing more to release
				}
			}
		}
	}
}
