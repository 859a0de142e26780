package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

/**
 * Gives software engines for what the token does not do, taken from the installed JCA
 * providers, never from an <code>IAIKPkcs11</code> provider.
 */
public class DelegateProvider {

  /**
   * Returns a software message digest.
   *
   * @param algorithm the digest name
   * @return the digest, or <code>null</code> if no installed provider offers it
   */
  public MessageDigest getMessageDigest(String algorithm) {
    return (MessageDigest) getEngine("MessageDigest", algorithm);
  }

  /**
   * Returns a software random number generator.
   *
   * @param algorithm the algorithm name; <code>null</code> for the default one
   * @return the generator, or <code>null</code> if no installed provider offers it
   */
  public SecureRandom getSecureRandom(String algorithm) {
    return algorithm == null ? new SecureRandom()
        : (SecureRandom) getEngine("SecureRandom", algorithm);
  }

  /**
   * Returns software algorithm parameters.
   *
   * @param algorithm the algorithm name
   * @return the parameters object, or <code>null</code> if no installed provider offers it
   */
  public AlgorithmParameters getParameters(String algorithm) {
    return (AlgorithmParameters) getEngine("AlgorithmParameters", algorithm);
  }

  /**
   * Returns a software signature engine.
   *
   * @param algorithm the signature name
   * @return the signature, or <code>null</code> if no installed provider offers it
   */
  public Signature getSignature(String algorithm) {
    return (Signature) getEngine("Signature", algorithm);
  }

  /**
   * Returns the engine of the given type and algorithm of the first installed provider, other
   * than an <code>IAIKPkcs11</code>, that offers it.
   */
  private Object getEngine(String type, String algorithm) {
    for (Provider provider : Security.getProviders()) {
      if (provider instanceof IAIKPkcs11 || provider.getService(type, algorithm) == null) {
        continue;
      }
      try {
        switch (type) {
          case "MessageDigest":
            return MessageDigest.getInstance(algorithm, provider);
          case "SecureRandom":
            return SecureRandom.getInstance(algorithm, provider);
          case "AlgorithmParameters":
            return AlgorithmParameters.getInstance(algorithm, provider);
          default:
            return Signature.getInstance(algorithm, provider);
        }
      } catch (GeneralSecurityException ex) {
        // try the next provider
      }
    }
    return null;
  }
}
