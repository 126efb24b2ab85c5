/*
 * 平台字段属性 TextProp 的替身：文本字段（元数据 text），多语言文本（multilang）也用它。
 * Stand-in for the platform's text property: a text field ("text"), also for "multilang".
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends FieldProp {

    public TextProp(String name) {
        super(name, DynamicProperty.TEXT);
    }

    public TextProp(String name, boolean multiLang) {
        super(name, multiLang ? DynamicProperty.MULTILANG : DynamicProperty.TEXT);
    }
}
