/*
 * 平台引入上下文的替身：一次引入的实体（单据标识）和用户选的引入选项，如 importtype（new 新增、override 覆盖、
 * overridenew 覆盖或新增）和 KeyFields（逗号分隔的唯一值字段）。
 * Stand-in for the platform's import context: the entity (bill form id) of one import and the options the user
 * chose, such as importtype (new, override, overridenew) and KeyFields (comma-separated key fields).
 */
package kd.bos.form.plugin.impt;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportContext {

    private final String billFormId;

    private final Map<String, Object> option;

    public ImportContext(String billFormId, Map<String, Object> option) {
        this.billFormId = billFormId;
        this.option = option == null ? new LinkedHashMap<>() : option;
    }

    /**
     * 引入的实体标识。
     */
    public String getBillFormId() {
        return billFormId;
    }

    /**
     * 引入选项。
     */
    public Map<String, Object> getOption() {
        return option;
    }
}
