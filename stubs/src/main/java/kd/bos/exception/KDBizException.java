/*
 * 平台业务异常 KDBizException 的替身：业务规则不满足时抛出，消息给用户看。
 * Stand-in for the platform's business exception: thrown with a message for the user.
 */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException() {
        super();
    }

    public KDBizException(String message) {
        super(message);
    }
}
