/*
 * 平台事务句柄 TXHandle 的替身：自己开的事务记着开始时内存存储的快照，标了回滚时在关闭时恢复；
 * 加入外层事务的句柄把回滚标记交给外层。
 * Stand-in for the platform's transaction handle: a new transaction keeps a snapshot of the store
 * and restores it on close when marked for rollback; a joined one passes the mark to the outer one.
 */
package kd.bos.db.tx;

import kd.bos.db.DataStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;

    private final Object snapshot;

    private boolean rollback;

    private boolean closed;

    TXHandle(TXHandle outer, boolean joinOuter) {
        this.outer = outer;
        this.snapshot = joinOuter && outer != null ? null : DataStore.snapshot();
    }

    /**
     * 标记回滚。
     */
    public void markRollback() {
        if (snapshot == null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    /**
     * 设回滚标记（false 撤销本句柄的回滚标记）。
     */
    public void setRollback(boolean rollback) {
        if (rollback) {
            markRollback();
        } else {
            this.rollback = false;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (rollback && snapshot != null) {
            DataStore.restore(snapshot);
        }
        TX.finish(this, outer);
    }
}
