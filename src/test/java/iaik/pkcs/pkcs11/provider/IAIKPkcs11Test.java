/*
 * Tests for the provider and its token manager. One test installs the provider first and checks
 * that every algorithm in the resource properties file is registered, that the token label shows,
 * and that delegate engines come from other providers. Other tests check that a provider without a
 * module setting is refused, that a spec's role and mode set the session state and read-write
 * flag, that token AES and RSA keys round-trip through the ciphers, and how the mechanism feature
 * check decides.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.Security;
import java.util.Properties;

import javax.crypto.Cipher;

import org.junit.Test;

public class IAIKPkcs11Test {

  @Test
  public void installedProviderListsResourceAlgorithmsAndShowsToken() throws Exception {
    IAIKPkcs11 provider = TokenTestSupport.newProvider(TokenTestSupport.TOKEN_SETTINGS);
    // Position 1 puts this provider ahead of all others; the finally block removes it so later
    // tests see the usual provider order.
    Security.insertProviderAt(provider, 1);
    try {
      Properties algs = new Properties();
      try (InputStream in = getClass().getClassLoader().getResourceAsStream(
          "iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties")) {
        algs.load(in);
      }
      for (String key : algs.stringPropertyNames()) {
        // Dropping the alias prefix and splitting only at the first dot gives the engine type and
        // the algorithm name, e.g. "Alg.Alias.MessageDigest.SHA-1" becomes "MessageDigest" and
        // "SHA-1".
        String[] parts = key.replace("Alg.Alias.", "").split("\\.", 2);
        assertNotNull(key, provider.getService(parts[0], parts[1]));
      }
      // PKCS#11 token labels are blank padded to a fixed width, so the label is trimmed before it
      // is compared with the settings file.
      assertEquals(TokenTestSupport.settings(TokenTestSupport.TOKEN_SETTINGS).getProperty("label"),
          provider.getTokenManager().getToken().getTokenInfo().getLabel().trim());
      // software engines never come from this provider, even when it is installed first
      assertFalse(provider.getDelegateProvider().getMessageDigest("SHA-256")
          .getProvider() instanceof IAIKPkcs11);
      // An unknown algorithm name gives null, not an exception.
      assertNull(provider.getDelegateProvider().getSignature("NoSuchSignature"));
    } finally {
      Security.removeProvider("IAIKPkcs11");
    }
  }

  @Test(expected = IAIKPkcs11Exception.class)
  public void missingModuleSettingIsRefused() {
    // The properties lack PKCS11_NATIVE_MODULE.
    new IAIKPkcs11(new Properties());
  }

  @Test
  public void specRoleAndModeDecideSessionAndLogin() {
    PKCS11Spec spec = new PKCS11Spec() {
    };
    // A spec with no token manager set falls back to the default token manager.
    assertSame(TokenManager.getDefaultTokenManager(), spec.getTokenManager());

    Properties token = TokenTestSupport.settings(TokenTestSupport.TOKEN_SETTINGS);
    TokenManager tm = TokenTestSupport.newProvider(TokenTestSupport.tokenFile()).getTokenManager();
    spec.setTokenManager(tm);
    // The setters return the spec, so each line keeps configuring the same spec; the helper also
    // asserts that the session's read-write flag matches isUseRwSession().
    assertEquals(State.RW_PUBLIC_SESSION, state(tm, spec.setUseAnonymousRole(true)));
    assertEquals(State.RO_USER_FUNCTIONS,
        state(tm, spec.setUseUserRole(false).setPin(token.getProperty("userPin").toCharArray())));
    assertEquals(State.RW_SO_FUNCTIONS,
        state(tm, spec.setUseSORole().setPin(token.getProperty("soPin").toCharArray())));

    // no spec: a token that needs no login gets none (no prompt)
    TokenManager open = TokenTestSupport.newProvider(
        TokenTestSupport.tokenFile("loginRequired", "false")).getTokenManager();
    // With no spec, the helper expects a read-only session.
    assertEquals(State.RO_PUBLIC_SESSION, state(open, null));
  }

  /**
   * Disposes the session in finally, so it is returned to the token manager even when the
   * read-write assertion fails.
   */
  private static State state(TokenManager tm, PKCS11Spec spec) {
    Session session = tm.makeAuthorizedSession(null, spec);
    try {
      assertEquals(spec != null && spec.isUseRwSession(), session.getSessionInfo().isRwSession());
      return session.getSessionInfo().getState();
    } finally {
      tm.disposeSession(session);
    }
  }

  @Test
  public void wrappedTokenKeysWorkInTheEngines() throws Exception {
    IAIKPkcs11 provider = TokenTestSupport.provider();
    // The 16 bytes are one AES block, so with PKCS5Padding the ciphertext is 32 bytes, a whole
    // block of padding added.
    byte[] data = "sixteen byte msg".getBytes("UTF-8");

    IAIKPKCS11SecretKey aes = TokenTestSupport.aesKey(16);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, aes);
    byte[] encrypted = cipher.doFinal(data);
    // The parameters hold the IV chosen during encryption; decryption needs that same IV.
    cipher.init(Cipher.DECRYPT_MODE, aes, cipher.getParameters());
    assertArrayEquals(data, cipher.doFinal(encrypted));

    // A 1024-bit modulus allows up to 128 - 11 = 117 bytes under PKCS#1 v1.5, so the 16-byte
    // message fits.
    KeyPair rsa = TokenTestSupport.rsaKeyPair(1024);
    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    cipher.init(Cipher.ENCRYPT_MODE, rsa.getPublic());
    encrypted = cipher.doFinal(data);
    cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
    assertArrayEquals(data, cipher.doFinal(encrypted));
  }

  @Test
  public void featureCheckNeedsMechanismAndFeature() {
    TokenManager tm = TokenTestSupport.newProvider(
        TokenTestSupport.tokenFile("mechanisms", "CKM_SHA256")).getTokenManager();
    MechanismInfo digest = new MechanismInfo();
    digest.setDigest(true);
    MechanismInfo encrypt = new MechanismInfo();
    encrypt.setEncrypt(true);
    Mechanism sha256 = Mechanism.get(PKCS11Constants.CKM_SHA256);
    // The token lists only CKM_SHA256, and each mechanism passes when one of its listed features
    // is supported; the digest flag passes, encrypt alone does not, and CKM_SHA_1 fails the whole
    // check.
    assertTrue(tm.isMechanismFeatureSupported(new Mechanism[] { sha256 },
        new MechanismInfo[][] { { encrypt, digest } }));
    assertFalse(tm.isMechanismFeatureSupported(new Mechanism[] { sha256 },
        new MechanismInfo[][] { { encrypt } }));
    assertFalse(tm.isMechanismFeatureSupported(
        new Mechanism[] { sha256, Mechanism.get(PKCS11Constants.CKM_SHA_1) },
        new MechanismInfo[][] { { digest }, { digest } }));
  }
}
