/* Stand-in of the platform: loggers that write to standard error; debug is dropped. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            // Always dropped here; the platform writes debug when that level is enabled.
            public void debug(String msg) {
            }

            public void info(String msg) {
                System.err.println("INFO  " + name + ": " + msg);
            }

            public void warn(String msg) {
                System.err.println("WARN  " + name + ": " + msg);
            }

            public void error(String msg) {
                System.err.println("ERROR " + name + ": " + msg);
            }

            public void error(String msg, Throwable t) {
                error(msg + ": " + t);
            }
        };
    }
}
