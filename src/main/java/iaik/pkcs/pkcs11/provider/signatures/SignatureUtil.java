package iaik.pkcs.pkcs11.provider.signatures;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Converts (EC)DSA signature values between the PKCS#11 form r||s and the DER form
 * SEQUENCE { INTEGER r, INTEGER s }.
 */
public final class SignatureUtil {

  private SignatureUtil() {
  }

  /**
   * Encodes r||s (two halves of one length) as a DER SEQUENCE of two INTEGERs.
   * 
   * @param rs
   *          r and s concatenated.
   * @return the DER encoding.
   */
  public static byte[] RStoASN1(byte[] rs) {
    int half = rs.length / 2;
    byte[] r = integer(Arrays.copyOfRange(rs, 0, half));
    byte[] s = integer(Arrays.copyOfRange(rs, half, rs.length));
    byte[] both = Arrays.copyOf(r, r.length + s.length);
    System.arraycopy(s, 0, both, r.length, s.length);
    return tlv(0x30, both);
  }

  /**
   * Decodes a DER SEQUENCE of two INTEGERs, running from offset to the end of der, into r||s,
   * both halves padded with leading zeros to one length.
   * 
   * @param der
   *          the array holding the encoding.
   * @param offset
   *          the offset of the encoding in der.
   * @return r and s concatenated.
   * @throws SignatureException
   *           if the encoding is malformed.
   */
  public static byte[] ASN1toRS(byte[] der, int offset) throws SignatureException {
    int[] pos = { offset };
    if (readLength(der, pos, 0x30) != der.length - pos[0]) {
      throw new SignatureException("Malformed DER signature: wrong length.");
    }
    byte[] r = readInteger(der, pos);
    byte[] s = readInteger(der, pos);
    if (pos[0] != der.length) {
      throw new SignatureException("Malformed DER signature: trailing data.");
    }
    int n = Math.max(r.length, s.length);
    byte[] rs = new byte[2 * n];
    System.arraycopy(r, 0, rs, n - r.length, r.length);
    System.arraycopy(s, 0, rs, 2 * n - s.length, s.length);
    return rs;
  }

  /** The DER INTEGER of the unsigned number held by magnitude. */
  private static byte[] integer(byte[] magnitude) {
    return tlv(0x02, new BigInteger(1, magnitude).toByteArray());
  }

  private static byte[] tlv(int tag, byte[] content) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int len = content.length;
    out.write(tag);
    if (len > 0xFF) {
      out.write(0x82);
      out.write(len >> 8);
    } else if (len > 0x7F) {
      out.write(0x81);
    }
    out.write(len);
    out.write(content, 0, len);
    return out.toByteArray();
  }

  /**
   * Reads the tag and length at pos[0], leaving pos[0] at the content.
   * 
   * @return the content length.
   */
  private static int readLength(byte[] der, int[] pos, int tag) throws SignatureException {
    if (pos[0] + 2 > der.length || der[pos[0]++] != tag) {
      throw new SignatureException("Malformed DER signature: tag expected: " + tag);
    }
    int len = der[pos[0]++] & 0xFF;
    if (len > 0x7F) {
      int n = len - 0x80;
      if (n == 0 || n > 2 || pos[0] + n > der.length) {
        throw new SignatureException("Malformed DER signature: bad length.");
      }
      for (len = 0; n > 0; n--) {
        len = (len << 8) | (der[pos[0]++] & 0xFF);
      }
    }
    if (len > der.length - pos[0]) {
      throw new SignatureException("Malformed DER signature: truncated.");
    }
    return len;
  }

  /** Reads a non-negative INTEGER at pos[0]; returns its value without leading zeros. */
  private static byte[] readInteger(byte[] der, int[] pos) throws SignatureException {
    int len = readLength(der, pos, 0x02);
    int start = pos[0], end = start + len;
    if (len == 0 || der[start] < 0) {
      throw new SignatureException("Malformed DER signature: empty or negative INTEGER.");
    }
    pos[0] = end;
    while (start < end - 1 && der[start] == 0) {
      start++;
    }
    return Arrays.copyOfRange(der, start, end);
  }

}
