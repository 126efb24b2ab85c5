/*
 * Reads one field value, named by a property path, from either a source bill's header or one of
 * its entry rows. The first segment of the path is looked up in the bill's metadata. If that
 * property belongs to an EntryType other than the bill itself, the value comes from the given row.
 * Only the three-argument parse is implemented.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

/**
 * <p>procject:tmc-fpm</p>
 * <p>class:kd.tmc.fpm.business.service.ie.gather.service.parse.impl.SourceBillExpressParseServiceImpl.java</p>
 * <p>description: 源单字段表达式解析</p>
 */

public class SourceBillExpressParseServiceImpl implements ICondiExpressParse<String> {

    @Override
    public Object parse(DynamicObject sourceBill ,String prop, DynamicObject entry){

        String billNumber =  sourceBill.getDataEntityType().getName();
        MainEntityType mainEntityType =  MetadataServiceHelper.getDataEntityType(billNumber);
        // Only the first dot-separated segment is checked against metadata: "amount" is looked up
        // whole, while for "a.b" only "a" is looked up.
        String[] splitProps = prop.split("\\.");

        IDataEntityProperty property = mainEntityType.findProperty(splitProps[0]);

        // An unknown first segment stops parsing with a message naming both the bill and the full
        // path.
        if (property == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString(
                    "%s 单据没有找到 %s 的属性",
                    "SourceBillExpressParseServiceImpl_01", "tmc-fpm-business", new Object[0]), billNumber, prop));
        }
        Object value = null;

        // The entry row is used only when the property's parent has a different name from the bill
        // and is an EntryType; entry must then be non-null. In both branches the full path, dots
        // included, is passed to get.
        if(!billNumber.equals(property.getParent().getName())  && EntryType.class.isInstance(property.getParent())){
            value =  entry.get(prop);
        }else {
            value = sourceBill.get(prop);
        }

        return value;
    }
}
