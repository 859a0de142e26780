/* Stand-in for the PKCS#11 wrapper library and token used by this project. */
package iaik.pkcs.pkcs11;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** A module: one software token in one slot, made from a settings file and kept for the life of the JVM. */
public class Module {
  private static final Map<String, Module> MODULES = new HashMap<String, Module>();

  private final Token token;

  private Module(Properties settings) {
    token = new Token(settings);
  }

  /** The module of the token settings file at the given path (one per canonical path). */
  public static synchronized Module getInstance(String propertiesPath) {
    try {
      String path = new File(propertiesPath).getCanonicalPath();
      Module module = MODULES.get(path);
      if (module == null) {
        Properties settings = new Properties();
        InputStream in = new FileInputStream(path);
        try {
          settings.load(in);
        } finally {
          in.close();
        }
        module = new Module(settings);
        MODULES.put(path, module);
      }
      return module;
    } catch (IOException e) {
      throw new TokenException("cannot read token settings " + propertiesPath + ": " + e);
    }
  }

  public Token getToken() {
    return token;
  }
}
