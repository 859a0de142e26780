package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * PKCS#11 ISO10126 padding scheme class.
 */
class ISO10126Padding extends PaddingScheme {
  /** The alias names for this padding scheme. */
  protected static String[] aliases = {
    "iso10126-2padding", "iso10126-2", "iso10126padding", "iso10126", };

  /**
   * Update with padding method.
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
    // Whole blocks are passed on and the trailing partial block stays in buffer; padding is only
    // added in doFinal. With blockSize 16, 5 buffered bytes and len 30, remaining is 3, so 32
    // bytes are returned and 3 are kept.
    byte[] outBuffer;
    if (len + bufferLength < blockSize) { // no whole block yet: all stays in buffer
      System.arraycopy(in, off, buffer, bufferLength, len);
      bufferLength += len;
      return new byte[0];
    }
    int remaining = (len + bufferLength) % blockSize;

    // With nothing buffered and whole blocks making up the full array, the input array itself is
    // returned, so the caller shares it.
    if (bufferLength == 0 && remaining == 0 && off == 0 && len == in.length) {
      outBuffer = in;
    } else {
      outBuffer = new byte[len + bufferLength - remaining];
      System.arraycopy(buffer, 0, outBuffer, 0, bufferLength);
      System.arraycopy(in, off, outBuffer, bufferLength, len - remaining);
      if (bufferLength > 0) { // no block available anymore...
        buffer = new byte[blockSize];
        bufferLength = 0;
      }
      // This must follow the reset above, since the copy writes at bufferLength, which is now 0.
      if (remaining > 0) {
        System.arraycopy(in, off + len - remaining, buffer, bufferLength, remaining);
        bufferLength = remaining;
      }
    }
    return outBuffer;
  }

  /**
   * Do final method.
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
    // Padding is always added, from 1 to blockSize bytes. With blockSize 16, 11 bytes gain 4
    // random bytes plus the byte 5; exactly 16 bytes gain a whole extra block ending in 16.
    int lastBlockLength = len + bufferLength;
    int padLength = getPadLength(lastBlockLength);
    byte[] ret = new byte[lastBlockLength + padLength];
    System.arraycopy(buffer, 0, ret, 0, bufferLength);
    if (in != null) {
      System.arraycopy(in, off, ret, bufferLength, len);
    }
    if (padLength > 0) {
      // filling with random data
      int dst = bufferLength + len;
      byte[] randomBytes = new byte[padLength - 1];
      random.nextBytes(randomBytes);
      System.arraycopy(randomBytes, 0, ret, dst, randomBytes.length);
      ret[dst + randomBytes.length] = (byte) padLength;
    }
    if (bufferLength > 0) { // no block available anymore...
      buffer = new byte[blockSize];
      bufferLength = 0;
    }
    return ret;
  }

  /**
   * Update for decrypting.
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
    // A full block is always held back, even for block-aligned input, so doFinalDecrypt still sees
    // the last block and its length byte. For len 32 with nothing buffered, 16 bytes are returned
    // and 16 are kept.
    if (len + bufferLength <= blockSize) { // no more than the held-back block: all stays in buffer
      System.arraycopy(in, off, buffer, bufferLength, len);
      bufferLength += len;
      return new byte[0];
    }
    int remaining = (len + bufferLength) % blockSize;
    // we always need one block extra
    if (remaining == 0) {
      remaining = blockSize; // from input
    }
    byte[] outBuffer = new byte[len + bufferLength - remaining];

    System.arraycopy(buffer, 0, outBuffer, 0, bufferLength);
    System.arraycopy(in, off, outBuffer, bufferLength, len - remaining);
    if (bufferLength > 0) { // no block available anymore...
      buffer = new byte[blockSize];
      bufferLength = 0;
    }
    if (remaining > 0) {
      System.arraycopy(in, off + len - remaining, buffer, bufferLength, remaining);
      bufferLength = remaining;
    }
    return outBuffer;
  }

  /**
   * Do final for decrypting.
   * 
   * @param in
   *          the data to remove padding.
   * @param off
   *          the data offset.
   * @param len
   *          the remaining data.
   * @return unpadded data.
   * @throws IllegalBlockSizeException
   *           if the total input length is not a multiple of the block size.
   * @throws BadPaddingException
   *           if the padding is illegal.
   */
  protected byte[] doFinalDecrypt(byte[] in, int off, int len)
    throws IllegalBlockSizeException, BadPaddingException {
    if (((bufferLength + len) % blockSize) > 0) {
      throw new IllegalBlockSizeException("Input length must be multiple of "
          + blockSize + " when decrypting with padded cipher.");
    }
    // check padding
    int padLength;
    // The length byte is the last byte of the input, or of the buffer when no input is given. Only
    // this byte is checked; the random filler is not.
    if ((in == null) || (len <= 0)) {
      if (bufferLength <= 0) {
        throw new IllegalBlockSizeException("Input length must be multiple of "
            + blockSize + " when decrypting with padded cipher.");
      }
      padLength = buffer[bufferLength - 1] & 0xFF;
    } else {
      padLength = in[off + len - 1] & 0xFF;
    }
    if ((padLength < 1) || (padLength > blockSize)) {
      throw new BadPaddingException("Invalid ISO10126-2 padding length: "
          + padLength);
    }
    int resultLength = bufferLength + len - padLength;
    byte[] ret = new byte[resultLength];
    // This is true when the padding covers all of the new input, so the result comes from the
    // buffer alone.
    if (resultLength <= bufferLength) {
      System.arraycopy(buffer, 0, ret, 0, resultLength);
    } else {
      System.arraycopy(buffer, 0, ret, 0, bufferLength);
      if (in != null) {
        System.arraycopy(in, off, ret, bufferLength, resultLength - bufferLength);
      }
    }
    bufferLength = 0;
    return ret;
  }

}
