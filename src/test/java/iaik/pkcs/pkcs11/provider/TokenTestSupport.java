package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.ECPrivateKey;
import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.util.Properties;

/**
 * Test support: one provider on the stand-in token of stubs/token.properties, with the user
 * logged in, and keys made on that token.
 */
public final class TokenTestSupport {

  public static final String TOKEN_SETTINGS = "stubs/token.properties";

  /** DER encoding of the OID of the curve P-256 (1.2.840.10045.3.1.7). */
  public static final byte[] P256 = { 0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D,
      0x03, 0x01, 0x07 };

  /** DER encoding of the OID of the curve P-521 (1.3.132.0.35). */
  public static final byte[] P521 = { 0x06, 0x05, 0x2B, (byte) 0x81, 0x04, 0x00, 0x23 };

  private static IAIKPkcs11 provider;

  private TokenTestSupport() {
  }

  /** The shared provider on stubs/token.properties; the user is logged in. */
  public static synchronized IAIKPkcs11 provider() {
    if (provider == null) {
      provider = newProvider(TOKEN_SETTINGS);
    }
    TokenManager tm = provider.getTokenManager();
    Session session = tm.getSession(false);
    try {
      String state = session.getSessionInfo().getState().toString();
      if (!state.contains("USER")) {
        tm.getLoginManager().loginUser(tm, session, settings(TOKEN_SETTINGS)
            .getProperty("userPin").toCharArray());
      }
    } finally {
      tm.disposeSession(session);
    }
    return provider;
  }

  /** A new provider on the token settings file at the given path. */
  public static IAIKPkcs11 newProvider(String tokenSettings) {
    Properties props = new Properties();
    props.setProperty("PKCS11_NATIVE_MODULE", tokenSettings);
    return new IAIKPkcs11(props);
  }

  public static Properties settings(String path) {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      props.load(in);
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    return props;
  }

  /**
   * Writes a token settings file of its own (a token of its own for the life of the JVM): the
   * settings of stubs/token.properties with the given ones put over them.
   */
  public static String tokenFile(String... keyValues) {
    Properties props = settings(TOKEN_SETTINGS);
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    try {
      File file = File.createTempFile("token", ".properties");
      file.deleteOnExit();
      try (OutputStream out = new FileOutputStream(file)) {
        props.store(out, null);
      }
      return file.getPath();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static Session rwSession() {
    return provider().getTokenManager().getSession(true);
  }

  /** An AES key of the given length in bytes, made on the token. */
  public static IAIKPKCS11SecretKey aesKey(int bytes) {
    AESSecretKey template = new AESSecretKey();
    template.getValueLen().setLongValue(Long.valueOf(bytes));
    return secretKey(PKCS11Constants.CKM_AES_KEY_GEN, template);
  }

  /** A 16-byte CAST-128 key made on the token. */
  public static IAIKPKCS11SecretKey cast128Key() {
    CAST128SecretKey template = new CAST128SecretKey();
    template.getValueLen().setLongValue(16L);
    return secretKey(PKCS11Constants.CKM_CAST128_KEY_GEN, template);
  }

  private static IAIKPKCS11SecretKey secretKey(long mechanism, SecretKey template) {
    Session session = rwSession();
    try {
      return new IAIKPKCS11SecretKey(provider.getTokenManager(),
          session.generateKey(Mechanism.get(mechanism), template));
    } finally {
      provider.getTokenManager().disposeSession(session);
    }
  }

  /** An RSA key pair of the given modulus length, made on the token. */
  public static KeyPair rsaKeyPair(int bits) {
    RSAPublicKey template = new RSAPublicKey();
    template.getModulusBits().setLongValue(Long.valueOf(bits));
    return keyPair(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN, template, new RSAPrivateKey());
  }

  /** An EC key pair on the curve P-256, made on the token. */
  public static KeyPair ecKeyPair() {
    return ecKeyPair(P256);
  }

  /** An EC key pair on the curve of the given DER OID, made on the token. */
  public static KeyPair ecKeyPair(byte[] curve) {
    ECPublicKey template = new ECPublicKey();
    template.getEcdsaParams().setByteArrayValue(curve);
    return keyPair(PKCS11Constants.CKM_EC_KEY_PAIR_GEN, template, new ECPrivateKey());
  }

  private static KeyPair keyPair(long mechanism, iaik.pkcs.pkcs11.objects.PublicKey publicTemplate,
      iaik.pkcs.pkcs11.objects.PrivateKey privateTemplate) {
    Session session = rwSession();
    try {
      iaik.pkcs.pkcs11.objects.KeyPair pair = session.generateKeyPair(Mechanism.get(mechanism),
          publicTemplate, privateTemplate);
      TokenManager tm = provider.getTokenManager();
      return new KeyPair(new IAIKPKCS11PublicKey(tm, pair.getPublicKey()),
          new IAIKPKCS11PrivateKey(tm, pair.getPrivateKey()));
    } finally {
      provider.getTokenManager().disposeSession(session);
    }
  }
}
