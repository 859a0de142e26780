/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.asn1.structures;

import java.util.HashMap;
import java.util.Map;

/** An algorithm identifier: a digest name with its OID. */
public class AlgorithmID {
  private static final Map<String, String> OIDS = new HashMap<String, String>();

  static {
    String[] t = { "SHA-1", "SHA1", "1.3.14.3.2.26", "SHA-256", "SHA256", "2.16.840.1.101.3.4.2.1",
        "SHA-384", "SHA384", "2.16.840.1.101.3.4.2.2", "SHA-512", "SHA512", "2.16.840.1.101.3.4.2.3",
        "MD2", "MD2", "1.2.840.113549.2.2", "MD5", "MD5", "1.2.840.113549.2.5",
        "RIPEMD-128", "RIPEMD128", "1.3.36.3.2.2", "RIPEMD-160", "RIPEMD160", "1.3.36.3.2.1" };
    for (int i = 0; i < t.length; i += 3) {
      OIDS.put(t[i], t[i + 2]);
      OIDS.put(t[i + 1], t[i + 2]);
    }
  }

  private final String name;
  private final String oid;

  private AlgorithmID(String name, String oid) {
    this.name = name;
    this.oid = oid;
  }

  /** The identifier of a digest name, null when unknown. */
  public static AlgorithmID getAlgorithmID(String name) {
    String oid = name == null ? null : OIDS.get(name.toUpperCase());
    return oid == null ? null : new AlgorithmID(name, oid);
  }

  public String getAlgorithm() {
    return name;
  }

  public String toString() {
    return name + " (" + oid + ")";
  }
}
