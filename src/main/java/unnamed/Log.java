/*
 * Prints a caught exception, tagged with where it arose, then its stack trace.
 */
package unnamed;

public final class Log {
    public static void error(Exception exception, String where) {
        System.out.println("error " + where + ": " + exception);
        exception.printStackTrace();
    }
}
