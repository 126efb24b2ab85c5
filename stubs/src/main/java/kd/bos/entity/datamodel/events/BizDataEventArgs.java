/*
 * 平台新建数据事件参数 BizDataEventArgs 的替身：模型新建数据包前发给插件，插件可给出自己的数据包，
 * 模型随后用它代替空白的新数据包。
 * Stand-in for the platform's business data event arguments: a plug-in may hand the model its own
 * data object instead of a blank new one.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object dataEntity;

    public BizDataEventArgs(Object source) {
        super(source);
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(Object dataEntity) {
        this.dataEntity = dataEntity;
    }
}
