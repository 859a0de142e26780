package iaik.apps.util.passphrase;

/**
 * Helpers for the passphrase prompts.
 */
public final class Util {

  private Util() {
  }

  /**
   * Removes the padding of a fixed-length string such as a PKCS#11 token label, which is padded
   * with blanks (some tokens use NUL characters).
   *
   * @param str the padded string
   * @return the string without its trailing blanks and NUL characters
   */
  public static String fixString(String str) {
    int end = str.length();
    while (end > 0 && (str.charAt(end - 1) == ' ' || str.charAt(end - 1) == '\0')) {
      end--;
    }
    return str.substring(0, end);
  }
}
