package iaik.pkcs.pkcs11.provider;

/**
 * Constants used throughout the provider.
 */
public final class Constants {

  /**
   * The line separator of the system we are running on.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  private Constants() {
  }
}
