/*
 * 平台字段值改变事件参数 PropertyChangedArgs 的替身：被改的字段和各行的改动，模型改值后发给插件。
 * Stand-in for the platform's property-changed arguments: the changed field and its changes, sent to
 * the plug-ins after the model changes a value.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {

    private final IDataEntityProperty property;

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
