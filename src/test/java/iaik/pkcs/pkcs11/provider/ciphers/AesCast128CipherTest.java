/*
 * Tests the provider's AES and CAST-128 ciphers through the JCA Cipher API with keys from
 * TokenTestSupport, by encrypting, decrypting back and comparing with the plain text. The helpers
 * run and inPieces split input across update and doFinal, so the buffering of partial blocks is
 * exercised. roundTrip reuses one initialized cipher for two messages, which works only if doFinal
 * returns the cipher to its state right after init. Further cases cover ISO10126 padding, GCM and
 * CCM with given or generated IVs, random CBC IVs and key wrapping. The remaining cases check
 * which exceptions refused parameters, keys, transformations and paddings raise.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenTestSupport;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/** AES and CAST-128 on the stand-in token through the JCA. */
public class AesCast128CipherTest {

  /**
   * In ASCII these are 48 bytes, three AES blocks or six CAST-128 blocks, so the NoPadding modes
   * take the input as it is.
   */
  private static final byte[] DATA = "Forty-eight bytes of plain text, cut in pieces!!".getBytes();

  /**
   * Each test instance takes its provider from TokenTestSupport, and every Cipher here is created
   * from it.
   */
  private final IAIKPkcs11 provider = TokenTestSupport.provider();

  private Cipher cipher(String transformation) throws GeneralSecurityException {
    return Cipher.getInstance(transformation, provider);
  }

  /** Multi-part: update with the first 20 bytes, doFinal with the rest. */
  private static byte[] run(Cipher c, byte[] in) throws GeneralSecurityException {
    // 20 is 16 plus 4 and no multiple of either block size, so at least 4 bytes must stay buffered
    // in the cipher until doFinal.
    byte[] head = c.update(in, 0, 20);
    byte[] tail = c.doFinal(in, 20, in.length - 20);
    // update may return null when it produces no output; treating that as empty keeps the
    // concatenation below working.
    head = (head != null) ? head : new byte[0];
    // The copy is sized for both parts, and tail is then written directly after head.
    byte[] out = Arrays.copyOf(head, head.length + tail.length);
    System.arraycopy(tail, 0, out, head.length, tail.length);
    return out;
  }

  /** Feeds the input to update() in pieces of the given size, then calls doFinal(). */
  private static byte[] inPieces(Cipher c, byte[] in, int size) throws GeneralSecurityException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Math.min shortens the last piece: 51 bytes in pieces of 7 give seven full pieces and a final
    // piece of 2 bytes.
    for (int off = 0; off < in.length; off += size) {
      byte[] part = c.update(in, off, Math.min(size, in.length - off));
      if (part != null) {
        out.write(part, 0, part.length);
      }
    }
    // The no-argument doFinal flushes whatever is still buffered, plus the padding when
    // encrypting.
    byte[] last = c.doFinal();
    out.write(last, 0, last.length);
    return out.toByteArray();
  }

  /** Encrypts two messages with one init and decrypts them back with one init. */
  private void roundTrip(String transformation, Key key, AlgorithmParameterSpec spec)
      throws GeneralSecurityException {
    Cipher enc = cipher(transformation);
    enc.init(Cipher.ENCRYPT_MODE, key, spec);
    byte[] first = run(enc, DATA);
    // The second message goes through the same initialized cipher, so doFinal must have reset it
    // to the state after init.
    byte[] second = run(enc, DATA);
    Cipher dec = cipher(transformation);
    dec.init(Cipher.DECRYPT_MODE, key, spec);
    // Decryption also reuses one init for both ciphertexts, so with a CBC IV each message must
    // restart from that IV.
    assertArrayEquals(transformation, DATA, run(dec, first));
    assertArrayEquals(transformation, DATA, run(dec, second));
  }

  @Test
  public void blockModesEncryptAndDecryptBack() throws Exception {
    SecretKey aes = TokenTestSupport.aesKey(16);
    SecretKey cast = TokenTestSupport.cast128Key();
    // The IV lengths match the block sizes, 16 bytes for AES and 8 for CAST-128; ECB takes no
    // parameters, hence null.
    IvParameterSpec iv16 = new IvParameterSpec(new byte[16]);
    IvParameterSpec iv8 = new IvParameterSpec(new byte[8]);
    roundTrip("AES/ECB/NoPadding", aes, null);
    roundTrip("AES/CBC/NoPadding", aes, iv16);
    roundTrip("AES/CBC/PKCS5Padding", aes, iv16);
    roundTrip("CAST128/ECB/NoPadding", cast, null);
    roundTrip("CAST128/CBC/NoPadding", cast, iv8);
    roundTrip("CAST128/CBC/PKCS5Padding", cast, iv8);
  }

  @Test
  public void iso10126PaddingIsDoneInSoftware() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    Cipher enc = cipher("AES/CBC/ISO10126Padding");
    enc.init(Cipher.ENCRYPT_MODE, key, iv);
    // 40 bytes leave 8 bytes free in the third block, so ISO10126 adds 8 padding bytes and the
    // output is 48.
    byte[] encrypted = run(enc, Arrays.copyOf(DATA, 40));
    assertEquals(48, encrypted.length);
    // the token sees only whole blocks: its unpadded CBC gives the padding back
    Cipher raw = cipher("AES/CBC/NoPadding");
    raw.init(Cipher.DECRYPT_MODE, key, iv);
    // Decrypting without unpadding exposes the last plain byte, which carries the padding length
    // 8.
    assertEquals(8, raw.doFinal(encrypted)[47]);
    Cipher dec = cipher("AES/CBC/ISO10126Padding");
    dec.init(Cipher.DECRYPT_MODE, key, iv);
    assertArrayEquals(Arrays.copyOf(DATA, 40), run(dec, encrypted));
    // A second decryption with the same init checks that the padding state is reset after doFinal.
    assertArrayEquals(Arrays.copyOf(DATA, 40), run(dec, encrypted));
  }

  /** ECB and CBC with ISO10126 padding, fed in 7-byte pieces: the same as one-shot. */
  @Test
  public void iso10126PaddingInSmallPieces() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    // 51 bytes are three full blocks plus 3 bytes, so the padding fills the fourth block with 13
    // bytes and the output is 64.
    byte[] text = Arrays.copyOf(DATA, 51);
    for (String mode : new String[] { "ECB", "CBC" }) {
      String name = "AES/" + mode + "/ISO10126Padding";
      IvParameterSpec iv = mode.equals("CBC") ? new IvParameterSpec(new byte[16]) : null;
      Cipher enc = cipher(name);
      enc.init(Cipher.ENCRYPT_MODE, key, iv);
      // The one-shot and the piecewise output come from the same initialized cipher, so in CBC
      // both start from the same IV.
      byte[] oneShot = enc.doFinal(text);
      byte[] pieces = inPieces(enc, text, 7);
      assertEquals(name, oneShot.length, pieces.length);
      // only the random filler of the padding differs
      assertArrayEquals(name, Arrays.copyOf(oneShot, 48), Arrays.copyOf(pieces, 48));
      Cipher dec = cipher(name);
      dec.init(Cipher.DECRYPT_MODE, key, iv);
      // Decryption is crossed: the piecewise ciphertext in one shot, the one-shot ciphertext in
      // pieces.
      assertArrayEquals(name, text, dec.doFinal(pieces));
      assertArrayEquals(name, text, inPieces(dec, oneShot, 7));
    }
  }

  @Test
  public void gcmWithSpecAndWithGeneratedIv() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(32);
    // A 32-byte key, a 12-byte IV, the additional data header and a 128-bit tag, with the same
    // spec for encryption and decryption.
    roundTrip("AES/GCM/NoPadding", key,
        new PKCS11GCMParameterSpec(new byte[12], "header".getBytes(), 128));
    Cipher enc = cipher("AES/GCM/NoPadding");
    // Without parameters the cipher generates the IV itself, and, as the decryption below shows,
    // it uses a 96-bit tag and no additional data.
    enc.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = enc.doFinal(DATA);
    assertEquals(DATA.length + 12, encrypted.length); // 96-bit tag
    Cipher dec = cipher("AES/GCM/NoPadding");
    // Decryption needs the generated IV from getIV, with no additional data and the same 96-bit
    // tag length.
    dec.init(Cipher.DECRYPT_MODE, key, new PKCS11GCMParameterSpec(enc.getIV(), null, 96));
    assertArrayEquals(DATA, dec.doFinal(encrypted));
  }

  @Test
  public void ccmWithNonceAndWithGeneratedNonce() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    byte[] aad = "header".getBytes();
    // A 13-byte nonce; the plain text length is given up front because CCM needs it before it
    // processes any data.
    PKCS11CCMParameterSpec spec = new PKCS11CCMParameterSpec(new byte[13], aad, DATA.length, 16);
    Cipher enc = cipher("AES/CCM/NoPadding");
    enc.init(Cipher.ENCRYPT_MODE, key, spec);
    byte[] encrypted = enc.doFinal(DATA);
    Cipher dec = cipher("AES/CCM/NoPadding");
    dec.init(Cipher.DECRYPT_MODE, key, spec);
    assertArrayEquals(DATA, dec.doFinal(encrypted));

    // A null nonce makes the cipher generate one, checked below to be 12 bytes.
    enc.init(Cipher.ENCRYPT_MODE, key, new PKCS11CCMParameterSpec(null, aad, DATA.length, 8));
    encrypted = enc.doFinal(DATA);
    // nonce holds the array from this call; if getIV exposed the cipher's own array, the fill
    // below would zero nonce too and the decryption would fail.
    byte[] nonce = enc.getIV();
    assertEquals(12, nonce.length);
    Arrays.fill(enc.getIV(), (byte) 0); // a copy: the cipher's nonce stays
    dec.init(Cipher.DECRYPT_MODE, key, new PKCS11CCMParameterSpec(nonce, aad, DATA.length, 8));
    assertArrayEquals(DATA, dec.doFinal(encrypted));
  }

  @Test
  public void cbcEncryptionWithoutIvGetsRandomOne() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    Cipher enc = cipher("AES/CBC/PKCS5Padding");
    // No IV is given for encryption, so the cipher generates a random one.
    enc.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = enc.doFinal(DATA);
    // The parameters are read after doFinal and carry the generated IV to the decrypting cipher.
    AlgorithmParameters params = enc.getParameters();
    assertArrayEquals(enc.getIV(),
        enc.getParameters().getParameterSpec(IvParameterSpec.class).getIV());
    assertEquals(16, enc.getIV().length);
    Cipher dec = cipher("AES/CBC/PKCS5Padding");
    dec.init(Cipher.DECRYPT_MODE, key, params);
    assertSame(params, dec.getParameters()); // the caller's parameters, already initialized
    assertArrayEquals(DATA, dec.doFinal(encrypted));
  }

  /** The key check of the base class takes any secret key object of the token. */
  @Test
  public void baseKeyCheckTakesTokenSecretKeys() throws Exception {
    // A minimal subclass whose abstract methods return fixed values, so that checkKey can be
    // called directly.
    BlockCipher base = new BlockCipher() {
      protected int getKeySize(Key key) { return 128; }
      protected int getBlockSize() { return 16; }
      protected Hashtable getMechanismTable() { return new Hashtable(); }
      protected Mechanism getMechanism() { return null; }
      protected String getAlgorithmName() { return "AES"; }
      protected Mechanism[] getMechanisms() { return new Mechanism[0]; }
    };
    // The test passes if this throws nothing, although the key object is CAST-128 and
    // getAlgorithmName says AES.
    base.checkKey(((IAIKPKCS11SecretKey) TokenTestSupport.cast128Key()).getKeyObject());
  }

  @Test
  public void wrapAndUnwrapAesKey() throws Exception {
    SecretKey kek = TokenTestSupport.aesKey(32);
    SecretKey key = TokenTestSupport.aesKey(16);
    Cipher wrapper = cipher("AES/ECB/NoPadding");
    // A 32-byte key-encrypting key wraps a 16-byte key, exactly one AES block, so ECB without
    // padding suffices.
    wrapper.init(Cipher.WRAP_MODE, kek);
    byte[] wrapped = wrapper.wrap(key);
    Cipher unwrapper = cipher("AES/ECB/NoPadding");
    // The unwrap spec carries an AESSecretKey template for the key being created; its second
    // argument is null here.
    unwrapper.init(Cipher.UNWRAP_MODE, kek, new PKCS11UnwrapKeySpec(new AESSecretKey(), null));
    Key unwrapped = unwrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
    assertNotNull(unwrapped);

    // The unwrapped key is checked by its value: it must decrypt what the original key encrypts.
    Cipher enc = cipher("AES/ECB/NoPadding");
    enc.init(Cipher.ENCRYPT_MODE, key);
    Cipher dec = cipher("AES/ECB/NoPadding");
    dec.init(Cipher.DECRYPT_MODE, unwrapped);
    assertArrayEquals(DATA, dec.doFinal(enc.doFinal(DATA)));
  }

  @Test
  public void refusedParametersKeysAndTransformations() throws Exception {
    SecretKey aes = TokenTestSupport.aesKey(16);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    try {
      // ECB takes no IV, so passing one is refused at init.
      cipher("AES/ECB/NoPadding").init(Cipher.ENCRYPT_MODE, aes, iv);
      fail("IV in ECB mode");
    } catch (InvalidAlgorithmParameterException expected) {
    }
    try {
      // CBC decryption cannot generate its IV, and the JCA reports a missing required parameter in
      // init(mode, key) as InvalidKeyException.
      cipher("AES/CBC/NoPadding").init(Cipher.DECRYPT_MODE, aes);
      fail("CBC decryption without IV");
    } catch (InvalidKeyException expected) {
    }
    // A CAST-128 secret key and an RSA private key, each of which the AES cipher must refuse.
    Key[] wrongKeys = { TokenTestSupport.cast128Key(),
        TokenTestSupport.rsaKeyPair(1024).getPrivate() };
    for (Key key : wrongKeys) {
      try {
        cipher("AES/ECB/NoPadding").init(Cipher.ENCRYPT_MODE, key);
        fail("key of the wrong type: " + key);
      } catch (InvalidKeyException expected) {
      }
    }
    try {
      // getInstance accepts this transformation; the combination fails only at init, with the
      // provider's own exception.
      cipher("AES/ECB/PKCS5Padding").init(Cipher.ENCRYPT_MODE, aes);
      fail("mode and padding combination");
    } catch (IAIKPkcs11Exception expected) {
    }
    try {
      // An unknown mode fails already at getInstance.
      cipher("AES/CTR/NoPadding");
      fail("unknown mode");
    } catch (NoSuchAlgorithmException expected) {
    }
  }

  @Test
  public void wrongIso10126PaddingIsRefused() throws Exception {
    SecretKey key = TokenTestSupport.aesKey(16);
    IvParameterSpec iv = new IvParameterSpec(new byte[16]);
    byte[] block = new byte[16];
    block[15] = 17; // more than a block of padding
    // The block is encrypted without padding, so the decrypting cipher meets the bad length byte
    // in its last block.
    Cipher enc = cipher("AES/CBC/NoPadding");
    enc.init(Cipher.ENCRYPT_MODE, key, iv);
    Cipher dec = cipher("AES/CBC/ISO10126Padding");
    dec.init(Cipher.DECRYPT_MODE, key, iv);
    try {
      // An ISO10126 padding length may not exceed the 16-byte block, so 17 must raise
      // BadPaddingException.
      dec.doFinal(enc.doFinal(block));
      fail("padding length 17");
    } catch (BadPaddingException expected) {
    }
  }
}
