/*
 * 财资公共库编码规则帮助类 CodeRuleHelper 的替身：按“实体标识大写-当天日期-流水号”给新数据编号，流水号接着内存库里
 * 同前缀的最大编号和本进程已发出的编号往下数，保证不重号。
 * Stand-in for the treasury library's code rule helper: numbers new data as ENTITY-yyyyMMdd-sequence, the
 * sequence following the largest stored number and the numbers already handed out with that prefix.
 */
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编码规则帮助类。
 */
public class CodeRuleHelper {

    private static final String BILL_NO = "billno";

    private static final String NUMBER = "number";

    private static final int SEQ_LENGTH = 4;

    /**
     * 前缀 -> 本进程已发出的最大流水号
     */
    private static final Map<String, Integer> ISSUED = new ConcurrentHashMap<>(16);

    private CodeRuleHelper() {
    }

    /**
     * 为实体 entityNumber 的数据生成编号。
     *
     * @param entityNumber 实体标识
     * @param dataEntity   要编号的数据（决定编号字段：有 billno 用 billno，否则用 number）
     * @param numberField  编号字段，为 null 时按数据的类型取 billno 或 number
     * @param prefix       编号前缀，为 null 时取“实体标识大写-当天日期”
     * @return 形如 FPM_REPORT-20240101-0001 的编号
     */
    public static synchronized String generateNumber(String entityNumber, DynamicObject dataEntity, String numberField, String prefix) {
        String field = numberField != null ? numberField : numberFieldOf(entityNumber, dataEntity);
        String numberPrefix = (prefix != null ? prefix
                : entityNumber.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date())) + "-";
        int seq = Math.max(maxStoredSeq(entityNumber, field, numberPrefix), ISSUED.getOrDefault(numberPrefix, 0)) + 1;
        ISSUED.put(numberPrefix, seq);
        return numberPrefix + String.format("%0" + SEQ_LENGTH + "d", seq);
    }

    private static String numberFieldOf(String entityNumber, DynamicObject dataEntity) {
        if (dataEntity != null) {
            return dataEntity.getDynamicObjectType().getProperty(BILL_NO) != null ? BILL_NO : NUMBER;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperty(BILL_NO) != null ? BILL_NO : NUMBER;
    }

    /**
     * 内存库中以 numberPrefix 开头、后面全是数字的编号里最大的流水号，没有时为 0。
     */
    private static int maxStoredSeq(String entityNumber, String field, String numberPrefix) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, field,
                new QFilter[]{new QFilter(field, "like", numberPrefix + "%")});
        int max = 0;
        for (DynamicObject row : rows) {
            String number = row.getString(field);
            if (number == null || !number.startsWith(numberPrefix)) {
                continue;
            }
            String tail = number.substring(numberPrefix.length());
            if (!tail.isEmpty() && tail.chars().allMatch(Character::isDigit) && tail.length() < 10) {
                max = Math.max(max, Integer.parseInt(tail));
            }
        }
        return max;
    }
}
