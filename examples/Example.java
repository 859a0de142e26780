/*
 * Loads the user PIN from stubs/token.properties, builds an IAIKPkcs11 provider and logs the user
 * in through a read-write session of its token manager. It then generates AES, RSA and EC keys in
 * that session and gives the session back to the pool. It wraps each token key object with the
 * token manager so that the provider's JCA engines can use it. With those keys it runs an AES
 * round trip, an RSA round trip, a SHA-256 digest and an ECDSA sign and verify, printing each
 * result, with bytes rendered by hex.
 */
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.ECPrivateKey;
import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Shows the provider at work on the stand-in token of stubs/token.properties: login, keys made on
 * the token, AES and RSA encryption, a SHA-256 digest and an ECDSA signature.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (FileInputStream in = new FileInputStream("stubs/token.properties")) {
      settings.load(in);
    }
    Properties props = new Properties();
    props.setProperty("PKCS11_NATIVE_MODULE", "stubs/token.properties");
    IAIKPkcs11 provider = new IAIKPkcs11(props);
    TokenManager tm = provider.getTokenManager();
    System.out.println("Token: " + tm.getToken().getTokenInfo().getLabel().trim());

    // A read-write session is taken from the token manager's pool, or opened if the pool is empty;
    // key generation below runs in it.
    Session session = tm.getSession(true);
    // getProperty returns null when userPin is missing from the file, so toCharArray then throws a
    // NullPointerException.
    tm.getLoginManager().loginUser(tm, session, settings.getProperty("userPin").toCharArray());
    System.out.println("Logged in: " + session.getSessionInfo().getState());

    AESSecretKey aesTemplate = new AESSecretKey();
    // The value length is in bytes: 16 bytes give the AES-128 key named below.
    aesTemplate.getValueLen().setLongValue(16L);
    IAIKPKCS11SecretKey aesKey = new IAIKPKCS11SecretKey(tm,
        session.generateKey(Mechanism.get(PKCS11Constants.CKM_AES_KEY_GEN), aesTemplate));
    RSAPublicKey rsaTemplate = new RSAPublicKey();
    rsaTemplate.getModulusBits().setLongValue(2048L);
    KeyPair rsa = session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_RSA_PKCS_KEY_PAIR_GEN),
        rsaTemplate, new RSAPrivateKey());
    ECPublicKey ecTemplate = new ECPublicKey();
    ecTemplate.getEcdsaParams().setByteArrayValue(new byte[] { 0x06, 0x08, 0x2A, (byte) 0x86,
        0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07 }); // curve P-256
    KeyPair ec = session.generateKeyPair(Mechanism.get(PKCS11Constants.CKM_EC_KEY_PAIR_GEN),
        ecTemplate, new ECPrivateKey());
    // The session goes back to the pool and stays open, so the login lasts for the engine
    // operations that follow.
    tm.disposeSession(session);
    System.out.println("Keys made on the token: AES-128, RSA-2048, EC P-256");

    byte[] message = "Hello, token!".getBytes("UTF-8");

    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", provider);
    // No IV is passed, so the cipher generates one for encryption; getIV reads it back below.
    aes.init(Cipher.ENCRYPT_MODE, aesKey);
    // The 13-byte message is padded to one 16-byte block, so the ciphertext is 16 bytes.
    byte[] encrypted = aes.doFinal(message);
    // CBC decryption needs the same IV that encryption used; without it init would fail.
    aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(aes.getIV()));
    System.out.println("AES/CBC/PKCS5Padding: " + hex(encrypted) + " -> "
        + new String(aes.doFinal(encrypted), "UTF-8"));

    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    rsaCipher.init(Cipher.ENCRYPT_MODE, new IAIKPKCS11PublicKey(tm, rsa.getPublicKey()));
    encrypted = rsaCipher.doFinal(message);
    rsaCipher.init(Cipher.DECRYPT_MODE, new IAIKPKCS11PrivateKey(tm, rsa.getPrivateKey()));
    // The ciphertext length equals the modulus size: 2048 bits give 256 bytes.
    System.out.println("RSA/ECB/PKCS1Padding: " + encrypted.length + " bytes -> "
        + new String(rsaCipher.doFinal(encrypted), "UTF-8"));

    MessageDigest sha256 = MessageDigest.getInstance("SHA-256", provider);
    // The 32-byte digest prints as 64 hex characters.
    System.out.println("SHA-256: " + hex(sha256.digest(message)));

    Signature signature = Signature.getInstance("SHA256withECDSA", provider);
    signature.initSign(new IAIKPKCS11PrivateKey(tm, ec.getPrivateKey()));
    signature.update(message);
    byte[] sig = signature.sign();
    System.out.println("SHA256withECDSA signature: " + hex(sig));
    // initVerify starts a new operation, so the message must be fed again before verify.
    signature.initVerify(new IAIKPKCS11PublicKey(tm, ec.getPublicKey()));
    signature.update(message);
    System.out.println("Signature verifies: " + signature.verify(sig));
  }

  /**
   * Each byte becomes two lowercase hex digits, and a negative byte is printed unsigned, so (byte)
   * -1 gives "ff".
   */
  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
