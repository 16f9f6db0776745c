/* Stand-in of the platform: a logger. */
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
