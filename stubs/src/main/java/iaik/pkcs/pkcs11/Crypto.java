/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.*;

import iaik.pkcs.pkcs11.objects.*;
import iaik.pkcs.pkcs11.parameters.*;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import iaik.security.random.SecRandom;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.*;
import org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.spec.AEADParameterSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;

/** The token's crypto engine: mechanisms, their functions, key checks and the operations (BouncyCastle). */
class Crypto {
  /** Functions: the bit numbers of MechanismInfo's flags. */
  static final int ENCRYPT = 0, DECRYPT = 1, DIGEST = 2, SIGN = 3, VERIFY = 4, RECOVER = 5, WRAP = 6, UNWRAP = 7,
      GENERATE = 8, GENERATE_PAIR = 9;
  /** Every mechanism the token implements with the functions it offers. */
  static final Map<Long, MechanismInfo> IMPLEMENTED = new HashMap<Long, MechanismInfo>();
  private static final Provider BC = new BouncyCastleProvider();

  static {
    long[] codes = { CKM_AES_KEY_GEN, CKM_AES_ECB, CKM_AES_CBC, CKM_AES_CBC_PAD, CKM_AES_GCM, CKM_AES_CCM,
        CKM_CAST128_KEY_GEN, CKM_CAST128_ECB, CKM_CAST128_CBC, CKM_CAST128_CBC_PAD, CKM_RSA_PKCS_KEY_PAIR_GEN,
        CKM_RSA_PKCS, CKM_RSA_X_509, CKM_RSA_PKCS_OAEP, CKM_RSA_9796, CKM_EC_KEY_PAIR_GEN, CKM_ECDSA, CKM_MD2,
        CKM_MD5, CKM_SHA_1, CKM_RIPEMD128, CKM_RIPEMD160, CKM_SHA256, CKM_SHA384, CKM_SHA512 };
    String[] functions = { "G", "EDWU", "EDWU", "EDWU", "ED", "ED", "G", "ED", "ED", "ED", "P", "EDSVRWU", "EDSVR",
        "EDWU", "SVR", "P", "SV", "H", "H", "H", "H", "H", "H", "H", "H" };
    for (int i = 0; i < codes.length; i++) {
      int flags = 0;
      for (char c : functions[i].toCharArray()) {
        flags |= 1 << "EDHSVRWUGP".indexOf(c);
      }
      IMPLEMENTED.put(codes[i], new MechanismInfo(flags));
    }
  }

  /** The key type a mechanism works with: "AES", "CAST5", "RSA", "EC", or null for digests. */
  private static String keyType(long code) {
    if (code >= CKM_AES_KEY_GEN && code <= CKM_AES_CCM) {
      return "AES";
    }
    if (code >= CKM_CAST128_KEY_GEN && code <= CKM_CAST128_CBC_PAD) {
      return "CAST5";
    }
    if (code <= CKM_RSA_PKCS_OAEP) {
      return "RSA";
    }
    return code == CKM_EC_KEY_PAIR_GEN || code == CKM_ECDSA ? "EC" : null;
  }

  private static String keyType(Object material) {
    return material instanceof SecretKeySpec ? ((SecretKeySpec) material).getAlgorithm()
        : material instanceof RSAKeyParameters ? "RSA" : "EC";
  }

  private static boolean isPrivate(Object material) {
    return material instanceof SecretKeySpec || material instanceof RSAKeyParameters
        && ((RSAKeyParameters) material).isPrivate() || material instanceof ECPrivateKeyParameters;
  }

  static Digest digest(long code) {
    switch (code == (int) code ? (int) code : -1) {
      case (int) CKM_MD2: return new MD2Digest();
      case (int) CKM_MD5: return new MD5Digest();
      case (int) CKM_SHA_1: return new SHA1Digest();
      case (int) CKM_RIPEMD128: return new RIPEMD128Digest();
      case (int) CKM_RIPEMD160: return new RIPEMD160Digest();
      case (int) CKM_SHA256: return new SHA256Digest();
      case (int) CKM_SHA384: return new SHA384Digest();
      case (int) CKM_SHA512: return new SHA512Digest();
      default: throw new PKCS11Exception(CKR_MECHANISM_PARAM_INVALID);
    }
  }

  private static void fail(long code) {
    throw new PKCS11Exception(code);
  }

  /** Checks that the mechanism is offered for the function and the user is logged in if the token requires it. */
  private static void checkMechanism(Token t, Mechanism m, int function, boolean needsUser) {
    if (m == null) {
      fail(CKR_ARGUMENTS_BAD);
    }
    if ((t.info(m.getMechanismCode()).flags & (1 << function)) == 0) {
      fail(CKR_MECHANISM_INVALID);
    }
    if (needsUser && t.loginRequired && t.loggedIn != Token.USER) {
      fail(CKR_USER_NOT_LOGGED_IN);
    }
  }

  /** Starts an operation of a function with a mechanism and key (null for digests). */
  static Op init(Token t, Mechanism m, Key key, int function) {
    synchronized (t) {
      Object k = function == DIGEST ? null : t.material(key);
      checkMechanism(t, m, function, isPrivate(k));
      long code = m.getMechanismCode();
      Op op = new Op(function);
      if (function == DIGEST) {
        op.digest = digest(code);
        return op;
      }
      if (!keyType(code).equals(keyType(k))) {
        fail(CKR_KEY_TYPE_INCONSISTENT);
      }
      boolean enc = function == ENCRYPT || function == SIGN || function == WRAP;
      // Here a key's permission comes from its class alone: private keys may decrypt, sign and
      // unwrap, public keys only the other functions, and secret keys any of them. A PKCS#11 token
      // also refuses with CKR_KEY_FUNCTION_NOT_PERMITTED when the key's CKA_ENCRYPT, CKA_SIGN or a
      // similar attribute is false.
      if (!(k instanceof SecretKeySpec) && isPrivate(k) != (function == DECRYPT || function == SIGN
          || function == UNWRAP)) {
        fail(CKR_KEY_FUNCTION_NOT_PERMITTED);
      }
      Parameters p = m.getParameters();
      try {
        if (k instanceof SecretKeySpec) {
          initCipher(op, (SecretKeySpec) k, code, p, enc);
        } else if (k instanceof ECKeyParameters) {
          op.ec = (ECKeyParameters) k;
        } else {
          RSAKeyParameters rsa = (RSAKeyParameters) k;
          op.rsaKey = rsa;
          if (code == CKM_RSA_PKCS) {
            op.rsa = new PKCS1Encoding(new RSABlindedEngine());
          } else if (code == CKM_RSA_9796) {
            op.rsa = new ISO9796d1Encoding(new RSABlindedEngine());
          } else if (code == CKM_RSA_PKCS_OAEP) {
            if (!(p instanceof RSAPkcsOaepParameters)) {
              fail(CKR_MECHANISM_PARAM_INVALID);
            }
            RSAPkcsOaepParameters o = (RSAPkcsOaepParameters) p;
            long mgf = o.getMaskGenerationFunction();
            if (o.getHashAlgorithm() == null || o.getSource() != CKZ_DATA_SPECIFIED || mgf < CKG_MGF1_SHA1
                || mgf > CKG_MGF1_SHA512) {
              fail(CKR_MECHANISM_PARAM_INVALID);
            }
            long[] mgfHash = { CKM_SHA_1, CKM_SHA256, CKM_SHA384, CKM_SHA512 };
            op.rsa = new OAEPEncoding(new RSABlindedEngine(), digest(o.getHashAlgorithm().getMechanismCode()),
                digest(mgfHash[(int) mgf - 1]), o.getSourceData());
          }
          if (op.rsa != null) {
            op.rsa.init(enc, new ParametersWithRandom(rsa, SecRandom.getDefault()));
          }
        }
      } catch (GeneralSecurityException e) {
        fail(e instanceof java.security.InvalidKeyException ? CKR_KEY_SIZE_RANGE : CKR_MECHANISM_PARAM_INVALID);
      } catch (IllegalArgumentException e) {
        fail(CKR_MECHANISM_PARAM_INVALID);
      }
      return op;
    }
  }

  /** Sets up a JCA cipher (BouncyCastle) for an AES or CAST-128 mechanism. */
  private static void initCipher(Op op, SecretKeySpec k, long code, Parameters p, boolean enc)
      throws GeneralSecurityException {
    String alg = k.getAlgorithm();
    AlgorithmParameterSpec spec = null;
    String mode = "/ECB/NoPadding";
    if (code == CKM_AES_CBC || code == CKM_AES_CBC_PAD || code == CKM_CAST128_CBC || code == CKM_CAST128_CBC_PAD) {
      byte[] iv = p instanceof InitializationVectorParameters ? ((InitializationVectorParameters) p)
          .getInitializationVector() : null;
      if (iv == null || iv.length != (alg.equals("AES") ? 16 : 8)) {
        fail(CKR_MECHANISM_PARAM_INVALID);
      }
      spec = new IvParameterSpec(iv);
      mode = code == CKM_AES_CBC || code == CKM_CAST128_CBC ? "/CBC/NoPadding" : "/CBC/PKCS5Padding";
    } else if (code == CKM_AES_GCM) {
      GcmParameters g = p instanceof GcmParameters ? (GcmParameters) p : null;
      if (g == null || g.getIv() == null || g.getIv().length == 0) {
        fail(CKR_MECHANISM_PARAM_INVALID);
      }
      spec = new AEADParameterSpec(g.getIv(), (int) g.getTagBits(), g.getAad());
      mode = "/GCM/NoPadding";
    } else if (code == CKM_AES_CCM) {
      CcmParameters c = p instanceof CcmParameters ? (CcmParameters) p : null;
      if (c == null || c.getNonce() == null || c.getNonce().length < 7 || c.getNonce().length > 13
          || c.getMacLen() < 4 || c.getMacLen() > 16 || c.getMacLen() % 2 != 0) {
        fail(CKR_MECHANISM_PARAM_INVALID);
      }
      spec = new AEADParameterSpec(c.getNonce(), (int) c.getMacLen() * 8, c.getAad());
      mode = "/CCM/NoPadding";
    }
    op.cipher = Cipher.getInstance(alg + mode, BC);
    op.cipher.init(enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, spec, SecRandom.getDefault());
    op.bufferAll = !enc && spec instanceof AEADParameterSpec;
  }

  /** Encrypts the value of a secret key with a wrapping key. */
  static byte[] wrap(Token t, Mechanism m, Key wrappingKey, Key key) {
    synchronized (t) {
      Object k = t.material(key);
      // Only secret keys can be wrapped here, and this code checks neither CKA_EXTRACTABLE on the
      // key nor CKA_WRAP on the wrapping key. PKCS#11 also lets private keys be wrapped and
      // refuses an unextractable key with CKR_KEY_UNEXTRACTABLE.
      if (!(k instanceof SecretKeySpec)) {
        fail(CKR_KEY_NOT_WRAPPABLE);
      }
      Op op = init(t, m, wrappingKey, WRAP);
      try {
        return op.doFinal(((SecretKeySpec) k).getEncoded());
      } catch (PKCS11Exception e) {
        throw e.getErrorCode() == CKR_DATA_LEN_RANGE ? new PKCS11Exception(CKR_KEY_SIZE_RANGE) : e;
      }
    }
  }

  /** Decrypts a wrapped key value into a new secret key of the template's type (AES or CAST-128). */
  static Key unwrap(Token t, Mechanism m, Key unwrappingKey, byte[] wrapped, Key template) {
    synchronized (t) {
      Op op = init(t, m, unwrappingKey, UNWRAP);
      // Only AES and CAST-128 secret keys can be made, and of the template only its type and
      // CKA_VALUE_LEN are used. PKCS#11 C_UnwrapKey can also unwrap private keys, and it applies
      // the template's other attributes to the new key.
      if (!(template instanceof AESSecretKey || template instanceof CAST128SecretKey)) {
        fail(CKR_TEMPLATE_INCOMPLETE);
      }
      byte[] value = null;
      try {
        value = op.doFinal(wrapped);
      } catch (PKCS11Exception e) {
        fail(CKR_WRAPPED_KEY_INVALID);
      }
      Long len = ((SecretKey) template).getValueLen().getLongValue();
      if (len != null) {
        if (len > value.length) {
          fail(CKR_WRAPPED_KEY_INVALID);
        }
        value = Arrays.copyOf(value, len.intValue());
      }
      SecretKey key = template instanceof AESSecretKey ? new AESSecretKey() : new CAST128SecretKey();
      if (!validLength(key, value.length)) {
        fail(CKR_WRAPPED_KEY_INVALID);
      }
      return store(t, key, value);
    }
  }

  private static boolean validLength(SecretKey key, long len) {
    return key instanceof AESSecretKey ? len == 16 || len == 24 || len == 32 : len >= 5 && len <= 16;
  }

  private static SecretKey store(Token t, SecretKey key, byte[] value) {
    key.getValueLen().setLongValue((long) value.length);
    t.store(key, new SecretKeySpec(value, key instanceof AESSecretKey ? "AES" : "CAST5"));
    return key;
  }

  /** Generates an AES or CAST-128 key of the template's value length. */
  static SecretKey generateKey(Token t, Mechanism m, SecretKey template) {
    synchronized (t) {
      checkMechanism(t, m, GENERATE, true);
      // Only CKA_VALUE_LEN is taken from the template, and the returned key is a fresh object
      // without the template's other attributes, which a PKCS#11 token would apply to the new key.
      SecretKey key = m.getMechanismCode() == CKM_AES_KEY_GEN ? new AESSecretKey() : new CAST128SecretKey();
      Long len = template == null ? null : template.getValueLen().getLongValue();
      if (len == null) {
        fail(CKR_TEMPLATE_INCOMPLETE);
      }
      if (!validLength(key, len)) {
        fail(CKR_KEY_SIZE_RANGE);
      }
      byte[] value = new byte[len.intValue()];
      SecRandom.getDefault().nextBytes(value);
      return store(t, key, value);
    }
  }

  /** Generates an RSA key pair (modulus bits, optional public exponent) or an EC key pair on a named curve. */
  static KeyPair generateKeyPair(Token t, Mechanism m, PublicKey publicTemplate, PrivateKey privateTemplate) {
    synchronized (t) {
      checkMechanism(t, m, GENERATE_PAIR, true);
      PublicKey pub;
      PrivateKey priv;
      AsymmetricCipherKeyPair pair;
      // privateTemplate is never read, and of publicTemplate only CKA_MODULUS_BITS and
      // CKA_PUBLIC_EXPONENT (RSA) or CKA_EC_PARAMS (EC) are used. PKCS#11 C_GenerateKeyPair
      // applies both templates to the new objects.
      if (m.getMechanismCode() == CKM_RSA_PKCS_KEY_PAIR_GEN) {
        Long bits = publicTemplate instanceof RSAPublicKey
            ? ((RSAPublicKey) publicTemplate).getModulusBits().getLongValue() : null;
        if (bits == null) {
          fail(CKR_TEMPLATE_INCOMPLETE);
        }
        if (bits < 512 || bits > 8192) {
          fail(CKR_KEY_SIZE_RANGE);
        }
        byte[] e = ((RSAPublicKey) publicTemplate).getPublicExponent().getByteArrayValue();
        RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
        gen.init(new RSAKeyGenerationParameters(e == null ? BigInteger.valueOf(65537) : new BigInteger(1, e),
            SecRandom.getDefault(), bits.intValue(), 100));
        pair = gen.generateKeyPair();
        RSAKeyParameters p = (RSAKeyParameters) pair.getPublic();
        RSAPublicKey rsaPub = new RSAPublicKey();
        rsaPub.getModulus().setByteArrayValue(BigIntegers.asUnsignedByteArray(p.getModulus()));
        rsaPub.getPublicExponent().setByteArrayValue(BigIntegers.asUnsignedByteArray(p.getExponent()));
        rsaPub.getModulusBits().setLongValue((long) p.getModulus().bitLength());
        RSAPrivateKey rsaPriv = new RSAPrivateKey();
        rsaPriv.getModulus().setByteArrayValue(rsaPub.getModulus().getByteArrayValue());
        pub = rsaPub;
        priv = rsaPriv;
      } else {
        byte[] params = publicTemplate instanceof ECPublicKey
            ? ((ECPublicKey) publicTemplate).getEcdsaParams().getByteArrayValue() : null;
        if (params == null) {
          fail(CKR_TEMPLATE_INCOMPLETE);
        }
        ASN1ObjectIdentifier oid = null;
        X9ECParameters x9 = null;
        try {
          oid = ASN1ObjectIdentifier.getInstance(params);
          x9 = ECNamedCurveTable.getByOID(oid);
        } catch (IllegalArgumentException e) {
          // not a named curve: refused below
        }
        // Only curves named by an OID that BouncyCastle's table knows are accepted. In PKCS#11,
        // CKA_EC_PARAMS may also hold explicit curve parameters, which this code refuses with
        // CKR_CURVE_NOT_SUPPORTED.
        if (x9 == null) {
          fail(CKR_CURVE_NOT_SUPPORTED);
        }
        ECKeyPairGenerator gen = new ECKeyPairGenerator();
        gen.init(new ECKeyGenerationParameters(new ECNamedDomainParameters(oid, x9), SecRandom.getDefault()));
        pair = gen.generateKeyPair();
        ECPublicKey ecPub = new ECPublicKey();
        ecPub.getEcdsaParams().setByteArrayValue(params);
        try {
          ecPub.getEcPoint().setByteArrayValue(new DEROctetString(((ECPublicKeyParameters) pair.getPublic()).getQ()
              .getEncoded(false)).getEncoded());
        } catch (java.io.IOException e) {
          fail(CKR_GENERAL_ERROR);
        }
        ECPrivateKey ecPriv = new ECPrivateKey();
        ecPriv.getEcdsaParams().setByteArrayValue(params);
        pub = ecPub;
        priv = ecPriv;
      }
      t.store(pub, pair.getPublic());
      t.store(priv, pair.getPrivate());
      return new KeyPair(pub, priv);
    }
  }

  /** One running operation; input of RSA, ECDSA and AEAD decryption is gathered until the end. */
  static class Op {
    final int function;
    Cipher cipher;
    boolean bufferAll;
    AsymmetricBlockCipher rsa;
    RSAKeyParameters rsaKey;
    ECKeyParameters ec;
    Digest digest;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    Op(int function) {
      this.function = function;
    }

    byte[] update(byte[] in) {
      if (digest != null) {
        digest.update(in, 0, in.length);
      } else if (cipher != null && !bufferAll) {
        byte[] out = cipher.update(in);
        return out == null ? new byte[0] : out;
      } else {
        buf.write(in, 0, in.length);
      }
      return new byte[0];
    }

    byte[] doFinal(byte[] in) {
      boolean enc = function == ENCRYPT || function == SIGN || function == WRAP;
      boolean recover = function == RECOVER || function == VERIFY;
      try {
        if (digest != null) {
          byte[] out = new byte[digest.getDigestSize()];
          digest.update(in, 0, in.length);
          digest.doFinal(out, 0);
          return out;
        }
        if (cipher != null && !bufferAll) {
          return cipher.doFinal(in);
        }
        buf.write(in, 0, in.length);
        byte[] all = buf.toByteArray();
        if (cipher != null) {
          return cipher.doFinal(all);
        }
        if (ec != null) {
          ECDSASigner signer = new ECDSASigner();
          signer.init(true, new ParametersWithRandom(ec, SecRandom.getDefault()));
          BigInteger[] rs = signer.generateSignature(all);
          int n = size();
          return org.bouncycastle.util.Arrays.concatenate(BigIntegers.asUnsignedByteArray(n, rs[0]),
              BigIntegers.asUnsignedByteArray(n, rs[1]));
        }
        int k = (rsaKey.getModulus().bitLength() + 7) / 8;
        if (!enc && all.length != k) {
          fail(recover ? CKR_SIGNATURE_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
        }
        if (rsa != null) {
          return rsa.processBlock(all, 0, all.length);
        }
        BigInteger x = new BigInteger(1, all);
        if (all.length > k || x.compareTo(rsaKey.getModulus()) >= 0) {
          fail(enc ? CKR_DATA_LEN_RANGE : recover ? CKR_SIGNATURE_INVALID : CKR_ENCRYPTED_DATA_INVALID);
        }
        return BigIntegers.asUnsignedByteArray(k, x.modPow(rsaKey.getExponent(), rsaKey.getModulus()));
      } catch (IllegalBlockSizeException e) {
        throw new PKCS11Exception(enc ? CKR_DATA_LEN_RANGE : CKR_ENCRYPTED_DATA_LEN_RANGE);
      } catch (BadPaddingException e) {
        throw new PKCS11Exception(CKR_ENCRYPTED_DATA_INVALID);
      } catch (InvalidCipherTextException e) {
        throw new PKCS11Exception(recover ? CKR_SIGNATURE_INVALID : CKR_ENCRYPTED_DATA_INVALID);
      } catch (PKCS11Exception e) {
        throw e;
      } catch (RuntimeException e) {
        // BouncyCastle's DataLengthException or IllegalArgumentException: input too long for the key
        throw new PKCS11Exception(enc ? CKR_DATA_LEN_RANGE : recover ? CKR_SIGNATURE_INVALID
            : CKR_ENCRYPTED_DATA_INVALID);
      }
    }

    /** Bytes of each half of an ECDSA signature: the length of the curve's order. */
    private int size() {
      return (ec.getParameters().getN().bitLength() + 7) / 8;
    }

    /** Verifies a signature: ECDSA r||s, or the RSA mechanisms by recovering the data. */
    void verify(byte[] data, byte[] signature) {
      if (ec != null) {
        int n = size();
        if (signature.length != 2 * n) {
          fail(CKR_SIGNATURE_LEN_RANGE);
        }
        ECDSASigner verifier = new ECDSASigner();
        verifier.init(false, ec);
        if (!verifier.verifySignature(data, new BigInteger(1, Arrays.copyOf(signature, n)),
            new BigInteger(1, Arrays.copyOfRange(signature, n, 2 * n)))) {
          fail(CKR_SIGNATURE_INVALID);
        }
        return;
      }
      byte[] recovered = doFinal(signature);
      if (rsa == null && data.length < recovered.length) {
        data = BigIntegers.asUnsignedByteArray(recovered.length, new BigInteger(1, data));
      }
      if (!Arrays.equals(recovered, data)) {
        fail(CKR_SIGNATURE_INVALID);
      }
    }
  }
}
