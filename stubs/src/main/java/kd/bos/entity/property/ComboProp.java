/*
 * 平台字段属性 ComboProp 的替身：下拉字段（元数据 combo），值为选项的字符串，记着可选项。
 * Stand-in for the platform's combo property: a "combo" field holding an item value as a string.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends FieldProp {

    private final List<String> items = new ArrayList<>();

    public ComboProp(String name) {
        super(name, DynamicProperty.COMBO);
    }

    /**
     * 可选项的值。
     */
    public List<String> getItems() {
        return items;
    }
}
