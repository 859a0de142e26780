package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST5SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * The IAIKPkcs11 CAST-128 Cypher implementation supporting CAST-128
 * encryption.
 */
public class Cast128Cipher extends BlockCipher {
	
	/**
	 * The PKCS#11 default mechanism ID (CAST-128 in ECB mode).
	 */
	protected final static Mechanism defaultMechanism =
		Mechanism.get(PKCS11Constants.CKM_CAST128_ECB);
		
    /**
     * A static hash table, mapping lower-case mode/padding identifiers to PKCS#11
     * mechanism IDs.
     */
    protected static Hashtable mechanismTable;


    /**
     * Three entries, matching the three rows of the inherited getMechanismInfos(). The IDs are the
     * same as those in getMechanismTable().
     */
    protected Mechanism[] getMechanisms() {
        if (mechanismArray == null) {
            mechanismArray = new Mechanism[] {Mechanism.get(PKCS11Constants.CKM_CAST128_CBC_PAD),
                                              Mechanism.get(PKCS11Constants.CKM_CAST128_ECB),
                                              Mechanism.get(PKCS11Constants.CKM_CAST128_CBC)};
        }

        return mechanismArray;
    }

	/**
	 * Check the correctness of the given <code>Key</code> object.
	 */
	protected void checkKey(Key keyObject) throws InvalidKeyException
	{
		if (keyObject == null)
		{
			throw new NullPointerException("Argument \"keyObject\" must not be null.");
		}
        // Accepts either of the two key types.
        if (!((Object) keyObject instanceof CAST5SecretKey) &&
            !(keyObject instanceof CAST128SecretKey)) {
            throw new InvalidKeyException(
                "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type CAST5SecretKey or CAST128SecretKey");
        }

	}
	
	/**
	 * Returns the PKCS#11 mechanism of the default mode and padding.
	 * @return The default mechanism as a pkcs11wrapper <code>Mechanism</code> object.
	 */
	protected Mechanism getMechanism()
	{
		return defaultMechanism;
	}

    protected String getAlgorithmName() {
        return "CAST128";
    }

	/**
	 * Returns a hash table, mapping supported modes/paddings to mechanism objects.
	 * @return The hash table.
	 */
	protected Hashtable getMechanismTable()
	{
		if (mechanismTable == null)
		{
			// This class keeps its own static table, so it never mixes with the AES table. Only
			// ECB and CBC entries exist, with lower-case keys. Paddings without their own entry
			// fall back to "cbc/nopadding" only as createMechanism() allows.
			Hashtable templateTable = new Hashtable(128);

			templateTable.put("ecb/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST128_ECB));
			templateTable.put("cbc/nopadding", Mechanism.get(PKCS11Constants.CKM_CAST128_CBC));
			templateTable.put("cbc/pkcs5padding", Mechanism.get(PKCS11Constants.CKM_CAST128_CBC_PAD));
			mechanismTable = templateTable;
		}

		return mechanismTable;
	}
	
	/**
	 * Returns the output size of a string processed by this engine. The output
	 * size is the input size with the possible padding bits.
	 */
	protected int getOutputSize(int inputSize)
	{
		// Upper bound of the input size plus 15 bytes, e.g. 10 -> 25. A negative size yields -1.
		return	(inputSize >= 0) ? (inputSize + 15) : -1;
	}
	


	protected int getKeySize(java.security.Key key)
	{
		if (key == null)
		{
			throw new NullPointerException("Argument \"key\" must not be null.");
		}

		int result = -1;
		if (key instanceof IAIKPKCS11SecretKey)
		{
			IAIKPKCS11SecretKey pkcs11Object = (IAIKPKCS11SecretKey) key;
			SecretKey pkcs11Key = (SecretKey) pkcs11Object.getKeyObject();
			if ((Object) pkcs11Key instanceof CAST5SecretKey) {
				// The value length in bytes shifted left by 3 gives bits, e.g. 16 bytes -> 128.
				// Both key types are sized the same way.
				result = ((CAST5SecretKey)(Object)pkcs11Key).getValueLen().getLongValue().intValue() << 3;
                        } else if (pkcs11Key instanceof CAST128SecretKey) {
                                result = ((CAST128SecretKey)pkcs11Key).getValueLen().getLongValue().intValue() << 3;
			} else {
				// sneakyThrow lets the checked InvalidKeyException escape, although this method
				// declares none.
				throw sneakyThrow(new InvalidKeyException(
					"The provided IAIKPKCS11SecretKey must contain a CAST128 secret key but contains: " +
					pkcs11Key.toString()));
			}
		} else {
			throw sneakyThrow(new InvalidKeyException(
			"The provided key must be an IAIKPKCS11SecretKey but it is: " + key.toString()));
		}

		return result;
	}
	
	/**
	 * Returns the block size of the <code>CAST-128</code> algorithm.
	 *
	 * @return 8.
	 */
	protected int getBlockSize()
	{
		// This is also the length of a CBC IV generated in initWithSpec(), here 8 bytes.
		return 8;
	}

	/**
	 * Throws the given exception without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as unchecked at the call site, so the checked exception passes without a
		// throws clause.
		throw (T) thrown;
	}
}
