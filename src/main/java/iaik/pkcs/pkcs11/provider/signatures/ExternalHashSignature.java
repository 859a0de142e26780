package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.ECPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECParameterSpec;

/**
 * Base class of signatures whose data is hashed in software and whose hash is signed or verified
 * on the token. With a software key the whole operation goes to a software delegate signature.
 */
public abstract class ExternalHashSignature extends java.security.SignatureSpi {

  /** Whether the current key is a software key, handled by the delegate signature. */
  protected boolean currentKeyIsSoftwareKey_;

  /** The current token key. */
  protected IAIKPKCS11Key key_;

  /** The software digest of the data, for a token key. */
  protected MessageDigest digest_;

  /** The software signature, for a software key. */
  protected Signature delegate_;

  /**
   * @return the signature algorithm name for the delegate, e.g. "SHA256withECDSA" for a software
   *         key.
   */
  protected abstract String getAlgorithmName();

  /**
   * @return the token mechanism that signs or verifies the hash.
   */
  protected abstract Mechanism getMechanism();

  /**
   * @return the name of the software digest of the data.
   */
  protected abstract String getMessageDigestName();

  protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
    init(privateKey, privateKey instanceof IAIKPKCS11PrivateKey);
    if (currentKeyIsSoftwareKey_) {
      delegate_.initSign(privateKey);
    }
  }

  protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
    init(publicKey, publicKey instanceof IAIKPKCS11PublicKey);
    if (currentKeyIsSoftwareKey_) {
      delegate_.initVerify(publicKey);
    }
  }

  /**
   * Sets up the software digest for a token key, or the delegate signature for a software key.
   */
  private void init(Key key, boolean tokenKey) throws InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException("Key must not be null.");
    }
    currentKeyIsSoftwareKey_ = !tokenKey;
    if (tokenKey) {
      key_ = (IAIKPKCS11Key) key;
      String name = getMessageDigestName();
      digest_ = key_.getTokenManager().getProvider().getDelegateProvider().getMessageDigest(name);
      if (digest_ == null) {
        throw new IAIKPkcs11Exception("No software message digest " + name);
      }
    } else {
      key_ = null;
      String name = getAlgorithmName();
      delegate_ = IAIKPkcs11.getGlobalDelegateProvider().getSignature(name);
      if (delegate_ == null) {
        throw new InvalidKeyException("No software signature " + name + " for this key.");
      }
    }
  }

  protected void engineUpdate(byte b) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      delegate_.update(b);
    } else {
      digest_.update(b);
    }
  }

  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      delegate_.update(b, off, len);
    } else {
      digest_.update(b, off, len);
    }
  }

  protected byte[] engineSign() throws SignatureException {
    return currentKeyIsSoftwareKey_ ? delegate_.sign() : pkcs11Sign();
  }

  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    if (currentKeyIsSoftwareKey_) {
      return delegate_.verify(sigBytes);
    }
    try {
      return pkcs11Verify(sigBytes);
    } finally {
      digest_.reset();
    }
  }

  /**
   * Signs the hash of the data on the token.
   * 
   * @return the signature value as the token gives it.
   * @throws SignatureException
   *           if the token fails.
   */
  protected byte[] pkcs11Sign() throws SignatureException {
    byte[] hash = digest_.digest();
    TokenManager tokenManager = key_.getTokenManager();
    Session session = tokenManager.getSession(false);
    try {
      session = tokenManager.makeAuthorizedSession(session, null);
      session.signInit(getMechanism(), key_.getKeyObject());
      return session.sign(hash);
    } catch (TokenException ex) {
      throw new SignatureException("Token signing failed: " + ex);
    } finally {
      tokenManager.disposeSession(session);
    }
  }

  /**
   * Verifies the signature value against the hash of the data on the token.
   * 
   * @param signatureValue
   *          the signature value as the token takes it.
   * @return true if the signature is valid; false if the token finds it invalid or of a wrong
   *         length.
   * @throws SignatureException
   *           if the token fails.
   */
  protected boolean pkcs11Verify(byte[] signatureValue) throws SignatureException {
    byte[] hash = digest_.digest();
    TokenManager tokenManager = key_.getTokenManager();
    Session session = tokenManager.getSession(false);
    try {
      session = tokenManager.makeAuthorizedSession(session, null);
      session.verifyInit(getMechanism(), key_.getKeyObject());
      session.verify(hash, padToOrderLength(signatureValue));
      return true;
    } catch (PKCS11Exception ex) {
      if (ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_INVALID
          || ex.getErrorCode() == PKCS11Constants.CKR_SIGNATURE_LEN_RANGE) {
        return false;
      }
      throw new SignatureException("Token verification failed: " + ex);
    } catch (TokenException ex) {
      throw new SignatureException("Token verification failed: " + ex);
    } finally {
      tokenManager.disposeSession(session);
    }
  }

  /**
   * Pads both halves of an ECDSA value r||s with leading zeros to the byte length of the order of
   * the curve of the current token EC public key, the length the token takes; keeps other values.
   */
  private byte[] padToOrderLength(byte[] rs) throws SignatureException {
    if (!(key_.getKeyObject() instanceof ECPublicKey)) {
      return rs;
    }
    int half = rs.length / 2, n;
    try {
      AlgorithmParameters params = key_.getTokenManager().getProvider().getDelegateProvider()
          .getParameters("EC");
      params.init(((ECPublicKey) key_.getKeyObject()).getEcdsaParams().getByteArrayValue());
      n = (params.getParameterSpec(ECParameterSpec.class).getOrder().bitLength() + 7) / 8;
    } catch (GeneralSecurityException | IOException ex) {
      throw new SignatureException("Unknown curve of the EC key: " + ex);
    }
    if (half >= n) {
      return rs;
    }
    byte[] padded = new byte[2 * n];
    System.arraycopy(rs, 0, padded, n - half, half);
    System.arraycopy(rs, half, padded, 2 * n - half, half);
    return padded;
  }

  protected void engineSetParameter(String param, Object value) {
    throw new InvalidParameterException("No parameters supported.");
  }

  protected Object engineGetParameter(String param) {
    throw new InvalidParameterException("No parameters supported.");
  }

}
