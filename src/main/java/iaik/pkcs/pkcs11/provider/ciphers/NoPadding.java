package iaik.pkcs.pkcs11.provider.ciphers;

/**
 * PKCS#11 no padding scheme.
 */
class NoPadding extends PaddingScheme {
  /** The alias name for this padding scheme. */
  protected static String NOPADDING_NAME = "nopadding";

  /**
   * Update without padding.
   * 
   * @param in
   *          the data to padd.
   * @param off
   *          the offset to start.
   * @param len
   *          the remaining data.
   * @return the padded data.
   */
  protected byte[] update(byte[] in, int off, int len) {
    // Data passes through unchanged and nothing is buffered. When the whole array is given, it is
    // returned itself rather than copied, so the caller shares it.
    byte[] outBuffer;
    if (off == 0 && len == in.length) {
      outBuffer = in;
    } else {
      outBuffer = new byte[len];
      System.arraycopy(in, off, outBuffer, 0, len);
    }
    return outBuffer;
  }

  /**
   * Update for decrypting without padding.
   * 
   * @param in
   *          the data to remove padding.
   * @param off
   *          the data offset.
   * @param len
   *          the remaining data.
   * @return unpadded data.
   */
  protected byte[] updateDecrypt(byte[] in, int off, int len) {
    // The same sharing rule as in update applies, and no bytes are held back for the final call.
    byte[] outBuffer;
    if (off == 0 && len == in.length) {
      outBuffer = in;
    } else {
      outBuffer = new byte[len];
      System.arraycopy(in, off, outBuffer, 0, len);
    }
    return outBuffer;
  }

  /**
   * Do final method without padding.
   * 
   * @param in
   *          the data to padd.
   * @param off
   *          the data offset.
   * @param len
   *          the remaining data.
   * @return the padded data.
   */
  protected byte[] doFinal(byte[] in, int off, int len) {
    // A null input gives a null result, so callers must accept null here.
    byte[] ret = null;
    if (in != null) {
      if (off == 0 && len == in.length) {
        ret = in;
      } else {
        ret = new byte[len];
        System.arraycopy(in, off, ret, 0, len);
      }
    }
    return ret;
  }

  /**
   * Do final for decrypting without padding.
   * 
   * @param in
   *          the data to remove padding.
   * @param off
   *          the data offset.
   * @param len
   *          the remaining data.
   * @return unpadded data.
   */
  protected byte[] doFinalDecrypt(byte[] in, int off, int len) {
    // As in doFinal, there is no length check, and a null input gives a null result.
    byte[] ret = null;
    if (in != null) {
      if (off == 0 && len == in.length) {
        ret = in;
      } else {
        ret = new byte[len];
        System.arraycopy(in, off, ret, 0, len);
      }
    }
    return ret;
  }

}
