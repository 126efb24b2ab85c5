/*
 * 平台比较符常量 QCP 的替身：QFilter 里用的比较符。
 * Stand-in for the platform's compare operators used in QFilter.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String less_equals = "<=";

    public static final String in = "in";

    public static final String not_in = "not in";

    private QCP() {
    }
}
