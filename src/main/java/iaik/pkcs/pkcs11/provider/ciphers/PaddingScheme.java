package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.security.random.SecRandom;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The abstract class for all padding schemes used in the cipher engine classes.
 */
abstract class PaddingScheme {

  /**
   * The default block size used during initialization.
   */
  protected static int defaultBlockSize = 16;

  /** The internal block size. */
  protected int blockSize = defaultBlockSize;

  /** A cryptographically strong random generator. Default: SecRandom. */
  protected SecureRandom random = SecRandom.getDefault();

  /** A buffer to hold unpadded plain data. */
  byte[] buffer = new byte[blockSize];

  /** The length of the data in the buffer. */
  int bufferLength = 0;

  /**
   * Protected constructor for subclasses.
   */
  protected PaddingScheme() {
  }

  /**
   * Set the block size and reset the buffer.
   * 
   * @param blockSize
   *          size of a block.
   */
  protected void setBlockSize(int blockSize) {
    // Any buffered bytes are dropped, so this belongs before data is processed. The buffer is
    // always blockSize bytes long.
    this.blockSize = blockSize;
    buffer = new byte[blockSize];
    bufferLength = 0;
  }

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
  protected abstract byte[] update(byte[] in, int off, int len);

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
  protected abstract byte[] updateDecrypt(byte[] in, int off, int len);

  /**
   * Do final method with padding.
   * 
   * @param in
   *          the data to padd.
   * @param off
   *          the data offset.
   * @param len
   *          the remaining data.
   * @return the padded data.
   */
  protected abstract byte[] doFinal(byte[] in, int off, int len);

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
  protected abstract byte[] doFinalDecrypt(byte[] in, int off, int len)
    throws IllegalBlockSizeException, BadPaddingException;

  /**
   * Helper method computing the padding length.
   * 
   * @param length
   *          the total length.
   * @return the needed paddings length.
   */
  int getPadLength(int length) {
    // The result always lies between 1 and blockSize, so some padding is always added. With
    // blockSize 16, length 11 gives 5 and length 32 gives 16.
    int ret = blockSize - (length % blockSize);
    if (ret == 0) {
      ret = blockSize;
    }
    return ret;
  }

}
