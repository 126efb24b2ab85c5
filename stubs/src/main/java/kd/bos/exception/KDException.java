/*
 * 平台异常基类 KDException 的替身：带消息的运行时异常。
 * Stand-in for the platform's base exception: a runtime exception with a message.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException() {
        super();
    }

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
