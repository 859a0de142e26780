package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The IAIKPkcs11 AES Cypher implementation supporting AES encryption.
 */
public class AesCipher extends BlockCipher {

  /**
   * The PKCS#11 default mechanism ID.
   */
  protected final static Mechanism defaultMechanism = Mechanism
      .get(PKCS11Constants.CKM_AES_ECB);
  /** A Vector of supported modes */
  protected static Vector supportedModes;
  /**
   * A static hash table, mapping lower-case mode/padding identifiers to PKCS#11
   * mechanism IDs.
   */
  protected static Hashtable mechanismTable;

  /**
   * Built on first call and cached in mechanismArray. The five entries match the five rows of
   * getMechanismInfos(), so both lists must grow together.
   */
  protected Mechanism[] getMechanisms() {
    if (mechanismArray == null) {
      mechanismArray = new Mechanism[] {
          Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD),
          Mechanism.get(PKCS11Constants.CKM_AES_ECB),
          Mechanism.get(PKCS11Constants.CKM_AES_CBC),
          Mechanism.get(PKCS11Constants.CKM_AES_GCM),
          Mechanism.get(PKCS11Constants.CKM_AES_CCM) };
    }

    return mechanismArray;
  }

  protected MechanismInfo[][] getMechanismInfos() {
    if (mechanismInfos == null) {
      MechanismInfo encInfo = new MechanismInfo();
      encInfo.setEncrypt(true);

      MechanismInfo decInfo = new MechanismInfo();
      decInfo.setDecrypt(true);

      // Every mechanism gets the same pair of infos: one allowing encryption and one allowing
      // decryption.
      mechanismInfos = new MechanismInfo[][] { { encInfo, decInfo },
          { encInfo, decInfo }, { encInfo, decInfo }, { encInfo, decInfo },
          { encInfo, decInfo } };
    }

    return mechanismInfos;
  }

  /**
   * Check the correctness of the given <code>Key</code>object. Subclasses
   * should overwrite this method, if there are certain restrictions on
   * <code>Key</code> objects passed to <code>initWithParams()</code> or
   * <code>initWithSpec()</code>.
   * 
   * @param keyObject
   *          the <code>Key</code> to check
   * @exception InvalidKeyException
   *              if the key is not accepted
   */
  protected void checkKey(Key keyObject) throws InvalidKeyException {
    if (keyObject == null) {
      throw new NullPointerException(
          "Argument \"keyObject\" must not be null.");
    }
    // Narrows the base class check, which accepts any SecretKey, to AES keys only.
    if (!(keyObject instanceof AESSecretKey)) {
      throw new InvalidKeyException(
          "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type AESSecretKey");
    }
  }

  /**
   * Returns the PKCS#11 mechanism of the default mode and padding.
   * 
   * @return The default mechanism as a pkcs11wrapper <code>Mechanism</code>
   *         object.
   */
  protected Mechanism getMechanism() {
    return defaultMechanism;
  }

  protected String getAlgorithmName() {
    return "AES";
  }

  /**
   * Returns a hash table, mapping supported modes/paddings to mechanism
   * objects.
   * 
   * @return The hash table.
   */
  protected Hashtable getMechanismTable() {
    if (mechanismTable == null) {
      // Keys are lower case because createMechanism() lowercases "mode/padding" before the lookup.
      // The table is filled in a local and assigned only when complete.
      Hashtable templateTable = new Hashtable(5);
      templateTable.put("ecb/nopadding",
          Mechanism.get(PKCS11Constants.CKM_AES_ECB));
      templateTable.put("cbc/nopadding",
          Mechanism.get(PKCS11Constants.CKM_AES_CBC));
      templateTable.put("cbc/pkcs5padding",
          Mechanism.get(PKCS11Constants.CKM_AES_CBC_PAD));
      templateTable.put("gcm/nopadding",
          Mechanism.get(PKCS11Constants.CKM_AES_GCM));
      templateTable.put("ccm/nopadding",
          Mechanism.get(PKCS11Constants.CKM_AES_CCM));
      mechanismTable = templateTable;
    }

    return mechanismTable;
  }

  protected int getKeySize(java.security.Key key) {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }

    int result = -1;
    if (key instanceof IAIKPKCS11SecretKey) {
      IAIKPKCS11SecretKey pkcs11Object = (IAIKPKCS11SecretKey) key;
      SecretKey pkcs11Key = (SecretKey) pkcs11Object.getKeyObject();
      if (pkcs11Key instanceof AESSecretKey) {
        // The value length counts bytes, and shifting left by 3 gives bits, e.g. 16 bytes -> 128,
        // 32 bytes -> 256.
        result = ((AESSecretKey) pkcs11Key).getValueLen().getLongValue()
            .intValue() << 3;
      } else {
        // sneakyThrow lets the checked InvalidKeyException escape, although this method declares
        // none. The throw keyword only satisfies the compiler, since the call never returns.
        throw sneakyThrow(new InvalidKeyException(
            "The provided IAIKPKCS11SecretKey must contain a AES secret key but contains: "
                + pkcs11Key.toString()));
      }
    } else {
      throw sneakyThrow(new InvalidKeyException(
          "The provided key must be an IAIKPKCS11SecretKey but it is: "
              + key.toString()));
    }

    return result;
  }

  /**
   * Returns the block size of the <code>AES</code> algorithm.
   * 
   * @return 16.
   */
  protected int getBlockSize() {
    // This is also the length of the IVs generated by initWithSpec() in CBC and GCM mode.
    return 16;
  }

  /**
   * Returns whether the specified mode is supported by this cipher
   * implementation.
   * 
   * @return true if <code>initWithSpec</code> supports the specified mode.
   */
  protected boolean isSupportedMode(String modeName) {
    boolean result = false;

    if (modeName != null) {
      if (supportedModes == null) {
        Vector modes = new Vector(4);
        modes.add("ecb");
        modes.add("cbc");
        modes.add("gcm");
        modes.add("ccm");
        supportedModes = modes;
      }
      // Adds GCM and CCM to the base modes. The name is lowercased, so "GCM" and "gcm" both match.
      result = supportedModes.contains(modeName.toLowerCase());
    }

    return result;
  }

  /**
   * Throws the given exception without requiring it to be declared.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so no throws clause is needed for the
    // checked exception.
    throw (T) thrown;
  }
}
