/*
 * 平台多选基础资料值 MulBasedataDynamicObjectCollection 的替身：多选基础资料字段的行，每行在 fbasedataid 里放一个基础资料。
 * Stand-in for the platform's multi base data value: the rows of such a field, each holding one
 * base data object under "fbasedataid".
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
