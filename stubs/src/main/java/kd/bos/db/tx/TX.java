/*
 * 平台事务 TX 的替身：在内存存储上开事务（requiresNew 总开新的，required 有外层时加入外层）。
 * Stand-in for the platform's transactions on the in-memory store.
 */
package kd.bos.db.tx;

public final class TX {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        return begin(false);
    }

    public static TXHandle requiresNew(String name) {
        return begin(false);
    }

    public static TXHandle required() {
        return begin(true);
    }

    public static TXHandle required(String name) {
        return begin(true);
    }

    private static TXHandle begin(boolean joinOuter) {
        TXHandle handle = new TXHandle(CURRENT.get(), joinOuter);
        CURRENT.set(handle);
        return handle;
    }

    static void finish(TXHandle handle, TXHandle outer) {
        if (CURRENT.get() == handle) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
