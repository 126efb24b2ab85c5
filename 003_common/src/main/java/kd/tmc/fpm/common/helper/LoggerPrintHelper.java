package kd.tmc.fpm.common.helper;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志打印帮助类：把对象、集合、动态实体转成便于写入日志的文本
 */
public class LoggerPrintHelper {

    private static final Log logger = LogFactory.getLog(LoggerPrintHelper.class);

    /**
     * 以 JSON 形式输出对象
     * @param obj 任意对象，可为 null
     * @return JSON 文本；对象无法转成 JSON 时退回 toString 的结果
     */
    public static String printObjectLoggerByJSON(Object obj) {
        try {
            return JSON.toJSONString(obj);
        } catch (RuntimeException e) {
            // Printing a log line must never break the business call that logs it.
            logger.warn(String.format("JSON print of %s failed: %s", obj.getClass().getName(), e.getMessage()));
            return printObjectLoggerByToString(obj);
        }
    }

    /**
     * 以 toString 形式输出对象，数组逐个元素输出
     * @param obj 任意对象，可为 null
     * @return 文本，null 输出 "null"
     */
    public static String printObjectLoggerByToString(Object obj) {
        if (obj instanceof Object[]) {
            return Arrays.deepToString((Object[]) obj);
        }
        return String.valueOf(obj);
    }

    /**
     * 输出集合，每个元素一行
     * @param collection 集合，可为 null
     * @return 文本，如 [a, b] 输出 "a\nb"；null 输出 "null"，空集合输出空串
     */
    public static String printCollectionLogger(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        return collection.stream().map(LoggerPrintHelper::printObjectLoggerByToString).collect(Collectors.joining("\n"));
    }

    /**
     * 输出动态实体数组，每个实体一行
     * @param dynamicObjects 动态实体数组，可为 null
     * @return 如 fpm_report(100){billno=R01, bodysys=200, entryentity=[entry(1){amount=5}]}；
     *         引用的基础资料只输出主键，分录逐行输出
     */
    public static String printDyObjLogger(DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null) {
            return "null";
        }
        return Arrays.stream(dynamicObjects).map(LoggerPrintHelper::printDyObj).collect(Collectors.joining("\n"));
    }

    private static String printDyObj(DynamicObject dynamicObject) {
        if (dynamicObject == null) {
            return "null";
        }
        StringJoiner values = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty property : dynamicObject.getDynamicObjectType().getProperties()) {
            String propName = property.getName();
            values.add(propName + "=" + printDyObjValue(dynamicObject.get(propName)));
        }
        return dynamicObject.getDataEntityType().getName() + "(" + dynamicObject.getPkValue() + ")" + values;
    }

    private static String printDyObjValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            StringJoiner rows = new StringJoiner(", ", "[", "]");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(printDyObj(row));
            }
            return rows.toString();
        }
        if (value instanceof DynamicObject) {
            // A referenced base-data object is printed by its key only, which also keeps
            // references between objects from recursing.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return String.valueOf(value);
    }
}
