/*
 * 平台表单数据模型的替身实现：表单的数据模型，工作都在 AbstractFormDataModel 里；
 * 可按表单的实体类型建（宿主打开界面时），也可直接包住一个现成的数据包。
 * Stand-in for the platform's form data model: the work is done in AbstractFormDataModel; built
 * for a form's entity type (when the host opens a form) or around an existing data object.
 */
package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(MainEntityType entityType) {
        super(entityType);
    }

    /**
     * 包住一个现成的数据包，实体类型取数据包的类型。
     */
    public FormDataModel(DynamicObject dataEntity) {
        super(dataEntity.getDataEntityType() instanceof MainEntityType ? (MainEntityType) dataEntity.getDataEntityType()
                : EntityMetadataCache.getDataEntityType(dataEntity.getDataEntityType().getName()));
        setDataEntity(dataEntity);
    }
}
