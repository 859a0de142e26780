package iaik.pkcs.pkcs11.provider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.Provider;
import java.util.Properties;

/**
 * The JCA provider that runs ciphers, digests and signatures on a PKCS#11 token.
 *
 * <p>Its setting <tt>PKCS11_NATIVE_MODULE</tt> names the PKCS#11 module of the token. The
 * default settings are read from <tt>iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties</tt> on
 * the class path. The algorithms it offers are listed in
 * <tt>iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties</tt>.</p>
 */
public class IAIKPkcs11 extends Provider {

  /**
   * The name of the setting naming the PKCS#11 module.
   */
  private static final String PKCS11_NATIVE_MODULE = "PKCS11_NATIVE_MODULE";

  /**
   * The stream this provider reports errors to.
   */
  public static PrintStream errorStream_ = System.err;

  private static boolean enableSoftwareDelegation_ = true;

  private static final DelegateProvider globalDelegateProvider_ = new DelegateProvider();

  private final DelegateProvider delegateProvider_ = new DelegateProvider();

  private final TokenManager tokenManager_;

  /**
   * Creates a provider with the settings of <tt>iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties</tt>.
   *
   * @exception IAIKPkcs11Exception if the settings cannot be read or name no module
   */
  public IAIKPkcs11() {
    this(loadResource("iaik/pkcs/pkcs11/provider/IAIKPkcs11.properties"));
  }

  /**
   * Creates a provider with the given settings.
   *
   * @param properties the settings; must hold <tt>PKCS11_NATIVE_MODULE</tt>
   * @exception IAIKPkcs11Exception if the settings name no module
   */
  public IAIKPkcs11(Properties properties) {
    super("IAIKPkcs11", 1.0, "JCA provider for PKCS#11 tokens");
    String module = properties == null ? null : properties.getProperty(PKCS11_NATIVE_MODULE);
    if (module == null) {
      throw new IAIKPkcs11Exception("Setting " + PKCS11_NATIVE_MODULE + " is missing.");
    }
    tokenManager_ = new TokenManager(this, module);
    putAll(loadResource("iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties"));
  }

  private static Properties loadResource(String name) {
    Properties properties = new Properties();
    try (InputStream in = IAIKPkcs11.class.getClassLoader().getResourceAsStream(name)) {
      if (in == null) {
        throw new IAIKPkcs11Exception("Resource " + name + " not found.");
      }
      properties.load(in);
    } catch (IOException ex) {
      throw new IAIKPkcs11Exception("Could not read " + name + ": " + ex);
    }
    return properties;
  }

  /**
   * Tells whether engines may run in software when the token lacks a mechanism.
   *
   * @return true if software delegation is enabled (the default)
   */
  public static boolean isEnableSoftwareDelegation() {
    return enableSoftwareDelegation_;
  }

  /**
   * Enables or disables running engines in software when the token lacks a mechanism.
   *
   * @param enable true to enable software delegation
   */
  public static void setEnableSoftwareDelegation(boolean enable) {
    enableSoftwareDelegation_ = enable;
  }

  /**
   * Returns the delegate provider for engines that have no provider instance.
   *
   * @return the global delegate provider
   */
  public static DelegateProvider getGlobalDelegateProvider() {
    return globalDelegateProvider_;
  }

  /**
   * Returns the delegate provider of this provider.
   *
   * @return the delegate provider
   */
  public DelegateProvider getDelegateProvider() {
    return delegateProvider_;
  }

  /**
   * Returns the token manager of this provider's token.
   *
   * @return the token manager
   */
  public TokenManager getTokenManager() {
    return tokenManager_;
  }
}
