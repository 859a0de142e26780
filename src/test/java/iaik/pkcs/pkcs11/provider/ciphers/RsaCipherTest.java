/*
 * Tests the provider's RSA cipher through the JCA with one 1024-bit key pair shared by all tests.
 * The cases cover public-key encryption with private-key decryption for PKCS#1, OAEP and raw RSA,
 * the reverse direction, key wrapping, refused inputs and size reporting. The run helper splits
 * input across update and doFinal, so every operation also checks that input is buffered until
 * doFinal.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TokenTestSupport;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.BeforeClass;
import org.junit.Test;

/** RSA on the stand-in token through the JCA. */
public class RsaCipherTest {

  private static final byte[] DATA = "twenty bytes of data".getBytes();

  /**
   * Created once in makeKeys and only read afterwards; a 1024-bit modulus is 128 bytes, the size
   * every length check here expects.
   */
  private static KeyPair pair;

  private final IAIKPkcs11 provider = TokenTestSupport.provider();

  @BeforeClass
  public static void makeKeys() {
    pair = TokenTestSupport.rsaKeyPair(1024);
  }

  private static PKCS11OAEPParameterSpec oaep(long hash, long mgf) {
    // The label source is CKZ_DATA_SPECIFIED with null source data; only the hash mechanism and
    // the MGF vary per case.
    return new PKCS11OAEPParameterSpec(Mechanism.get(hash), mgf,
        PKCS11Constants.CKZ_DATA_SPECIFIED, null);
  }

  /** Runs one operation with one init, input in two parts. */
  private byte[] run(String transformation, int mode, Key key, AlgorithmParameterSpec spec,
      byte[] in) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance(transformation, provider);
    c.init(mode, key, spec);
    // The return value is ignored because output is expected only from doFinal; the input must be
    // at least 4 bytes long.
    c.update(in, 0, 4);
    return c.doFinal(in, 4, in.length - 4);
  }

  @Test
  public void encryptWithPublicAndDecryptWithPrivateKey() throws Exception {
    // A null spec lets the cipher use its defaults; one OAEP case states SHA-256 with MGF1-SHA-256
    // explicitly.
    Object[][] cases = { { "RSA", null }, { "RSA/ECB/PKCS1Padding", null },
        { "RSA/ECB/OAEPPadding", null },
        { "RSA/ECB/OAEPPadding", oaep(PKCS11Constants.CKM_SHA256, PKCS11Constants.CKG_MGF1_SHA256) },
        { "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", null } };
    for (Object[] c : cases) {
      String transformation = (String) c[0];
      AlgorithmParameterSpec spec = (AlgorithmParameterSpec) c[1];
      byte[] encrypted = run(transformation, Cipher.ENCRYPT_MODE, pair.getPublic(), spec, DATA);
      // Padded RSA output is one modulus length, 128 bytes, even for 20 bytes of input.
      assertEquals(transformation, 128, encrypted.length);
      assertArrayEquals(transformation, DATA,
          run(transformation, Cipher.DECRYPT_MODE, pair.getPrivate(), spec, encrypted));
    }
    // raw RSA: a whole block in, the same block out
    byte[] block = new byte[128];
    // Leading zero bytes keep the value below the modulus, and raw decryption returns all 128
    // bytes, zeros included.
    System.arraycopy(DATA, 0, block, 100, DATA.length);
    byte[] encrypted = run("RSA/NONE/NoPadding", Cipher.ENCRYPT_MODE, pair.getPublic(), null,
        block);
    assertArrayEquals(block,
        run("RSA/NONE/NoPadding", Cipher.DECRYPT_MODE, pair.getPrivate(), null, encrypted));
  }

  @Test
  public void encryptWithPrivateKeySignsAndDecryptWithPublicKeyRecovers() throws Exception {
    for (String transformation : new String[] { "RSA/ECB/PKCS1Padding",
        "RSA/ECB/ISO9796Padding" }) {
      // Encrypting with the private key under PKCS#1 or ISO 9796 padding works like signing, and
      // public-key decryption recovers the data.
      byte[] signature = run(transformation, Cipher.ENCRYPT_MODE, pair.getPrivate(), null, DATA);
      assertArrayEquals(transformation, DATA,
          run(transformation, Cipher.DECRYPT_MODE, pair.getPublic(), null, signature));
    }
  }

  @Test
  public void wrapAndUnwrapAesKey() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    Cipher wrapper = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    wrapper.init(Cipher.WRAP_MODE, pair.getPublic());
    byte[] wrapped = wrapper.wrap(key);
    Cipher unwrapper = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
    unwrapper.init(Cipher.UNWRAP_MODE, pair.getPrivate(),
        new PKCS11UnwrapKeySpec(new AESSecretKey(), null));
    // The unwrapped key is checked by its value: it must decrypt a block that the original key
    // encrypted.
    Key unwrapped = unwrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);

    Cipher enc = Cipher.getInstance("AES/ECB/NoPadding", provider);
    enc.init(Cipher.ENCRYPT_MODE, key);
    Cipher dec = Cipher.getInstance("AES/ECB/NoPadding", provider);
    dec.init(Cipher.DECRYPT_MODE, unwrapped);
    byte[] block = new byte[16];
    assertArrayEquals(block, dec.doFinal(enc.doFinal(block)));
  }

  @Test
  public void refusedTransformationsParametersAndKeys() throws Exception {
    // RSA takes no CBC mode and FooPadding is unknown, so both fail already at getInstance.
    for (String transformation : new String[] { "RSA/CBC/PKCS1Padding", "RSA/ECB/FooPadding" }) {
      try {
        Cipher.getInstance(transformation, provider);
        fail(transformation);
      } catch (GeneralSecurityException expected) {
      }
    }
    // Both transformations pass getInstance but refuse the spec at init: PKCS#1 padding takes no
    // OAEP spec, and a SHA-1 spec contradicts the SHA-256 named in the transformation.
    Object[][] cases = {
        { "RSA/ECB/PKCS1Padding", oaep(PKCS11Constants.CKM_SHA_1, PKCS11Constants.CKG_MGF1_SHA1) },
        { "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
            oaep(PKCS11Constants.CKM_SHA_1, PKCS11Constants.CKG_MGF1_SHA1) } };
    for (Object[] c : cases) {
      try {
        Cipher.getInstance((String) c[0], provider).init(Cipher.ENCRYPT_MODE, pair.getPublic(),
            (AlgorithmParameterSpec) c[1]);
        fail((String) c[0]);
      } catch (InvalidAlgorithmParameterException expected) {
      }
    }
    try {
      // An AES key cannot initialize an RSA cipher.
      Cipher.getInstance("RSA", provider).init(Cipher.ENCRYPT_MODE, TokenTestSupport.aesKey(16));
      fail("non-RSA key");
    } catch (InvalidKeyException expected) {
    }
  }

  @Test
  public void outputAndBlockSizeAreTheModulusLength() throws Exception {
    Cipher c = Cipher.getInstance("RSA", provider);
    c.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    // The output size is the modulus length whatever the input length: 128 for 1 byte when
    // encrypting, and also for 1000 bytes when decrypting below.
    assertEquals(128, c.getOutputSize(1));
    assertEquals(128, c.getBlockSize());
    c.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertEquals(128, c.getOutputSize(1000));
  }
}
