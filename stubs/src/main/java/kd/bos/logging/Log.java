/*
 * 平台日志接口 Log 的替身：代码通过它写运行日志。
 * Stand-in for the platform's log: the messages go to java.util.logging (stderr by default).
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    /**
     * 按 {} 占位依次填入参数后写出。
     */
    void info(String format, Object... args);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable t);

    /**
     * 按 {} 占位依次填入参数后写出。
     */
    void error(String format, Object... args);

    void error(Throwable t);
}
