/*
 * Runs main with System.out teed and System.exit thrown as Exit; finally restores System.out,
 * removes the security manager and saves the copy in output.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

/**
 * Stand-in for app_process's part in starting a command: it calls the command's main with the
 * command-line arguments and reports the exit status that main asks for (0 when main returns),
 * instead of ending the JVM. What the command prints is kept in {@link #output} as well.
 */
public final class AppProcess {
  public interface Main {
    void main(String[] args) throws Exception;
  }

  static final class Exit extends Error {
    final int status;

    Exit(int status) {
      this.status = status;
    }
  }

  public static String output = "";

  public static int run(Main main, String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream copy = new ByteArrayOutputStream();
    System.setOut(new PrintStream(new TeeStream(out, copy), true));
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {}

      @Override
      public void checkExit(int status) {
        throw new Exit(status);
      }
    });
    try {
      main.main(args);
      return 0;
    } catch (Exit e) {
      return e.status;
    } finally {
      System.setSecurityManager(null);
      System.setOut(out);
      output = copy.toString();
    }
  }

  static final class TeeStream extends java.io.OutputStream {
    final java.io.OutputStream one;
    final java.io.OutputStream two;

    TeeStream(java.io.OutputStream one, java.io.OutputStream two) {
      this.one = one;
      this.two = two;
    }

    @Override
    public void write(int b) throws java.io.IOException {
      one.write(b);
      two.write(b);
    }
  }
}
