/*
 * 平台数据包状态 DataEntityState 的替身：记着数据包是否从存储里读出（或已保存）。
 * Stand-in for the platform's data entity state: whether the object came from the store.
 */
package kd.bos.dataentity.entity;

public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
