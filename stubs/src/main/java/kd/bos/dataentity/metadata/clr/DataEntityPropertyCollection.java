/*
 * 平台属性集合 DataEntityPropertyCollection 的替身：按顺序保存实体类型的字段，可按标识查找。
 * Stand-in for the platform's property collection: the fields of a type in order, found by name.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /**
     * 按标识取字段，没有时返回 null。
     */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * 是否有这个标识的字段。
     */
    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
