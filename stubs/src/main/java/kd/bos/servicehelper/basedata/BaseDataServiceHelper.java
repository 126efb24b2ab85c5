/*
 * 平台基础资料服务 BaseDataServiceHelper 的替身：
 * 汇率取自内存存储里的汇率（bd_exrate：汇率表 exratetable、原币 orgcur、目标币 cur、汇率 excval、
 * 生效日期 effectdate、失效日期 expirydate），取给定日期生效的最新一条，没有直接汇率时用反向汇率的倒数；
 * 基础资料的组织过滤按实体的使用组织（useorg）或创建组织（createorg）字段，都没有时不限。
 * Stand-in for the platform's base data service: exchange rates come from stored bd_exrate rows
 * (latest in effect on the date; the reverse rate inverted when only that exists); the org filter
 * of a base data uses its useorg or createorg field, and does not restrict entities without one.
 */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * 原币到目标币的汇率；同币为 1，找不到时为 null。
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal direct = findRate(exRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (direct != null) {
            return direct;
        }
        BigDecimal reverse = findRate(exRateTableId, targetCurrencyId, sourceCurrencyId, date);
        if (reverse == null || reverse.signum() == 0) {
            return null;
        }
        return BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal findRate(Long tableId, Long from, Long to, Date date) {
        QFilter filter = new QFilter("exratetable", "=", tableId).and("orgcur", "=", from).and("cur", "=", to);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObject best = null;
        for (DynamicObject rate : BusinessDataServiceHelper.load("bd_exrate", "id", filter.toArray())) {
            Date expiry = rate.getDate("expirydate");
            if (date != null && expiry != null && expiry.before(date)) {
                continue;
            }
            if (best == null || later(rate.getDate("effectdate"), best.getDate("effectdate"))) {
                best = rate;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    private static boolean later(Date a, Date b) {
        return a != null && (b == null || a.after(b));
    }

    /**
     * 组织可用的基础资料的过滤条件。
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        String orgField = orgField(entityName);
        return orgField == null ? new QFilter("1", "=", 1) : new QFilter(orgField, "=", orgId);
    }

    /**
     * 多个组织可用的基础资料的过滤条件。
     */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean onlyAssigned) {
        String orgField = orgField(entityName);
        return orgField == null ? new QFilter("1", "=", 1) : new QFilter(orgField, "in", orgIds);
    }

    private static String orgField(String entityName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type.getProperty("useorg") != null) {
            return "useorg";
        }
        return type.getProperty("createorg") != null ? "createorg" : null;
    }
}
