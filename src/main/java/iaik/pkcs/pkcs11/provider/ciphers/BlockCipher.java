package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.parameters.CcmParameters;
import iaik.pkcs.pkcs11.parameters.GcmParameters;
import iaik.pkcs.pkcs11.parameters.InitializationVectorParameters;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Abstract base class for all PKCS#11 block cipher algorithms
 * implementations.
 */
public abstract class BlockCipher extends PKCS11Cipher {

    /**
     * A hash table, mapping lower-case mode/padding identifiers to PKCS#11
     * mechanism IDs. Assigned from <code>getMechanismTable()</code> on
     * construction.
     */
    protected Hashtable mechanisms = getMechanismTable();

    /**
     * A Vector of names for basic operations modes ("ECB" and "CBC", but no
     * padding schemes.)
     */
    protected static Vector basicModes;
    /**
     * A Vector of padding scheme names.
     */
    protected static Vector paddingNames;
    /**
     * A Vector of all known and supported padding schemes. This includes
     * paddings schemes which have to be implemented in software.
     */
    protected static Vector supportedPaddings;
    /**
     * The initialization vector.
     */
    protected AlgorithmParameterSpec parameterSpec;
    /**
     * Whether initialization parameters have been set, but not yet used to
     * initialize a PKCS#11 mechanism.
     */
    protected boolean parametersPending;
    /**
     * Mode handler implementing block chaining and padding.
     */
    protected PaddingScheme modeHandler;

    /* =================== CONSTRUCTOR =================== */
    /**
     * Construct a <code>BlockCipher</code> object, assigning initial values to
     * all fields.
     */
    public BlockCipher() {
        // This runs after the field initializers, so mechanisms already holds the subclass table.
        // getBlockSize() is called before the subclass constructor body, so it must not depend on
        // subclass instance state.
        cipherMode = getDefaultMode();
        padding = getDefaultPadding();
        modeHandler = new NoPadding();
        int blockSize = getBlockSize();
        // A non-positive size is not passed on. initWithSpec() sets the block size again before
        // each operation.
        if (blockSize > 0) {
            modeHandler.setBlockSize(blockSize);
        }
    }

    protected MechanismInfo[][] getMechanismInfos() {
        if (mechanismInfos == null) {
            MechanismInfo encInfo = new MechanismInfo();
            encInfo.setEncrypt(true);

            MechanismInfo decInfo = new MechanismInfo();
            decInfo.setDecrypt(true);

            // Three rows, one per mechanism of a subclass offering three, as Cast128Cipher does. A
            // subclass with more mechanisms must override this, as AesCipher does.
            mechanismInfos = new MechanismInfo[][]{{encInfo, decInfo},
                {encInfo, decInfo}, {encInfo, decInfo}};
        }

        return mechanismInfos;
    }

    protected void checkKey(Key keyObject) throws InvalidKeyException {
        if (keyObject == null) {
            throw new NullPointerException(
                    "Argument \"keyObject\" must not be null.");
        }

        // Subclasses narrow this check to their own key type.
        if (!(keyObject instanceof SecretKey)) {
            throw new InvalidKeyException(
                    "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type SecretKey");
        }
    }

    /**
     * Initialize the <code>CipherSpi</code> with the given key, mode parameters.
     *
     * @param opMode Operating mode, one of <code>Cipher.ENCRYPT_MODE</code>,
     * <code>Cipher.DECRYPT_MODE</code>, <code>Cipher.WRAP_MODE</code>, or
     * <code>Cipher.UNWRAP_MODE</code>.
     * @param key The key for encryption/decryption.
     * @param algorithmParams The parameters for the selected algorithm.
     * @param random A source for randomness.
     * @throws InvalidKeyException If the key is not accepted.
     * @throws InvalidAlgorithmParameterException If the parameters of the key are
     * not accepted.
     */
    protected void initWithParams(int opMode, java.security.Key key, AlgorithmParameters algorithmParams, SecureRandom random) throws
            InvalidAlgorithmParameterException, InvalidKeyException {
        // convert the parameters into an algorithm parameter spec from which the
        // initialization vector can be extracted and call initWithSpec()
         
        try {
            AlgorithmParameterSpec paramSpec = null;
            
            // With no parameters, paramSpec stays null. In CBC and GCM encryption, initWithSpec()
            // then generates a random IV.
            if (algorithmParams != null) {
                paramSpec = algorithmParams.getParameterSpec(IvParameterSpec.class);
            }
            
            // Stored before initWithSpec(), so getAlgorithmParameters() reuses the caller's object
            // instead of fetching one from the delegate.
            this.algorithmParameters = algorithmParams;
            initWithSpec(opMode, key, paramSpec, random);
        } catch (InvalidParameterSpecException ex) {
            // A failed spec conversion is reported as a parameter error, the exception type init
            // declares.
            throw new InvalidAlgorithmParameterException(ex.toString());
        }
    }

    /**
     * Initialize the <code>CipherSpi</code> with the given key, mode parameters.
     *
     * @param opMode Operating mode, one of <code>Cipher.ENCRYPT_MODE</code>,
     * <code>Cipher.DECRYPT_MODE</code>, <code>Cipher.WRAP_MODE</code>, or
     * <code>Cipher.UNWRAP_MODE</code>.
     * @param key The key for encryption/decryption.
     * @param paramSpec The parameters for the selected algorithm.
     * @param random A source for randomness.
     * @throws InvalidKeyException If the key is not accepted.
     * @throws InvalidAlgorithmParameterException If the parameters of the key are
     * not accepted.
     */
    protected void initWithSpec(int opMode, java.security.Key key,
            AlgorithmParameterSpec paramSpec, SecureRandom random) throws
            InvalidAlgorithmParameterException, InvalidKeyException {
        // Any other operation mode is rejected at the end with IAIKPkcs11Exception.
        if ((opMode == Cipher.ENCRYPT_MODE) || (opMode == Cipher.WRAP_MODE)
                || (opMode == Cipher.DECRYPT_MODE)
                || (opMode == Cipher.UNWRAP_MODE)) {
            if (!(key instanceof IAIKPKCS11SecretKey)) {
                throw new InvalidKeyException(
                        "key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey!");
            }
            // Wrapping works only with the NoPadding handler. A software padding such as
            // ISO10126Padding is refused here, before any key or mode is stored.
            if ((opMode == Cipher.WRAP_MODE)
                    || (opMode == Cipher.UNWRAP_MODE)) {
                // need to check if we can wrap and unwrap
                if (!(modeHandler instanceof NoPadding)
                        || padding.equalsIgnoreCase("ISO10126Padding")) {
                    throw new InvalidKeyException(
                            "Wrap or unwrap mode not supported for padding " + padding);
                }
            }
            IAIKPKCS11SecretKey p11Key = (IAIKPKCS11SecretKey) key;
            Key keyObject = p11Key.getKeyObject();
            checkKey(keyObject);
            // An unwrap spec carries a key template and an inner IV. The template is kept, and
            // only the IV goes through the mode checks below.
            if (paramSpec instanceof PKCS11UnwrapKeySpec) {
                unwrapSpec = (PKCS11Spec) paramSpec;
                keyTemplate = ((PKCS11UnwrapKeySpec) paramSpec).getKeyTemplate();
                paramSpec = ((PKCS11UnwrapKeySpec) paramSpec).getIV();
            }
            // Modes other than ECB, CBC, CCM and GCM pass through without any parameter check.
            if (cipherMode.equalsIgnoreCase("ecb")) {
                // provide no IV spec in ECB mode
                if (paramSpec != null) {
                    // ECB takes no IV, so any spec is an error rather than being ignored.
                    throw new InvalidAlgorithmParameterException(
                            "AlgorithmParameterSpec not supported in ECB mode, "
                            + "but parameterSpecs is: " + paramSpec);
                }
            } else if (cipherMode.equalsIgnoreCase("cbc")) {
                // provide IV spec in CBC mode
                if (opMode == Cipher.ENCRYPT_MODE && paramSpec == null) {
                    // Generate random IV and hope the programmer knows what he's
                    // doing...

                    SecureRandom rand = getDelegate().getSecureRandom(null);
                    // An IV is generated only for encryption; decryption must be given the IV used
                    // to encrypt. The random argument is not used, since the IV comes from the
                    // delegate's SecureRandom. Its length is one block, e.g. 16 bytes for AES.
                    int blockSize = getBlockSize();
                    if (blockSize < 0) {
                        throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
                    }
                    byte[] iv = new byte[blockSize];
                    rand.nextBytes(iv);
                    paramSpec = new IvParameterSpec(iv);
                }
                if ((paramSpec == null)
                        || !(paramSpec instanceof IvParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(
                            "AlgorithmParameterSpec IvParameterSpec required in CBC mode, "
                            + "but parameterSpecs is: " + paramSpec);
                }
            } else if (cipherMode.equalsIgnoreCase("ccm")) {
                // provide IV spec in CCM mode
                if (opMode == Cipher.ENCRYPT_MODE && paramSpec instanceof PKCS11CCMParameterSpec
                        && ((PKCS11CCMParameterSpec) paramSpec).getIV() == null) {
                    // Generate random IV and hope the programmer knows what he's
                    // doing...

                    SecureRandom rand = getDelegate().getSecureRandom(null);
                    // CCM generates an IV only when a CCM spec is passed with a null IV. The
                    // rebuilt spec keeps the caller's additional data, data length and MAC length.
                    int blockSize = getBlockSize();
                    if (blockSize < 0) {
                        throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
                    }
                    byte[] iv = new byte[12]; // CCM nonces are 7 to 13 bytes
                    rand.nextBytes(iv);
                    byte[] aad = ((PKCS11CCMParameterSpec) paramSpec).getAdditionalData();
                    long dataLen = ((PKCS11CCMParameterSpec) paramSpec).getDataLen();
                    long tagBits = ((PKCS11CCMParameterSpec) paramSpec).getMacLen();

                    paramSpec = new PKCS11CCMParameterSpec(iv, aad, dataLen, tagBits);
                }

                if ((paramSpec == null)
                        || !(paramSpec instanceof PKCS11CCMParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(
                            "AlgorithmParameterSpec " + PKCS11CCMParameterSpec.class.getName() + " required in CCM mode"
                            + ", but parameterSpecs is: " + paramSpec);
                }
            } else if (cipherMode.equalsIgnoreCase("gcm")) {
                // provide IV spec in GCM mode
                if (opMode == Cipher.ENCRYPT_MODE && paramSpec == null) {
                    // Generate random IV and hope the programmer knows what he's
                    // doing...

                    SecureRandom rand = getDelegate().getSecureRandom(null);
                    // GCM with no spec at all gets a block-sized random IV, no additional data and
                    // a 96-bit tag.
                    int blockSize = getBlockSize();
                    if (blockSize < 0) {
                        throw new InvalidAlgorithmParameterException("No IV specified and unknown block size of cipher");
                    }
                    byte[] iv = new byte[blockSize];
                    rand.nextBytes(iv);
                    long tagBits = 96;
                    paramSpec = new PKCS11GCMParameterSpec(iv, null, tagBits);
                }
                if ((paramSpec == null)
                        || !(paramSpec instanceof PKCS11GCMParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(
                            "AlgorithmParameterSpec " + PKCS11GCMParameterSpec.class.getName() + " required in GCM mode"
                            + ", but parameterSpecs is: " + paramSpec);
                }
            }
            // The key, operation mode and spec are assigned only after all checks above have
            // passed.
            providerKey = p11Key;
            pkcs11Key = keyObject;
            operationMode = opMode;
            parameterSpec = paramSpec; // random doesn't matter

            // Forces updateMechanism() to rebuild even when mode and padding are unchanged, so the
            // new IV reaches the mechanism.
            parametersPending = true;
            activeMechanism = updateMechanism();
            // Set after updateMechanism(), because createMechanism() may have swapped in a new
            // ISO10126Padding handler.
            modeHandler.setBlockSize(getBlockSize());

            // Checked before startOperation(), so no device operation starts for an unsupported
            // combination.
            if (activeMechanism == null) {
                throw new IAIKPkcs11Exception(
                            "The currently selected combination of mode and "
                            + "padding is not supported: " + cipherMode + "/" + padding);
            }

            startOperation();
        } else {
            throw new IAIKPkcs11Exception("Unknown operation mode: " + opMode);
        }
    }

    /**
     * Return the parameters for the last cipher operation created, if any.
     *
     * @return The <code>AlgorithmParameters</code> object. May be
     * <code>null</code>.
     * @exception IAIKPkcs11Exception If no delegate can be found or if the
     * algorithm parameters could not be obtained.
     */
    protected AlgorithmParameters getAlgorithmParameters() {
     
        // Without a spec, this returns whatever algorithmParameters holds: the caller's object
        // from initWithParams(), one created earlier, or null.
        if (parameterSpec != null) {
            if (algorithmParameters == null) {
                AlgorithmParameters ap = getDelegate().getParameters(
                        getAlgorithmName());
                if (ap == null) {
                    throw new IAIKPkcs11Exception(
                            "No algorithm parameters implementation available from software delegate");
                }
                algorithmParameters = ap;
                try {
                    // Loads the current spec, including any IV generated in initWithSpec(). An
                    // AlgorithmParameters object takes only one init, so only a new one gets it.
                    algorithmParameters.init(parameterSpec);
                } catch (InvalidParameterSpecException ex) {
                    throw new IAIKPkcs11Exception(
                            "Could not convert IV parameter spec to parameters: " + ex);
                }
            }
        }
        return algorithmParameters;
    }

    /**
     * Returns the size of the given key in bits.
     *
     * @param key
     * the <CODE>Key</CODE> object for which the size is wanted.
     * @return The key size in bits.
     */
    protected abstract int getKeySize(java.security.Key key);

    /**
     * Returns the block size of the block algorithm implemented by this
     * <code>CipherSpi</code>.
     *
     * @return The block size of the selected algorithm.
     */
    protected abstract int getBlockSize();

    /**
     * Return the initialization vector for the last cipher operation.
     *
     * @return The IV. May be <code>null</code>.
     */
    protected byte[] getIV() {
        // Null in ECB mode, where initWithSpec() rejects any spec.
        if (parameterSpec instanceof PKCS11CCMParameterSpec) {
            return ((PKCS11CCMParameterSpec) parameterSpec).getIV();
        }
        return (parameterSpec != null)
                ? ((IvParameterSpec) parameterSpec).getIV() : null;

    }

    /**
     * Returns the default mode to be used for the block cipher.
     *
     * @return The name of the default mode. Must never be <code>null</code>.
     */
    protected String getDefaultMode() {
        return "ECB";
    }

    /**
     * Returns a hash table mapping lower-case mode/padding names to the
     * corresponding mechanism objects.
     *
     * @return The mappings. Should never be <code>null</code>.
     */
    protected abstract Hashtable getMechanismTable();

    /**
     * Returns the default padding scheme to be used.
     *
     * @return The name of the default padding. Must never be <code>null</code>.
     */
    protected String getDefaultPadding() {
        return "NoPadding";
    }

    /**
     * Returns the PKCS#11 mechanism of the default mode and padding.
     *
     * @return The default mechanism as a pkcs11wrapper <code>Mechanism</code>
     * object.
     */
    protected abstract Mechanism getMechanism();

    /**
     * Returns the PKCS#11 mechanism of the currently selected mode and padding.
     *
     * @return The currently selected mechanism as a pkcs11wrapper
     * <code>Mechanism</code> object, or <code>null</code> if the combination of
     * mode and padding is not supported.
     */
    protected Mechanism updateMechanism() {
        Mechanism mechanism = null;
        // Rebuilds only when mode, padding or parameters have changed. Otherwise the cached
        // activeMechanism is returned unchanged.
        if (modeChanged || paddingChanged || parametersPending) {

            try {
                // An unsupported combination yields null here, and initWithSpec() turns that into
                // an exception.
                mechanism = createMechanism();
            } catch (NoSuchAlgorithmException e) {
                // unsupported combination, the mechanism stays null
            }
            if ((mechanism != null) && cipherMode.equalsIgnoreCase("cbc")
                    && this.parameterSpec != null) {
                byte[] iv = ((IvParameterSpec) this.parameterSpec).getIV();
                // CBC carries only the IV. ECB mechanisms get no parameters.
                mechanism.setParameters(new InitializationVectorParameters(iv));
            }
            if (mechanism != null && cipherMode.equalsIgnoreCase("gcm")
                    && this.parameterSpec != null) {
                if (!(this.parameterSpec instanceof PKCS11GCMParameterSpec)) {
                    throw new IllegalArgumentException("Illegal ParameterSpec! Use GCMParameterSpec for AES in GCM mode");
                }
                PKCS11GCMParameterSpec spec = (PKCS11GCMParameterSpec) this.parameterSpec;
                byte[] iv = spec.getIV();
                byte[] aad = spec.getAdditionalData();
                long tLen = spec.getTagBits();
                // GCM parameters take the IV, the additional data (which may be null) and the tag
                // length as held in the spec.
                mechanism.setParameters(new GcmParameters(iv, aad, tLen));
            }
            if (mechanism != null && cipherMode.equalsIgnoreCase("ccm")
                    && this.parameterSpec != null) {
                if (!(this.parameterSpec instanceof PKCS11CCMParameterSpec)) {
                    throw new IllegalArgumentException("Illegal ParameterSpec! Use CCMParameterSpec for AES in CCM mode");
                }
                PKCS11CCMParameterSpec spec = (PKCS11CCMParameterSpec) this.parameterSpec;
                byte[] iv = spec.getIV();
                byte[] aad = spec.getAdditionalData();
                long dataLength = spec.getDataLen();
                long tagBits = spec.getMacLen();
                // Note the CcmParameters argument order: data length first, then IV, additional
                // data and MAC length.
                mechanism.setParameters(new CcmParameters(dataLength, iv, aad, tagBits));
            }

            // The flags are cleared even when the mechanism is null, so later calls return null
            // until mode, padding or parameters change.
            activeMechanism = mechanism;
            modeChanged = false;
            paddingChanged = false;
            parametersPending = false;
        }

        return activeMechanism;
    }

    /**
     * creates the PKCS#11 mechanism depending on mode and padding.
     *
     * @return The currently selected mechanism as a pkcs11wrapper
     * <code>Mechanism</code> object.
     * @exception NoSuchAlgorithmException if the combination of mode and padding
     * is not supported.
     */
    protected Mechanism createMechanism() throws NoSuchAlgorithmException {
        Mechanism mechanism = null;
        // try to get the mechanism and verify that it is supported
        String transformation = null;
        {
            StringBuffer buffer = new StringBuffer(16);
            buffer.append(this.cipherMode);
            buffer.append('/');
            buffer.append(this.padding);
            // E.g. mode "CBC" and padding "PKCS5Padding" give "cbc/pkcs5padding", so table keys
            // must be lower case.
            transformation = buffer.toString().toLowerCase();
        }
        String noPaddingTransformation = null;
        {
            StringBuffer buffer = new StringBuffer(16);
            buffer.append(this.cipherMode);
            buffer.append('/');
            // Fallback key for paddings done in software on top of the unpadded mechanism, e.g.
            // "cbc/nopadding".
            buffer.append("NoPadding");
            noPaddingTransformation = buffer.toString().toLowerCase();
        }
        if (mechanisms.containsKey(transformation)) {
            Mechanism m = (Mechanism) mechanisms.get(transformation);
            if (m == null) {
                throw new NoSuchAlgorithmException(
                        "Combination of mode and padding not supported: " + transformation);
            }
            // Works on a clone, so parameters set in updateMechanism() go on the copy and not on
            // the entry shared through the static table.
            mechanism = (Mechanism) m.clone();
        } else if (mechanisms.containsKey(noPaddingTransformation)) {
            Mechanism m = (Mechanism) mechanisms.get(noPaddingTransformation);
            if (m == null) {
                throw new NoSuchAlgorithmException(
                        "Combination of mode and padding not supported: " + transformation);
            }
            mechanism = (Mechanism) m.clone();

            // The fallback is taken only for this exact padding name, which the mode handler then
            // applies in software. Any other padding without its own table entry is rejected. For
            // example, AES "ecb/pkcs5padding" passes isSupportedPadding() but fails here.
            if (padding.toLowerCase().equals("iso10126padding")) {
                modeHandler = new ISO10126Padding();
                int blockSize = getBlockSize();
                if (blockSize > 0) {
                    modeHandler.setBlockSize(blockSize);
                }
            } else {
                throw new NoSuchAlgorithmException(
                        "Combination of mode and padding not supported: " + transformation);
            }
        } else {
            throw new NoSuchAlgorithmException(
                    "Combination of mode and padding not supported: " + transformation);
        }
        return mechanism;
    }

    /**
     * Returns whether the specified mode is supported by this cipher
     * implementation.
     *
     * @return True if the specified mode is supported. The default implementation
     * supports "ECB" and "CBC".
     */
    protected boolean isSupportedMode(String modeName) {
        boolean supported = false;
        if (modeName != null) {
            if (basicModes == null) {
                Vector basics = new Vector(2);
                basics.add("ecb");
                basics.add("cbc");
                basicModes = basics;
            }
            // The name is lowercased before the lookup. AesCipher overrides this method to add GCM
            // and CCM.
            supported = basicModes.contains(modeName.toLowerCase());
        }
        return supported;
    }

    /**
     * Returns whether the specified padding scheme is supported by this cipher
     * implementation.
     *
     * @return True if the specified padding is supported. The default
     * implementation supports "NOPadding" and "PKCS5Padding".
     */
    protected boolean isSupportedPadding(String paddingName) {
        boolean supported = false;
        if (paddingName != null) {
            if (paddingNames == null) {
                Vector padds = new Vector(2);
                padds.add("nopadding");
                padds.add("pkcs5padding");
                paddingNames = padds;
            }
            supported = paddingNames.contains(paddingName.toLowerCase());
        }
        if (!supported) {
            // Names outside the basic list are checked against the static list of software
            // paddings.
            supported = isKnownPadding(paddingName);
        }
        return supported;
    }

    /* =================== STATIC METHODS =================== */
    /**
     * Returns whether the specified padding scheme is supported by any of
     * the block cipher implementations in this package. This method is needed for
     * the algorithm parsing done by Cipher.getInstance(), which allows for
     * unsupported padding schemes since it only checks for PKCS5Padding or
     * NoPadding at this time.
     *
     * @return True if the specified padding is supported.
     */
    protected static boolean isKnownPadding(String paddingName) {
        boolean supported = false;
        if (paddingName != null) {
            if (supportedPaddings == null) {
                // Entries must be lower case, since the lookup lowercases the name. The list holds
                // the NoPadding name and every ISO10126Padding alias.
                Vector padds = new Vector(2);
                padds.add(NoPadding.NOPADDING_NAME);
                for (String alias : ISO10126Padding.aliases) {
                    padds.add(alias);
                }
                supportedPaddings = padds;
            }
            supported = supportedPaddings.contains(paddingName.toLowerCase());
        }
        return supported;
    }

    /**
     * Processes a part of the data. When encrypting or wrapping, the input is
     * first passed through the mode handler and then to the PKCS#11 device;
     * otherwise the output of the PKCS#11 device is passed through the mode
     * handler.
     *
     * @param buffer the buffer to read the input data from.
     * @param offset the start offset of the data to be processed.
     * @param len The length of the data to be processed.
     */
    protected byte[] update(byte[] buffer, int offset,
            int len) {
        if (buffer == null) {
            throw new NullPointerException(
                    "Argument \"data\" must not be null.");
        }
        if ((offset + len) > buffer.length) {
            throw new IllegalArgumentException(
                    "Arguments must satisfy ((offset + length) <= data.length).");
        }

        byte[] result = null;
        // Order matters because padding applies to plaintext. Encryption pads before the device,
        // and decryption unpads after it.
        if (operationMode == Cipher.ENCRYPT_MODE
                || operationMode == Cipher.WRAP_MODE) {
            // process the (private) padded blocks
            result = modeHandler.update(buffer, offset, len);
            // process through the PKCS#11 device
            result = super.update(result, 0, result.length);
        } else {
            result = super.update(buffer, offset, len);
            // process the (private) padded blocks
            result = modeHandler.updateDecrypt(result, 0, result.length);
        }

        return result;
    }

    /**
     * Finishes a multiple part operation by processing all remaining data.
     *
     * @param in The buffer with the input data to be processed.
     * @param inOffset The offset of the data to be processed.
     * @param inLength The length of the data to be processed.
     * @exception IAIKPkcs11Exception If there is an error in the underlying
     * PKCS#11 module.
     */
    protected byte[] doFinal(byte[] in, int inOffset,
            int inLength) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
        // A null input is allowed and means there is no further data.
        if ((in != null) && ((inOffset + inLength) > in.length)) {
            throw new IllegalArgumentException(
                    "Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
        }

        byte[] result = null;
        if (operationMode == Cipher.ENCRYPT_MODE
                || operationMode == Cipher.WRAP_MODE) {
            result = modeHandler.doFinal(in, inOffset, inLength);
            // A null from the handler's doFinal() still finishes the device operation, with empty input.
            if (result != null) {
                result = super.doFinal(result, 0, result.length);
            } else {
                result = super.doFinal(null, 0, 0);
            }
        } else {
            result = super.doFinal(in, inOffset, inLength);
            if (result != null) {
                result = modeHandler.doFinalDecrypt(result, 0, result.length);
            } else {
                // A null device result still reaches doFinalDecrypt(), so the handler can complete its
                // final step.
                result = modeHandler.doFinalDecrypt(null, 0, 0);
            }
        }
        return result;
    }
    
}
