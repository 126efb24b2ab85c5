/*
 * 平台引入数据 ImportBillData 的替身：引入文件里一张单据的数据（JSON：字段名 → 值，基础资料为 {"importprop": 属性, 属性: 值}
 * 或 {"id": 主键}，分录为行的数组）和它在文件里的起始行号。
 * Stand-in for the platform's import bill data: one bill of the import file as JSON (field name → value; base data
 * as {"importprop": property, property: value} or {"id": key}; an entry as an array of rows) with its starting row
 * in the file.
 */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;

    private final int startIndex;

    public ImportBillData(JSONObject data, int startIndex) {
        this.data = data;
        this.startIndex = startIndex;
    }

    /**
     * 单据的数据（可改，引入插件在保存前补默认值）。
     */
    public JSONObject getData() {
        return data;
    }

    /**
     * 单据在引入文件里的起始行号。
     */
    public int getStartIndex() {
        return startIndex;
    }
}
