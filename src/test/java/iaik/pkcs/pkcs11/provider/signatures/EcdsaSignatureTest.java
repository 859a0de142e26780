/*
 * Tests ECDSA signatures of the provider with token key pairs and with JDK software keys, plus the
 * conversion between DER and r||s in SignatureUtil. sign creates a fresh Signature each time,
 * while verify re-initializes a given verifier, so one verifier object serves several checks.
 * Signatures are checked on the token and by the JDK's SunEC provider, with a key rebuilt from the
 * token's point and curve. Malformed encodings are also checked; they must raise
 * SignatureException instead of returning false.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.provider.TokenTestSupport;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;

public class EcdsaSignatureTest {

  private static final byte[] MESSAGE = "message to sign".getBytes();

  private static Signature signature(String name) throws Exception {
    return Signature.getInstance(name, TokenTestSupport.provider());
  }

  private static byte[] sign(String name, KeyPair pair, byte[] data) throws Exception {
    Signature signer = signature(name);
    signer.initSign(pair.getPrivate());
    signer.update(data);
    return signer.sign();
  }

  private static boolean verify(Signature verifier, PublicKey key, byte[] sig) throws Exception {
    verifier.initVerify(key);
    verifier.update(MESSAGE);
    return verifier.verify(sig);
  }

  /** The token public key in software form, built from its EC point and curve. */
  private static PublicKey softwareKey(PublicKey tokenKey) throws Exception {
    ECPublicKey key = (ECPublicKey) ((IAIKPKCS11PublicKey) tokenKey).getKeyObject();
    // The token stores the EC point wrapped in a DER OCTET STRING; the raw point is that string's
    // content.
    byte[] point = ASN1OctetString.getInstance(key.getEcPoint().getByteArrayValue()).getOctets();
    // The curve parameters come DER-encoded from the token and go unchanged into the algorithm
    // identifier.
    AlgorithmIdentifier id = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
        ASN1Primitive.fromByteArray(key.getEcdsaParams().getByteArrayValue()));
    // The SubjectPublicKeyInfo encoding is the X.509 form that the SunEC KeyFactory parses.
    return KeyFactory.getInstance("EC", "SunEC").generatePublic(
        new X509EncodedKeySpec(new SubjectPublicKeyInfo(id, point).getEncoded()));
  }

  /**
   * Token EC key pair, all four hashes: the DER signature verifies on the token; a changed
   * message or signature does not; the JDK verifies it with the software form of the key.
   */
  @Test
  public void signAndVerifyOnToken() throws Exception {
    KeyPair pair = TokenTestSupport.ecKeyPair();
    for (String hash : new String[] { "SHA224", "SHA256", "SHA384", "SHA512" }) {
      String name = hash + "withECDSA";
      byte[] sig = sign(name, pair, MESSAGE);
      // 0x30 is the DER SEQUENCE tag, so signatures come out DER-encoded.
      assertEquals(name, 0x30, sig[0]);
      Signature verifier = signature(name);
      assertTrue(name, verify(verifier, pair.getPublic(), sig));
      assertTrue(name, verify(verifier, pair.getPublic(), sig)); // reused
      // A signature made over another message must not verify against MESSAGE.
      assertFalse(name, verify(verifier, pair.getPublic(), sign(name, pair, new byte[3])));
      // Flipping the lowest bit of the last byte changes s.
      sig[sig.length - 1] ^= 1;
      assertFalse(name, verify(verifier, pair.getPublic(), sig));
      assertFalse(name, verify(verifier, pair.getPublic(), // DER, but r and s too short
          new byte[] { 0x30, 6, 2, 1, 1, 2, 1, 1 }));
    }
    Signature jdk = Signature.getInstance("SHA256withECDSA", "SunEC");
    // Verification by the JDK shows that the token's DER signature has the standard form.
    assertTrue(verify(jdk, softwareKey(pair.getPublic()), sign("SHA256withECDSA", pair,
        MESSAGE)));
  }

  /** P-521: a token signature whose r and s are both shorter than the order verifies. */
  @Test
  public void shortRAndSVerifyOnToken() throws Exception {
    KeyPair pair = TokenTestSupport.ecKeyPair(TokenTestSupport.P521);
    byte[] sig = sign("SHA512withECDSA", pair, MESSAGE);
    // The P-521 order has 521 bits, so r and s take up to 66 bytes each; signing repeats, at most
    // 200 more times, until the r||s form is shorter, which needs both values under 66 bytes.
    for (int i = 0; i < 200 && SignatureUtil.ASN1toRS(sig, 0).length == 2 * 66; i++) {
      sig = sign("SHA512withECDSA", pair, MESSAGE);
    }
    assertTrue(SignatureUtil.ASN1toRS(sig, 0).length < 2 * 66);
    assertTrue(verify(signature("SHA512withECDSA"), pair.getPublic(), sig));
  }

  /** Software EC keys: signing and verifying go to the software delegate. */
  @Test
  public void softwareKeysGoToDelegate() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
    generator.initialize(256);
    KeyPair pair = generator.generateKeyPair();
    byte[] sig = sign("SHA384withECDSA", pair, MESSAGE);
    // The JDK and the provider must both accept the delegated signature.
    assertTrue(verify(Signature.getInstance("SHA384withECDSA", "SunEC"), pair.getPublic(), sig));
    assertTrue(verify(signature("SHA384withECDSA"), pair.getPublic(), sig));
  }

  /** r||s and DER convert both ways, a short r padded to the length of s. */
  @Test
  public void convertsRsAndDer() throws Exception {
    byte[] rs = { 0, 0x11, (byte) 0x80, 1 };
    byte[] der = SignatureUtil.RStoASN1(rs);
    // In DER, r = 0x11 takes one byte and s = 0x8001 takes three, a zero byte keeping s positive;
    // back in r||s the sign byte is dropped and r is padded to the 2 bytes of s.
    assertArrayEquals(new byte[] { 0x30, 8, 2, 1, 0x11, 2, 3, 0, (byte) 0x80, 1 }, der);
    assertArrayEquals(rs, SignatureUtil.ASN1toRS(der, 0));
    byte[] shifted = new byte[der.length + 2];
    System.arraycopy(der, 0, shifted, 2, der.length);
    // The second argument is the offset at which the DER starts.
    assertArrayEquals(rs, SignatureUtil.ASN1toRS(shifted, 2));
  }

  /** Malformed DER is refused with SignatureException by the token verification. */
  @Test
  public void malformedDerRefused() throws Exception {
    KeyPair pair = TokenTestSupport.ecKeyPair();
    // In order: empty, a SET tag instead of SEQUENCE, a length of 7 for 6 bytes, a trailing byte,
    // a negative s of 0x81, a zero-length s, only one integer, and an OCTET STRING in place of s.
    byte[][] bad = { {}, { 0x31, 6, 2, 1, 1, 2, 1, 1 }, { 0x30, 7, 2, 1, 1, 2, 1, 1 },
        { 0x30, 6, 2, 1, 1, 2, 1, 1, 0 }, { 0x30, 6, 2, 1, 1, 2, 1, (byte) 0x81 },
        { 0x30, 5, 2, 1, 1, 2, 0 }, { 0x30, 3, 2, 1, 1 }, { 0x30, 6, 2, 1, 1, 4, 1, 1 } };
    Signature verifier = signature("SHA256withECDSA");
    for (byte[] sig : bad) {
      try {
        // Unlike the well-formed r = s = 1 signature, which returns false, each of these must
        // throw; verify re-initializes the verifier, so it stays usable after each exception.
        verify(verifier, pair.getPublic(), sig);
        fail("accepted " + java.util.Arrays.toString(sig));
      } catch (SignatureException expected) {
        // refused
      }
    }
  }
}
