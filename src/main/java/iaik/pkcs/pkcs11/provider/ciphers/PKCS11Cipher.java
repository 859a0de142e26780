package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Abstract base class of the ciphers that run on a PKCS#11 token. It maps the
 * JCA engine methods to the device steps: a token operation is started with
 * the key of the last init, fed by {@link #update} and finished by
 * {@link #doFinal}; after a finish the next call starts a new operation with the
 * same key and mechanism. Sessions come from the token manager of the key and
 * go back to it when an operation ends.
 */
public abstract class PKCS11Cipher extends CipherSpi implements PKCS11EngineClass {

  /** The selected mode, e.g. "CBC". */
  protected String cipherMode;

  /** The selected padding, e.g. "PKCS5Padding". */
  protected String padding;

  /** The operation mode of the last init, one of the <code>Cipher</code> modes. */
  protected int operationMode;

  /** The provider key of the last init. */
  protected IAIKPKCS11Key providerKey;

  /** The token key object inside {@link #providerKey}. */
  protected iaik.pkcs.pkcs11.objects.Key pkcs11Key;

  /** The mechanisms this cipher may use, built by {@link #getMechanisms()}. */
  protected Mechanism[] mechanismArray;

  /** The features each mechanism needs, one row per mechanism. */
  protected MechanismInfo[][] mechanismInfos;

  /** The mechanism with its parameters used by the current operation. */
  protected Mechanism activeMechanism;

  /** The parameters of the current operation, made on demand. */
  protected AlgorithmParameters algorithmParameters;

  /** The template of the key to make when unwrapping. */
  protected iaik.pkcs.pkcs11.objects.Key keyTemplate;

  /** The unwrap spec of the last init; it decides the session of an unwrap. */
  protected PKCS11Spec unwrapSpec;

  /** The OAEP spec of the last init. */
  protected PKCS11Spec oaepSpec;

  /** Whether the mode has changed since the mechanism was built; a new cipher has none built. */
  protected boolean modeChanged = true;

  /** Whether the padding has changed since the mechanism was built. */
  protected boolean paddingChanged;

  /** Whether new OAEP parameters wait to be put into the mechanism. */
  protected boolean oaepPending;

  /** Whether a parameter spec waits to be used. */
  protected boolean specPending;

  /** Whether the running token operation has been given data. */
  protected boolean dirty;

  /** Whether a token operation has been started and not yet finished. */
  protected boolean operationReady;

  /** Whether the cipher has been initialized. */
  protected boolean initialized;

  /** The session of the running operation, <code>null</code> when none. */
  protected Session session;

  /** The token manager of the key in use. */
  protected TokenManager tokenManager;

  /* =================== ENGINE METHODS =================== */

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    if (!isSupportedMode(mode)) {
      throw new NoSuchAlgorithmException("Mode not supported: " + mode);
    }
    cipherMode = mode;
    modeChanged = true;
  }

  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    if (!isSupportedPadding(padding)) {
      throw new NoSuchPaddingException("Padding not supported: " + padding);
    }
    this.padding = padding;
    paddingChanged = true;
  }

  protected int engineGetBlockSize() {
    return getBlockSize();
  }

  protected int engineGetOutputSize(int inputLen) {
    return getOutputSize(inputLen);
  }

  protected byte[] engineGetIV() {
    return getIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    return getAlgorithmParameters();
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    return getKeySize(key);
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
      throws InvalidKeyException {
    try {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    } catch (InvalidAlgorithmParameterException ex) {
      // parameters are needed but cannot be made from the key, e.g. the IV for CBC decryption
      throw new InvalidKeyException(ex.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    reset();
    initWithSpec(opmode, key, params, random);
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    reset();
    initWithParams(opmode, key, params, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
    return update(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException {
    return copy(update(input, inputOffset, inputLen), output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
      throws IllegalBlockSizeException, BadPaddingException {
    return doFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException,
      IllegalBlockSizeException, BadPaddingException {
    return copy(doFinal(input, inputOffset, inputLen), output, outputOffset);
  }

  /**
   * Wraps the given token key with the key of the last init, on the token.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
      InvalidKeyException {
    if (!(key instanceof IAIKPKCS11Key)) {
      throw new InvalidKeyException("Only keys of the token can be wrapped: " + key);
    }
    setActive();
    try {
      return session.wrapKey(activeMechanism, pkcs11Key, ((IAIKPKCS11Key) key).getKeyObject());
    } catch (TokenException ex) {
      throw new InvalidKeyException("Could not wrap key: " + ex);
    } finally {
      release();
    }
  }

  /**
   * Unwraps a key with the key of the last init, on the token. The key is made
   * from the template of the {@link PKCS11UnwrapKeySpec} given to init, in the
   * session that spec asks for.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
    if (keyTemplate == null) {
      throw new InvalidKeyException(
          "No key template: init the cipher with a PKCS11UnwrapKeySpec");
    }
    TokenManager manager = providerKey.getTokenManager();
    Session unwrapSession = (unwrapSpec != null)
        ? manager.makeAuthorizedSession(null, unwrapSpec)
        : manager.makeAuthorizedSession(manager.getSession(true), null);
    try {
      iaik.pkcs.pkcs11.objects.Key key = unwrapSession.unwrapKey(activeMechanism,
          pkcs11Key, wrappedKey, keyTemplate);
      if (key instanceof SecretKey) {
        return new IAIKPKCS11SecretKey(manager, key);
      }
      return (key instanceof PrivateKey) ? (Key) new IAIKPKCS11PrivateKey(manager, key)
          : new IAIKPKCS11PublicKey(manager, key);
    } catch (TokenException ex) {
      throw new InvalidKeyException("Could not unwrap key: " + ex);
    } finally {
      manager.disposeSession(unwrapSession);
    }
  }

  /* =================== DEVICE STEPS =================== */

  /**
   * Initializes the cipher with the given parameters. This default takes none.
   *
   * @throws InvalidAlgorithmParameterException if parameters are given.
   */
  protected void initWithParams(int opMode, Key key, AlgorithmParameters algorithmParams,
      SecureRandom random) throws InvalidAlgorithmParameterException, InvalidKeyException {
    if (algorithmParams != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported: "
          + algorithmParams);
    }
    initWithSpec(opMode, key, null, random);
  }

  /**
   * Initializes the cipher with the given key and parameter spec.
   */
  protected abstract void initWithSpec(int opMode, Key key,
      AlgorithmParameterSpec paramSpec, SecureRandom random)
      throws InvalidAlgorithmParameterException, InvalidKeyException;

  /**
   * Passes a part of the data through the running token operation, starting a
   * new one after a finish.
   *
   * @return the output of the token, never <code>null</code>.
   */
  protected byte[] update(byte[] in, int offset, int len) {
    if (len == 0) {
      return new byte[0];
    }
    if (!operationReady) {
      restartOperation();
    }
    try {
      byte[] data = Arrays.copyOfRange(in, offset, offset + len);
      byte[] out = (operationMode == Cipher.ENCRYPT_MODE) ? session.encryptUpdate(data)
          : session.decryptUpdate(data);
      dirty = true;
      return (out != null) ? out : new byte[0];
    } catch (TokenException ex) {
      release();
      throw new IAIKPkcs11Exception("Error updating cipher operation: " + ex);
    }
  }

  /**
   * Finishes the running token operation with the given data (may be
   * <code>null</code>) and gives the session back.
   *
   * @return the output of the token, never <code>null</code>.
   * @throws IllegalBlockSizeException if the token refuses the data length.
   * @throws BadPaddingException if the token finds the encrypted data invalid.
   */
  protected byte[] doFinal(byte[] in, int offset, int len)
      throws IllegalBlockSizeException, BadPaddingException {
    if (!operationReady) {
      restartOperation();
    }
    byte[] data = (in != null) ? Arrays.copyOfRange(in, offset, offset + len) : new byte[0];
    boolean encrypt = (operationMode == Cipher.ENCRYPT_MODE);
    try {
      byte[] out;
      if (!dirty) {
        // all data at once: a single-part operation
        out = encrypt ? session.encrypt(data) : session.decrypt(data);
      } else {
        byte[] head = (data.length == 0) ? null
            : encrypt ? session.encryptUpdate(data) : session.decryptUpdate(data);
        out = concat(head, encrypt ? session.encryptFinal() : session.decryptFinal());
      }
      operationReady = false;
      return (out != null) ? out : new byte[0];
    } catch (TokenException ex) {
      long code = (ex instanceof PKCS11Exception) ? ((PKCS11Exception) ex).getErrorCode() : -1;
      if (code == PKCS11Constants.CKR_ENCRYPTED_DATA_INVALID) {
        throw new BadPaddingException(ex.toString());
      }
      if ((code == PKCS11Constants.CKR_DATA_LEN_RANGE)
          || (code == PKCS11Constants.CKR_ENCRYPTED_DATA_LEN_RANGE)) {
        throw new IllegalBlockSizeException(ex.toString());
      }
      throw new IAIKPkcs11Exception("Error finishing cipher operation: " + ex);
    } finally {
      release();
    }
  }

  /**
   * Starts the token operation for the current operation mode, key and
   * mechanism. Wrapping and unwrapping start none; they take a session when
   * called.
   *
   * @throws InvalidKeyException if the token refuses the key or mechanism.
   */
  protected void startOperation() throws InvalidKeyException {
    if ((operationMode == Cipher.ENCRYPT_MODE) || (operationMode == Cipher.DECRYPT_MODE)) {
      setActive();
      try {
        if (operationMode == Cipher.ENCRYPT_MODE) {
          session.encryptInit(activeMechanism, pkcs11Key);
        } else {
          session.decryptInit(activeMechanism, pkcs11Key);
        }
      } catch (TokenException ex) {
        release();
        throw new InvalidKeyException("Error initializing the PKCS#11 cipher: " + ex);
      }
      dirty = false;
      operationReady = true;
    }
    markInitialized();
  }

  /**
   * Takes a session from the token manager of the key, if none is held, and
   * authorizes it.
   */
  protected void setActive() {
    tokenManager = providerKey.getTokenManager();
    session = tokenManager.makeAuthorizedSession(session, null);
  }

  /**
   * Ends a running token operation, if any, and gives the session back.
   */
  protected void release() {
    if (session != null) {
      if (operationReady) {
        try {
          // a finish ends the operation, and so does an error
          if (operationMode == Cipher.ENCRYPT_MODE) {
            if (pkcs11Key instanceof PrivateKey) {
              session.sign(new byte[0]);
            } else {
              session.encryptFinal();
            }
          } else if (operationMode == Cipher.DECRYPT_MODE) {
            if (pkcs11Key instanceof PublicKey) {
              session.verifyRecover(new byte[0]);
            } else {
              session.decryptFinal();
            }
          }
        } catch (TokenException ex) {
          // the operation is ended
        }
      }
      tokenManager.disposeSession(session);
      session = null;
    }
    operationReady = false;
    dirty = false;
  }

  /**
   * Marks the cipher as initialized.
   */
  protected void markInitialized() {
    initialized = true;
  }

  /**
   * Ends what the last init started and forgets its unwrap data, before a new
   * init.
   */
  private void reset() {
    release();
    initialized = false;
    unwrapSpec = null;
    keyTemplate = null;
    algorithmParameters = null;
  }

  /**
   * Starts a new token operation after the last one finished.
   */
  private void restartOperation() {
    try {
      startOperation();
    } catch (InvalidKeyException ex) {
      throw new IAIKPkcs11Exception(
          "Could not reinitialize PKCS#11 cipher for next cipher operation: " + ex);
    }
  }

  private static byte[] concat(byte[] head, byte[] tail) {
    head = (head != null) ? head : new byte[0];
    tail = (tail != null) ? tail : new byte[0];
    byte[] result = Arrays.copyOf(head, head.length + tail.length);
    System.arraycopy(tail, 0, result, head.length, tail.length);
    return result;
  }

  private static int copy(byte[] result, byte[] output, int outputOffset)
      throws ShortBufferException {
    if (result == null) {
      return 0;
    }
    if (output.length - outputOffset < result.length) {
      throw new ShortBufferException("Output buffer too short, " + result.length
          + " bytes needed");
    }
    System.arraycopy(result, 0, output, outputOffset, result.length);
    return result.length;
  }

  /* =================== ALGORITHM SPECIFICS =================== */

  /**
   * Returns the software delegate provider, for random numbers and algorithm
   * parameters.
   */
  protected DelegateProvider getDelegate() {
    return (tokenManager != null) ? tokenManager.getProvider().getDelegateProvider()
        : IAIKPkcs11.getGlobalDelegateProvider();
  }

  /**
   * Returns the IV of the current operation. This default has none.
   *
   * @return The IV. May be <code>null</code>.
   */
  protected byte[] getIV() {
    return null;
  }

  /**
   * Returns the parameters of the current operation.
   *
   * @return The parameters. May be <code>null</code>.
   */
  protected AlgorithmParameters getAlgorithmParameters() {
    return algorithmParameters;
  }

  /**
   * Returns the size of an output buffer for the next update or doFinal with
   * the given input length. This default allows for less than a block held
   * back plus a block of padding or tag.
   */
  protected int getOutputSize(int inputSize) {
    return (inputSize >= 0) ? (inputSize + 2 * getBlockSize() - 1) : -1;
  }

  /**
   * Returns the size of the given key in bits. This default knows none.
   */
  protected int getKeySize(Key key) {
    throw new UnsupportedOperationException("Key size not supported by "
        + getAlgorithmName() + " cipher");
  }

  /** Returns the block size in bytes. */
  protected abstract int getBlockSize();

  /** Returns the algorithm name, e.g. "AES". */
  protected abstract String getAlgorithmName();

  /** Returns the mechanism of the default mode and padding. */
  protected abstract Mechanism getMechanism();

  /** Returns the mechanisms this cipher may use, parallel to {@link #getMechanismInfos()}. */
  protected abstract Mechanism[] getMechanisms();

  /** Returns the features each mechanism of {@link #getMechanisms()} needs, one row each. */
  protected abstract MechanismInfo[][] getMechanismInfos();

  /** Returns whether the given mode is supported. */
  protected abstract boolean isSupportedMode(String mode);

  /** Returns whether the given padding is supported. */
  protected abstract boolean isSupportedPadding(String padding);

  /** Returns the name of the default mode. */
  protected abstract String getDefaultMode();

  /** Returns the name of the default padding. */
  protected abstract String getDefaultPadding();

  /* =================== PKCS11EngineClass =================== */

  public void setTokenManager(TokenManager tokenManager) {
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }
    this.tokenManager = tokenManager;
  }

  public TokenManager getTokenManager() {
    return tokenManager;
  }

  public boolean isSupportedBy(TokenManager tokenManager) {
    try {
      return tokenManager.isMechanismFeatureSupported(getMechanisms(), getMechanismInfos());
    } catch (TokenException ex) {
      return false;
    }
  }

  public Mechanism getUsedMechanism() {
    return (activeMechanism != null) ? activeMechanism : getMechanism();
  }
}
