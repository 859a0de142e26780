package iaik.apps.util.passphrase;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The common part of the console passphrase prompts: the message and the protected resource info
 * go to <tt>System.out</tt>; passphrases are read from the console when there is one, else as
 * lines of <tt>System.in</tt>. The end of the input cancels.
 */
abstract class ConsolePrompt {

  String message = "";

  Object resourceInfo;

  public void setMessage(String message) {
    this.message = message;
  }

  public void setProtectedResourceInfo(Object info) {
    resourceInfo = info;
  }

  /** Prints the message and the resource info. */
  void printMessage() {
    System.out.println(message);
    if (resourceInfo != null) {
      System.out.println(resourceInfo);
    }
  }

  /**
   * Reads one passphrase. Standard input is read byte by byte, so that nothing after the line is
   * taken from it.
   *
   * @param prompt the prompt to print first
   * @return the passphrase, or <tt>null</tt> at the end of the input
   */
  static char[] read(String prompt) {
    Console console = System.console();
    if (console != null) {
      return console.readPassword("%s", prompt);
    }
    System.out.print(prompt);
    System.out.flush();
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    int b;
    try {
      while ((b = System.in.read()) != -1 && b != '\n') {
        line.write(b);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    if (b == -1 && line.size() == 0) {
      return null;
    }
    String text = line.toString();
    return (text.endsWith("\r") ? text.substring(0, text.length() - 1) : text).toCharArray();
  }
}
