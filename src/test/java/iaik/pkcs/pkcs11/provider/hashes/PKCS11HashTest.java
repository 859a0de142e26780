/*
 * Checks the provider's message digests against Bouncy Castle results for the same input. Software
 * delegation is a static switch on IAIKPkcs11, so each test that turns it off restores it in a
 * finally block; without that, later tests would run with delegation off. A second provider, built
 * over a token that offers only SHA-1, shows what happens when the token lacks a digest: with and
 * without delegation, and when a digest is bound to that token through setTokenManager.
 */
package iaik.pkcs.pkcs11.provider.hashes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.TokenTestSupport;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class PKCS11HashTest {

  /**
   * Bouncy Castle computes the reference value of each digest.
   */
  private static final Provider BC = new BouncyCastleProvider();

  private static final byte[] DATA = new byte[300];
  static {
    for (int i = 0; i < DATA.length; i++) {
      // 300 bytes of i*7 cut to a byte, a fixed input that repeats on every run.
      DATA[i] = (byte) (i * 7);
    }
  }

  /** A token of its own offering SHA-1 only, needing no login. */
  private static final IAIKPkcs11 SHA1_ONLY = TokenTestSupport.newProvider(TokenTestSupport
      .tokenFile("mechanisms", "CKM_SHA_1", "loginRequired", "false"));

  private static byte[] expected(String name, byte[] data) throws Exception {
    return MessageDigest.getInstance(name, BC).digest(data);
  }

  /** Each digest and its aliases on the token: one-shot, byte-wise and multi-part input. */
  @Test
  public void digestsOnToken() throws Exception {
    String[][] names = { { "SHA-1", "SHA", "SHA1" }, { "SHA-256", "SHA256" },
        { "SHA-384", "SHA384" }, { "SHA-512", "SHA512" }, { "MD5" }, { "MD2" },
        { "RIPEMD128", "RipeMd-128" }, { "RIPEMD160", "RipeMd-160" } };
    IAIKPkcs11.setEnableSoftwareDelegation(false); // only the token may compute them
    try {
      for (String[] row : names) {
        byte[] want = expected(row[0], DATA);
        for (String name : row) {
          MessageDigest md = MessageDigest.getInstance(name, TokenTestSupport.provider());
          assertArrayEquals(name, want, md.digest(DATA));
          // Feeding bytes one at a time right after digest(DATA) relies on digest having reset the
          // state.
          for (byte b : DATA) {
            md.update(b);
          }
          assertArrayEquals(name, want, md.digest());
          // Three uneven parts of 1, 150 and 149 bytes.
          md.update(DATA, 0, 1);
          md.update(DATA, 1, 150);
          md.update(DATA, 151, DATA.length - 151);
          assertArrayEquals(name, want, md.digest());
        }
      }
    } finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }

  /** Reset drops the input so far; a digest is reused for two digests in a row. */
  @Test
  public void resetAndReuse() throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256", TokenTestSupport.provider());
    md.update(DATA);
    md.reset();
    md.update(DATA, 0, 10);
    assertArrayEquals(expected("SHA-256", Arrays.copyOf(DATA, 10)), md.digest());
    assertArrayEquals(expected("SHA-256", DATA), md.digest(DATA));
    md.update(DATA);
    assertArrayEquals(expected("SHA-256", DATA), md.digest());
    // digest() right after digest() has seen no input, so it must equal the digest of the empty
    // array, which shows that digest resets.
    assertArrayEquals(expected("SHA-256", new byte[0]), md.digest());
  }

  /** A digest the token lacks is computed by the delegate, or refused without delegation. */
  @Test
  public void digestTokenLacks() throws Exception {
    // With delegation on, the SHA-1-only provider still answers SHA-256 through the software
    // delegate.
    assertArrayEquals(expected("SHA-256", DATA),
        MessageDigest.getInstance("SHA-256", SHA1_ONLY).digest(DATA));
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      assertArrayEquals(expected("SHA-1", DATA),
          MessageDigest.getInstance("SHA-1", SHA1_ONLY).digest(DATA));
      // The exception may come from getInstance or from digest; the test accepts either.
      MessageDigest.getInstance("SHA-256", SHA1_ONLY).digest(DATA);
      fail("digest not on the token computed without delegation");
    } catch (IAIKPkcs11Exception expected) {
      // refused
    } finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }

  /** setTokenManager binds a digest of one provider to another token manager. */
  @Test
  public void setTokenManagerBinds() throws Exception {
    TokenManager other = SHA1_ONLY.getTokenManager();
    // The cast holds only because getInstance returns the provider's PKCS11Hash object itself.
    PKCS11Hash sha1 = (PKCS11Hash) MessageDigest.getInstance("SHA-1",
        TokenTestSupport.provider());
    sha1.setTokenManager(other);
    assertSame(other, sha1.getTokenManager());
    // The bound token offers SHA-1, so the digest still works after the rebinding.
    assertArrayEquals(expected("SHA-1", DATA), sha1.digest(DATA));
    IAIKPkcs11.setEnableSoftwareDelegation(false);
    try {
      PKCS11Hash sha256 = (PKCS11Hash) MessageDigest.getInstance("SHA-256",
          TokenTestSupport.provider());
      sha256.setTokenManager(other); // its token lacks SHA-256
      sha256.digest(DATA);
      fail("SHA-256 computed though the bound token lacks it");
    } catch (IAIKPkcs11Exception expected) {
      // refused
    } finally {
      IAIKPkcs11.setEnableSoftwareDelegation(true);
    }
  }
}
