/*
 * Pairs a SHA-384 digest, computed in software, with the token's raw ECDSA mechanism. Calls to
 * pkcs11Sign and pkcs11Verify go to the superclass, with encoding steps on each side to match the
 * token's signature form.
 */
package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;

import java.security.SignatureException;

/**
 * Signature with SHA384 and ECDSA. The digest is done externally (in software).
 */
public class ExternalSha384EcdsaSignature extends ExternalHashSignature {

  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA384";
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";

  protected String getAlgorithmName() {
    // A software key yields "SHA384withECDSA", while a token key yields just "ECDSA", since the
    // hash is made separately.
    if (currentKeyIsSoftwareKey_) {
      return MESSAGE_DIGEST_ALGORITHM_NAME + "with" + SIGNATURE_ALGORITHM_NAME;
    }
    return SIGNATURE_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism() {
    return Mechanism.ECDSA;
  }

  protected byte[] pkcs11Sign() throws SignatureException {
    // The token's r and s value is wrapped as ASN.1 by RStoASN1, and pkcs11Verify undoes this
    // before the check.
    return SignatureUtil.RStoASN1(super.pkcs11Sign());
  }

  protected boolean pkcs11Verify(byte[] signatureValue) throws SignatureException {
    return super.pkcs11Verify(SignatureUtil.ASN1toRS(signatureValue, 0));
  }

  protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }

}
