package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.parameters.RSAPkcsOaepParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.hashes.PKCS11Hash;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * RsaCipher to perform encryption, decryption, signing, and verification.
 */
public class RsaCipher extends PKCS11Cipher {

	/**
	 * The basic RSA mechanism of this cipher.
	 */
	protected static final Mechanism rsaMechanism = Mechanism
			.get(PKCS11Constants.CKM_RSA_PKCS);

	/**
	 * The available modes
	 */
	private static final String[] modes = { "none", "ecb" };

	/**
	 * The supported paddings
	 */
	private static final String[] paddings = { "nopadding", "pkcs1padding",
			"oaeppadding", "oaep", "oaepwith", "iso9796padding", "iso9796",
			"rawx509"
	};

	/**
	 * Parallel to paddings by index: getMechanismTable maps paddings[i] to mechanismCodes[i], so
	 * both arrays must keep the same length and order. For example, index 4 "oaepwith" maps to
	 * CKM_RSA_PKCS_OAEP and index 7 "rawx509" maps to CKM_RSA_X_509.
	 */
	private static final Long[] mechanismCodes = { new Long(
			PKCS11Constants.CKM_RSA_X_509), new Long(
			PKCS11Constants.CKM_RSA_PKCS), new Long(
			PKCS11Constants.CKM_RSA_PKCS_OAEP), new Long(
			PKCS11Constants.CKM_RSA_PKCS_OAEP),
			new Long(PKCS11Constants.CKM_RSA_PKCS_OAEP), new Long(
					PKCS11Constants.CKM_RSA_9796),
			new Long(PKCS11Constants.CKM_RSA_9796), new Long(
					PKCS11Constants.CKM_RSA_X_509) };

	private static HashMap hashMechanisms = new HashMap();

	static {
		hashMechanisms.put("SHA-1", Mechanism.get(PKCS11Constants.CKM_SHA_1));
		hashMechanisms.put("SHA", Mechanism.get(PKCS11Constants.CKM_SHA_1));
		hashMechanisms.put("SHA1", Mechanism.get(PKCS11Constants.CKM_SHA_1));
		hashMechanisms.put("SHA-256", Mechanism.get(
				PKCS11Constants.CKM_SHA256));
		hashMechanisms.put("SHA256", Mechanism.get(
				PKCS11Constants.CKM_SHA256));
		hashMechanisms.put("SHA-384", Mechanism.get(
				PKCS11Constants.CKM_SHA384));
		hashMechanisms.put("SHA384", Mechanism.get(
				PKCS11Constants.CKM_SHA384));
		hashMechanisms.put("SHA-512", Mechanism.get(
				PKCS11Constants.CKM_SHA512));
		hashMechanisms.put("SHA512", Mechanism.get(
				PKCS11Constants.CKM_SHA512));
		hashMechanisms.put("MD2", Mechanism.get(PKCS11Constants.CKM_MD2));
		hashMechanisms.put("MD5", Mechanism.get(PKCS11Constants.CKM_MD5));
		hashMechanisms.put("RipeMd128", Mechanism.get(
				PKCS11Constants.CKM_RIPEMD128));
		hashMechanisms.put("RipeMd-128", Mechanism.get(
				PKCS11Constants.CKM_RIPEMD128));
		hashMechanisms.put("RipeMd160", Mechanism.get(
				PKCS11Constants.CKM_RIPEMD160));
		hashMechanisms.put("RipeMd-160", Mechanism.get(
				PKCS11Constants.CKM_RIPEMD160));
		hashMechanisms.put("FastHash", Mechanism.get(
				PKCS11Constants.CKM_FASTHASH));
	}

	/**
	 * The cached supported modes
	 */
	protected static Vector supportedModes;

	protected static Vector supportedPaddings;

	/**
	 * The mechanisms by transformation (mode/padding)
	 */
	protected static Hashtable transformationMechanisms;

	protected Hashtable mechanisms;

	/**
	 * 1: sign or verify-recover operation on the token, 2: encrypt or decrypt operation
	 */
	protected int opState;

	/**
	 * Collects all input of one operation until doFinal.
	 */
	protected ByteArrayOutputStream buffer;

	private HashMap digestMechanisms;
	
    /**
     * Create a new RsaCipher object.
     */
	public RsaCipher() {
		super();
		cipherMode = getDefaultMode();
		padding = getDefaultPadding();
		buffer = new ByteArrayOutputStream(128);
		digestMechanisms = null;
	}

	/**
	 * Duplicate codes collapse, so the eight entries give four distinct mechanisms. The result is
	 * built once and cached.
	 */
	protected Mechanism[] getMechanisms() {
		if (mechanismArray == null) {
			HashSet hs = new HashSet();
			hs.addAll(Arrays.asList(mechanismCodes));
			mechanismArray = new Mechanism[hs.size()];
			Iterator it = hs.iterator();
			int i = 0;
			while (it.hasNext()) {
				mechanismArray[i++] = Mechanism.get(((Long) it.next())
						.longValue());
			}
		}
		return mechanismArray;
	}

	protected MechanismInfo[][] getMechanismInfos() {
		if (mechanismInfos == null) {
			MechanismInfo encrypt = new MechanismInfo();
			encrypt.setEncrypt(true);
			MechanismInfo decrypt = new MechanismInfo();
			decrypt.setDecrypt(true);
			MechanismInfo sign = new MechanismInfo();
			sign.setSign(true);
			MechanismInfo verifyRecover = new MechanismInfo();
			verifyRecover.setVerifyRecover(true);
			MechanismInfo wrapKey = new MechanismInfo();
			wrapKey.setWrap(true);
			MechanismInfo unwrapKey = new MechanismInfo();
			unwrapKey.setUnwrap(true);

			// Rows of allowed operations. The first two allow everything, the third allows
			// encryption and wrapping only, and the fourth allows sign and verify-recover only.
			mechanismInfos = new MechanismInfo[][] {
					new MechanismInfo[] { encrypt, decrypt, sign,
							verifyRecover, wrapKey, unwrapKey },
					new MechanismInfo[] { encrypt, decrypt, sign,
							verifyRecover, wrapKey, unwrapKey },
					new MechanismInfo[] { encrypt, decrypt, wrapKey,
							unwrapKey },
					new MechanismInfo[] { sign, verifyRecover } };
		}
		return this.mechanismInfos;
	}

	/**
	 * @exclude Return the key size in bits.
	 * @param key
	 * @return The key size in bits.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		int size;
		// Token keys are measured by checkKeyObject, and software RSA keys by their modulus bit
		// length.
		if (key instanceof IAIKPKCS11Key) {
			size = this.checkKeyObject(key);
		} else if (key instanceof RSAPrivateKey) {
			size = ((RSAPrivateKey) key).getModulus().bitLength();
		} else if (key instanceof RSAPublicKey) {
			size = ((RSAPublicKey) key).getModulus().bitLength();
		} else {
			throw new UnsupportedOperationException(
					"Cannot determine"
							+ " size of software key. Key is not a RSA key. Key is of class: "
							+ (key != null ? key.getClass().toString() : "null"));
		}
		return size;
	}

	/**
	 * @exclude Check that the PKCS#11 key object is an RSA key.
	 * @param key
	 * @throws InvalidKeyException
	 */
	protected void validateKeyObject(iaik.pkcs.pkcs11.objects.Key key)
			throws InvalidKeyException {

		// A null key object is rejected before the type check.
		if (key == null) {
			throw new NullPointerException(
					"Argument \"keyObject\" must not be null.");
		}
		// Only RSA private or public key objects are accepted.
		if (!((key instanceof iaik.pkcs.pkcs11.objects.RSAPrivateKey) || (key instanceof iaik.pkcs.pkcs11.objects.RSAPublicKey))) {
			throw new InvalidKeyException(
					"PKCS#11 key object inside IAIKPKCS11Key must be"
							+ " of type RSA");
		}
	}

	/**
	 * @exclude
	 * @param opmode
	 *            see javax.crypto.Cipher
	 * @param key
	 *            the key object
	 * @param params
	 *            the algorithm parameters
	 * @param random
	 *            the randomness source, may be <code>null</code>
	 */
	protected void initWithSpec(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		this.specPending = false;

		// Only the four javax.crypto.Cipher modes are accepted.
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.DECRYPT_MODE:
		case Cipher.WRAP_MODE:
		case Cipher.UNWRAP_MODE:
			this.operationMode = opmode;
			break;
		default:
			throw new IAIKPkcs11Exception("Unknown operation mode: "
					+ opmode);
		}

		if (params != null) {
			// The unwrap spec is kept in unwrapSpec, where it decides the session of the unwrap,
			// and its key template in keyTemplate.
			if (params instanceof PKCS11UnwrapKeySpec) {
				this.unwrapSpec = (PKCS11Spec) params;
				this.keyTemplate = ((PKCS11UnwrapKeySpec) params)
						.getKeyTemplate();
			} else if (params instanceof PKCS11OAEPParameterSpec) {
				// The padding must already be set before init. OAEP parameters are only taken when
				// the current padding name contains "oaep".
				if (this.padding.toLowerCase().indexOf("oaep") == -1) {
					throw new InvalidAlgorithmParameterException(
							"OAEP parameters not allowed for non-oaep padding.");
				} else {
					this.oaepSpec = (PKCS11Spec) params;
					// Forces updateMechanism to rebuild even when the mode is unchanged, so the
					// new parameters reach the mechanism.
					this.oaepPending = true;
				}
			} else {
				throw new InvalidAlgorithmParameterException(
						"AlgorithmParameterSpec not supported: " + params);
			}
		}

		// Only provider key objects are accepted. Any other key type fails this cast.
		this.providerKey = (IAIKPKCS11Key) key;
		this.pkcs11Key = this.providerKey.getKeyObject();
		this.validateKeyObject(this.pkcs11Key);

		activeMechanism = updateMechanism();

		// With an "OAEPWith<alg>AndMGF1Padding" padding, the hash comes from the padding name and
		// not from the spec. A spec naming a different hash is therefore rejected instead of being
		// silently ignored.
		if (params != null && (params instanceof PKCS11OAEPParameterSpec)){
			RSAPkcsOaepParameters oaepParam = (RSAPkcsOaepParameters) activeMechanism.getParameters();
			PKCS11OAEPParameterSpec param = (PKCS11OAEPParameterSpec) params;
			if (oaepParam.getHashAlgorithm().getMechanismCode() != param.getHashAlgorithm().getMechanismCode()){
				throw new InvalidAlgorithmParameterException("OAEP parameters differ from given oaep padding.");
			}
		}

		if (activeMechanism == null) {
			throw new IAIKPkcs11Exception(
					"The currently selected combination of mode and padding"
							+ " is not supported: " + cipherMode + "/" + padding);
		}

		markInitialized();
	}


	/**
	 * @exclude
	 * Initialize the PKCS#11 operation on the token for the current mode and key.
	 */
	protected void initToken() throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		this.setActive();
		try {
			iaik.pkcs.pkcs11.objects.Key key = this.providerKey.getKeyObject();
			// In DECRYPT_MODE a public key means a recovering verify, and in ENCRYPT_MODE a
			// private key means a sign. opState records which pair of token calls doFinal
			// must use.
			if (this.operationMode == Cipher.DECRYPT_MODE) {
				if (key instanceof PublicKey) {
					this.session.verifyRecoverInit(this.activeMechanism, key);
					this.opState = 1;
				} else {
					this.session.decryptInit(this.activeMechanism, this.providerKey.getKeyObject());
					this.opState = 2;
				}
			} else if (this.operationMode == Cipher.ENCRYPT_MODE) {
				if (key instanceof PrivateKey) {
					this.session.signInit(this.activeMechanism, key);
					this.opState = 1;
				} else {
					this.session.encryptInit(this.activeMechanism, key);
					this.opState = 2;
				}
			} else if (this.operationMode == Cipher.WRAP_MODE) {
				// nothing to initialize for wrapping
			} else if (this.operationMode == Cipher.UNWRAP_MODE) {
				// nothing to initialize for unwrapping
			}
		} catch (TokenException ex) {
			throw new InvalidKeyException(
					"Error initializing the PKCS#11 RSA cipher: "
							+ ex.toString());
		}
		// The operation is now initialized on the token and ready for one finish.
		this.dirty = false;
		this.operationReady = true;
	}
    
	
	/**
	 * @exclude
	 * Buffer the input. The RSA operation itself is done in one pass when the cipher operation is finished.
	 * @param input         the input buffer
	 * @param inputOffset   the offset in input where the input starts
	 * @param inputLength   the input length
	 * @return              always null
	 */
	protected byte[] update(byte[] input, int inputOffset, int inputLength) {
		
		// initWithSpec must have run and set a key before input is buffered.
		if ((!this.initialized) || (this.providerKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		
		if (input == null) {
			throw new NullPointerException("Argument \"data\" must not be null.");
		}
		if (inputOffset + inputLength > input.length) {
			throw new NullPointerException("Arguments must satisfy ((offset + length) <= data.length).");
		}

		// Lazily re-initializes the token operation after a previous doFinal. A failure
		// releases the session and surfaces as an unchecked exception.
		if(operationReady == false){
			try{
				this.initToken();
			}
			catch(InvalidKeyException ike){
				release();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ike.toString());
			}
			catch(InvalidAlgorithmParameterException iape){
				release();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + iape.toString());				
			}
		}

		// Nothing is sent to the token here. RSA is done in one pass, so all input is collected
		// until doFinal, and callers get no output before then.
		this.buffer.write(input, inputOffset, inputLength);

		return null;
	}

	/**
	 * @exclude
	 * Process the buffered input together with the given input and finish the RSA operation.
	 * @param input         the input buffer, may be null
	 * @param inputOffset   the offset in input where the input starts
	 * @param inputLength   the input length
	 * @return              the result of the RSA operation
	 */

	protected byte[] doFinal(byte[] input, int inputOffset, int inputLength) {
		
		if ((!this.initialized) || (this.providerKey == null)) {
			throw new IllegalStateException("Cipher not initialized.");
		}
		
		if (input != null) {
			if ((inputOffset + inputLength) > input.length) {
				throw new NullPointerException(
						"Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
			}
		}
		
		if(operationReady == false){
			try{
				this.initToken();
			}
			catch(InvalidKeyException ike){
				release();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + ike.toString());
			}
			catch(InvalidAlgorithmParameterException iape){
				release();
				throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 cipher for next cipher operation: " + iape.toString());				
			}
		}
		
		// A null input finishes on the buffered data alone.
		if (input != null) {
			this.buffer.write(input, inputOffset, inputLength);
		}
		// The buffer is emptied before the token call, so a failing call does not leave stale
		// input for the next operation.
		byte[] inp = this.buffer.toByteArray();
		this.buffer.reset();
		byte[] result = null; //return value
		try {
			if (this.operationMode == Cipher.ENCRYPT_MODE) {
				if (this.opState == 1) {
					result = this.session.sign(inp);
				} else {
					result = this.session.encrypt(inp);
				}
			} else if (this.operationMode == Cipher.DECRYPT_MODE) {
				if (this.opState == 1) {
					result = this.session.verifyRecover(inp);
				} else {
					result = this.session.decrypt(inp);
				}
			} else {
				// Wrap and unwrap are not processed here.
				throw new UnsupportedOperationException(
						"Method only supported in state encrypt or decrypt.");
			}
			// Only a successful finish marks the operation as used up. The next update or
			// doFinal then calls initToken again with the same key and mechanism.
			this.operationReady = false;	//After a doFinal operation, the cipher operation is terminated and needs to be reinitialized.
		} catch (TokenException ex) {
			throw new IAIKPkcs11Exception("Error finishing cipher operation: "
					+ ex);
		} finally {
			// Runs on success and on token failure alike.
			this.release();
		}
		return result;
	}


	/**
	 * Return the algorithm name
	 * 
	 * @return the name
	 */
	protected String getAlgorithmName() {
		return "RSA";
	}

	/**
	 * @exclude Get the output size.
	 * @param inputLength
	 * @return The output size.
	 */
	protected int getOutputSize(int inputLength) {
		int result = -1;

		if (this.initialized) {
			try {
				// Modulus bits rounded up to whole bytes. For example 2048 bits gives 256 bytes
				// and 1025 bits gives 129 bytes. The size does not depend on inputLength.
				result = (this.checkKeyObject(this.providerKey) + 7) >> 3;
			} catch (InvalidKeyException ikex) {
				throw new IAIKPkcs11Exception(ikex.toString());
			}
		} else {
			throw new IAIKPkcs11Exception("Cipher object not initialized.");
		}
		return result;
	}

	/**
	 * Check the key object.
	 * 
	 * @param key
	 *            the key to check
	 * @return the length of the key in bits
	 */
	protected int checkKeyObject(Key key) throws InvalidKeyException {
		int lengthOfKey;

		if (key == null) {
			throw new NullPointerException(
					"Argument \"key\" must not be null.");
		}

		lengthOfKey = -1;
		if (key instanceof IAIKPKCS11PrivateKey) {
			// For token private keys the size is the modulus byte count times eight, so a 256-byte
			// modulus gives 2048. Token public keys use the ModulusBits attribute instead.
			lengthOfKey = ((iaik.pkcs.pkcs11.objects.RSAPrivateKey) ((IAIKPKCS11PrivateKey) key)
					.getKeyObject()).getModulus().getByteArrayValue().length << 3;
		} else if (key instanceof IAIKPKCS11PublicKey) {
			lengthOfKey = ((iaik.pkcs.pkcs11.objects.RSAPublicKey) ((IAIKPKCS11PublicKey) key)
					.getKeyObject()).getModulusBits().getLongValue()
					.intValue();
		} else if (key instanceof RSAPrivateKey) {
			lengthOfKey = ((RSAPrivateKey) key).getModulus().bitLength();
		} else if (key instanceof RSAPublicKey) {
			lengthOfKey = ((RSAPublicKey) key).getModulus().bitLength();
		} else {
			throw new InvalidKeyException(
					"The provided key must be an IAIKPKCS11PrivateKey or an IAIKPKCS11PublicKey but it is : "
							+ key.toString());
		}

		return lengthOfKey;
	}

	/**
	 * Return the block size
	 * 
	 * @return the block size
	 */
	protected int getBlockSize() {
		return getOutputSize(1);
	}

	/**
	 * Get the PKCS#11 mechanism
	 * 
	 * @return the mechanism
	 */
	protected Mechanism getMechanism() {
		return rsaMechanism;
	}

	/**
	 * Get the mode
	 * 
	 * @return the mode
	 * @see #engineSetMode(String)
	 */
	protected String getDefaultMode() {
		return "ECB";
	}

	/**
	 * Get the padding type
	 * 
	 * @return the padding
	 */
	protected String getDefaultPadding() {
		return "PKCS1Padding";
	}

	/**
	 * Update the mechanism to the new mode and padding.
	 * 
	 * @return the new mechanism
	 */
	protected Mechanism updateMechanism() {
		// The mechanism is rebuilt only after a mode change or new OAEP parameters, otherwise the
		// previous one is reused. An unsupported combination yields null, which initWithSpec
		// reports.
		if (modeChanged || oaepPending) {
			try {
				this.activeMechanism = buildMechanism();
			} catch (NoSuchAlgorithmException ex) {
				this.activeMechanism = null;
			}
			modeChanged = false;
			oaepPending = false;
		}
		return this.activeMechanism;
	}
	
	private HashMap getDigestMechanisms(){
		if (digestMechanisms == null) {
			try {
				InputStream is;
				HashMap fullnameMechs = new HashMap(); // algnames -> PKCS11Mech
				HashMap aliasDigests = new HashMap(); // digestClassName ->
														// vector of
														// algnames
				is = IAIKPkcs11.class.getClassLoader()
						.getResource(
								"iaik/pkcs/pkcs11/provider/default/IAIKPkcs11Algorithm.properties")
						.openStream();
				Properties props = new Properties();
				try {
					props.load(is);
				} finally {
					is.close();
				}
				String prefix = "MessageDigest", key;
				String alg, className;
				int i;
				// Only keys containing "MessageDigest" followed by a dot and a name without a
				// further dot are used. Keys with a further dot are skipped.
				for (Enumeration e = props.propertyNames(); e
						.hasMoreElements();) {
					key = (String) e.nextElement();
					if (key instanceof String) {
						if ((i = key.indexOf(prefix)) > -1) {
							// skip the prefix and the following dot
							String digestName = key.substring(i + prefix.length() + 1);
							if (digestName.indexOf(".") == -1) {
								alg = digestName.toLowerCase();
								className = props.getProperty(key);// classname
								// algnames -> PKCS11Mech
								try {
									// Classes that instantiate as PKCS11Hash map the lower-cased
									// algorithm name to their token mechanism. Any failure here,
									// including a class that is not a PKCS11Hash, records the name
									// as an alias under the lower-cased property value instead.
									fullnameMechs
											.put(alg,
													((PKCS11Hash) Class.forName(className)
															.newInstance())
															.getUsedMechanism());
								} catch (Exception ex) {
									// put alg -> digestClassName
									className = className.toLowerCase();
									Vector aliasVector;
									if (aliasDigests.containsKey(className)) {
										aliasVector = (Vector) aliasDigests
												.get(className);
									} else {
										aliasVector = new Vector();
										aliasDigests.put(className, aliasVector);
									}
									if (alg != null) {
										aliasVector.add(alg);
									}
								}
							}
						}
					}
				}
				// add mechs for aliases
				for (Iterator it = aliasDigests.keySet().iterator(); it
						.hasNext();) {
					String digestClassName = (String) it.next(), aliasAlg;
					// An alias inherits a mechanism only when its property value is itself a name
					// already mapped in the first pass. Other aliases are dropped.
					if (fullnameMechs.containsKey(digestClassName)) {
						Mechanism digestMech = (Mechanism) fullnameMechs
								.get(digestClassName);// get the PKCS11Mech
						Vector aliasVec = (Vector) aliasDigests
								.get(digestClassName);// get the aliases vector
						for (Iterator it2 = aliasVec.iterator(); it2.hasNext();) {
							aliasAlg = (String) it2.next();
							fullnameMechs.put(aliasAlg, digestMech);
						}
					}
				}
				return fullnameMechs;
			} catch (Exception ex) {
				// Any failure reading or parsing the properties falls back to the built-in static
				// table.
				return hashMechanisms;
			}
		}
		else return digestMechanisms;
	}

	/**
	 * Build a mechanism for the corresponding mode and padding
	 * 
	 * @return the mechanism
	 * @exception NoSuchAlgorithmException
	 *                the mode or padding is not supported.
	 */
	protected Mechanism buildMechanism() throws NoSuchAlgorithmException {
		Mechanism base = null;
		Mechanism mechanism = null;
		StringBuffer transformation = new StringBuffer(16); // mode, '/',
															// padding

		transformation.append(this.cipherMode);
		transformation.append('/');
		transformation.append(this.padding);

		// Keys in the mechanism table are lower case, for example "ecb/pkcs1padding".
		String mp = transformation.toString().toLowerCase();

		this.mechanisms = getMechanismTable();
		if (this.mechanisms.containsKey(mp)) {
			base = (Mechanism) this.mechanisms.get(mp);
		} else {
			throw new NoSuchAlgorithmException(
					"Combination of mode and padding not supported: " + mp);
		}

		if (base != null) {
			// avoid synchronizing
			mechanism = (Mechanism) base.clone();
			if (mechanism.equals(Mechanism
					.get(PKCS11Constants.CKM_RSA_PKCS_OAEP))) {
				PKCS11OAEPParameterSpec spec = null;
				if (this.oaepSpec != null
						&& this.oaepSpec instanceof PKCS11OAEPParameterSpec) {
					spec = (PKCS11OAEPParameterSpec) this.oaepSpec;
				}
				
				String p = this.padding.toLowerCase();
				Mechanism digestMech;
				String prefix = "oaepwith";
				// For example "oaepwithsha-256andmgf1padding" leaves "sha-256andmgf1padding" after
				// the prefix, and the hash name is "sha-256".
				if (p.startsWith(prefix)) {
					// get algorithm and mgf from padding name
					p = p.substring(prefix.length());
					int i = p.indexOf("andmgf1padding");
					if (p.endsWith("andmgf1padding") && i != -1) {
						String alg = p.substring(0, i);
						HashMap digestMechs = getDigestMechanisms();
						AlgorithmID.getAlgorithmID(alg.toLowerCase());
						boolean found = false;
						Iterator digestIt = digestMechs.keySet().iterator();
						digestMech = null;
						// Case-insensitive search. The digest mechanism is cloned so that the copy
						// placed into the OAEP parameters is separate from the map entry.
						for (; digestIt.hasNext() && !found;) {
							String algName = (String) digestIt.next();
							if (alg.equalsIgnoreCase(algName)) {
								found = true;
								digestMech = (Mechanism) ((Mechanism) digestMechs
										.get(algName)).clone();
							}
						}
						if (digestMech == null) {
							throw new NoSuchAlgorithmException(
									"Requested hash algorithm for padding not supported: "
											+ mp);
						}
					} else {
						throw new NoSuchAlgorithmException(
								"Unknown message generation function (MGF) in requested padding: "
										+ mp);
					}
				} else {
					// Plain "oaeppadding" or "oaep" takes the hash from the spec, otherwise SHA-1.
					if (spec != null) {
						digestMech = spec.getHashAlgorithm();
					} else {
						digestMech = Mechanism
								.get(PKCS11Constants.CKM_SHA_1); // SHA-1 by default
					}
				}

				long mgf;
				long src;
				byte[] srcData;
				// A given spec supplies MGF and label source even when the hash came from the
				// padding name.
				if (spec != null) {
					mgf = spec.getMgfHashAlgorithm();
					src = spec.getOaepSourceType();
					srcData = spec.getOaepSourceData();
				} else {
					// MGF1 follows the OAEP hash for the SHA-1 and SHA-2 family. For example
					// SHA-256 gives CKG_MGF1_SHA256, while MD5 or RIPEMD fall back to
					// CKG_MGF1_SHA1.
					if (digestMech.getMechanismCode() == PKCS11Constants.CKM_SHA_1)
						mgf = PKCS11Constants.CKG_MGF1_SHA1;
					else if (digestMech.getMechanismCode() == PKCS11Constants.CKM_SHA256)
						mgf = PKCS11Constants.CKG_MGF1_SHA256;
					else if (digestMech.getMechanismCode() == PKCS11Constants.CKM_SHA384)
						mgf = PKCS11Constants.CKG_MGF1_SHA384;
					else if (digestMech.getMechanismCode() == PKCS11Constants.CKM_SHA512)
						mgf = PKCS11Constants.CKG_MGF1_SHA512;
					else
						mgf = PKCS11Constants.CKG_MGF1_SHA1;
					// Data-specified source with null data, meaning no label.
					src = PKCS11Constants.CKZ_DATA_SPECIFIED;
					srcData = null;
				}
				RSAPkcsOaepParameters params = new RSAPkcsOaepParameters(
						digestMech, mgf, src, srcData);
				mechanism.setParameters(params);
			}
		} else {
			throw new NoSuchAlgorithmException(
					"Combination of mode and padding not supported: " + mp);
		}

		return mechanism;
	}

	/**
	 * @exclude
	 */
	protected Hashtable getMechanismTable() {

		if (transformationMechanisms == null) {
			HashMap digestMechs = getDigestMechanisms();
			// Capacity estimate: modes times (paddings plus digests). The table is static, so the
			// digest map seen by the first caller decides the OAEP entries for all instances.
			Hashtable mechs = new Hashtable(modes.length
					* (paddings.length + digestMechs.size()));
			// Kept although engineSetMode replaces SSL by the default mode.
			mechs.put("ssl/pkcs1padding", Mechanism
					.get(PKCS11Constants.CKM_RSA_PKCS));
			String padding;
			String key;
			for (int i = 0; i < paddings.length; i++) { // treat padding
														// oaepwith special
				padding = paddings[i];
				// "oaepwith" expands to one entry per digest name, for example
				// "none/oaepwithsha-256andmgf1padding" and "ecb/oaepwithsha-256andmgf1padding",
				// both mapped to CKM_RSA_PKCS_OAEP.
				if (padding.equals("oaepwith")) { // add a padding for each
													// digest algorithm
					String alg;
					for (Iterator it = digestMechs.keySet().iterator(); it
							.hasNext();) {
						alg = (String) it.next();
						String oaepPadding = new StringBuffer().append(padding).append(
								alg).append("andmgf1padding").toString();
						for (int j = 0; j < modes.length; j++) {
							key = new StringBuffer().append(modes[j]).append(
									"/").append(oaepPadding).toString();
							mechs.put(key, Mechanism.get(mechanismCodes[i]));
						}
					}
				} else {
					for (int j = 0; j < modes.length; j++) {
						key = new StringBuffer().append(modes[j]).append("/")
								.append(padding).toString();
						mechs.put(key, Mechanism.get(mechanismCodes[i]));
					}
				}
			}
			transformationMechanisms = mechs;
		}
		return transformationMechanisms;
	}

	/**
	 * Return <code>true</code> if the given mode is supported by this
	 * cipher, <code>false</code> otherwise.
	 * 
	 * @param mode
	 *            the desired mode.
	 * @return true if the mode is supported, false otherwise.
	 */
	protected boolean isSupportedMode(String mode) {

		boolean result = false;
		if (mode != null) {
			// ecb, none and ssl are accepted, compared in lower case.
			if (supportedModes == null) {
				Vector vm = new Vector(1);
				vm.add("ecb");
				vm.add("none");
				vm.add("ssl");
				supportedModes = vm;
			}
			result = supportedModes.contains(mode.toLowerCase());
		}
		return result;
	}

	/**
	 * Set the mode for this cipher. This method checks whether the given mode
	 * is valid.
	 * 
	 * @param mode
	 *            the mode; SSL is interpreted as the default mode
	 * @exception NoSuchAlgorithmException
	 */
	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {

		// A null mode throws a NullPointerException here. SSL is replaced by "ECB" before the
		// support check.
		if (mode.toUpperCase(Locale.US).equalsIgnoreCase("SSL")) {
			mode = getDefaultMode();
		}

		if (isSupportedMode(mode)) {
			this.cipherMode = mode;
			// Marks the mechanism for rebuilding on the next init.
			this.modeChanged = true;
		} else {
			throw new NoSuchAlgorithmException("Mode not supported: " + mode);
		}
	}

	/**
	 * Return <code>true</code> if the given padding is supported by this
	 * cipher, <code>false</code> otherwise.
	 * 
	 * @param padding
	 *            the desired padding.
	 * @return true if the padding is supported, false otherwise.
	 */
	protected boolean isSupportedPadding(String padding) {

		boolean result = false;
		if (padding != null) {
			// Built once and shared by all instances. It holds the same lower-case padding names
			// as the mechanism table, without the mode.
			if (supportedPaddings == null) {
				HashMap digestMechs = getDigestMechanisms();
				Vector vp = new Vector(15);
				String prefix;
				for (int i = 0; i < paddings.length; i++) {
					prefix = paddings[i];
					if (prefix.equals("oaepwith")) {
						String alg;
						for (Iterator it = digestMechs.keySet().iterator(); it
								.hasNext();) {
							alg = (String) it.next();
							vp.add(new StringBuffer().append(prefix).append(
									alg).append("andmgf1padding").toString());
						}
					} else {
						vp.add(prefix);
					}
				}
				supportedPaddings = vp;
			}
			result = supportedPaddings.contains(padding.toLowerCase());
		}
		return result;
	}

}
