/*
 * Detects a clash between a main-table plan template being saved and existing templates. Two
 * templates clash when they overlap in every tested field: report types, currency members, subject
 * members and users, plus the member lists set for the settlement and company dimensions that
 * getDimByDimType finds for the source template's model. The first clashing template is returned
 * together with FALSE.
 */
package kd.tmc.fpm.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TemplateInfoHelper {

    /**
     * 判断数据库的模板是否与当前的模板重复 场景：模板报表互斥
     */
    public static Pair<Boolean, DynamicObject> uniqueValidator(DynamicObject srcObj, List<DynamicObject> targetObj) {

        // Only main-table source templates are tested, and an empty target list passes at once.
        if (srcObj.getBoolean("ismaintable") && targetObj.size() > 0) {
            List<Object> currCurrencyMemberIdList = srcObj.getDynamicObjectCollection("currencymember").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            List<Object> currReportIdList = srcObj.getDynamicObjectCollection("reporttype").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            List<Object> currSubjectMemberIdList = srcObj.getDynamicObjectCollection("subjectmember").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            List<Object> currUserIdList = srcObj.getDynamicObjectCollection("user").stream()
                    .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
            // Dimension ids of the settlement and company dimensions in the source template's
            // model, keyed by their basedata number.
            Map<String, Long> dimensionMap = getDimByDimType(srcObj.getDynamicObject("model").getPkValue());
            Map<String, List<Object>> dimensionIdsMap = new HashMap<>(dimensionMap.size());
            dimensionMap.forEach((s, l) -> {
                // For each such dimension, collects the member ids from every dimension setting
                // entry whose dim equals that dimension's id.
                List<Object> ids = srcObj.getDynamicObjectCollection("dimsettingentry").stream()
                        .filter(v -> l.longValue() == v.getLong("dim"))
                        .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                        .map(v -> v.stream().map(t -> t.get("fbasedataid.id"))).flatMap(v -> v)
                        .collect(Collectors.toList());
                dimensionIdsMap.put(s, ids);
            });


            for (DynamicObject template : targetObj) {
                List<Object> currencyMemberIdList = template.getDynamicObjectCollection("currencymember").stream()
                        .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
                List<Object> reportIdList = template.getDynamicObjectCollection("reporttype").stream()
                        .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
                List<Object> subjectMemberIdList = template.getDynamicObjectCollection("subjectmember").stream()
                        .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
                List<Object> userIdList = template.getDynamicObjectCollection("user").stream()
                        .map(e -> e.get("fbasedataid.id")).collect(Collectors.toList());
                Map<String, List<Object>> dimensionFromDBIdsMap = new HashMap<>(dimensionMap.size());
                dimensionMap.forEach((s, l) -> {
                    List<Object> templateFromDBDimSettingEntryIds = template.getDynamicObjectCollection("dimsettingentry").stream()
                            .filter(v -> l.longValue() == v.getLong("dim"))
                            .map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                            .map(v -> v.stream().map(t -> t.get("fbasedataid.id")))
                            .flatMap(v -> v).collect(Collectors.toList());
                    dimensionFromDBIdsMap.put(s, templateFromDBDimSettingEntryIds);
                });
                // 报表、币别、科目、用户及维度成员任意一项无交集则可以创建报表

                if (CollectionUtils.retainAll(currReportIdList, reportIdList).size() > 0 &&
                        CollectionUtils.retainAll(currCurrencyMemberIdList, currencyMemberIdList).size() > 0 &&
                        CollectionUtils.retainAll(currSubjectMemberIdList, subjectMemberIdList).size() > 0 &&
                        CollectionUtils.retainAll(currUserIdList, userIdList).size() > 0) {
                    // isLegal stays true when there are no extra dimensions. It turns false, and
                    // the template does not clash, as soon as one dimension's member lists share
                    // nothing, which includes the case where the source list is empty.
                    boolean isLegal = true;
                    for (Map.Entry<String, List<Object>> entry : dimensionIdsMap.entrySet()) {
                        isLegal = CollectionUtils.retainAll(entry.getValue(), dimensionFromDBIdsMap.get(entry.getKey())).size() > 0;
                        if (!isLegal) {
                            break;
                        }
                    }
                    if (isLegal) {
                        // Returns on the first clashing template, and later templates are not
                        // examined.
                        return Pair.of(Boolean.FALSE, template);
                    }

                }
            }
        }
        // TRUE with a null template means no clash was found.
        return Pair.of(Boolean.TRUE, null);
    }

    /**
     * Queries the fpm_dimension rows of the given system whose basedata is the settlement or
     * company number and maps basedata to dimension id. If several rows share a basedata, the last
     * one read wins.
     */
    private static Map<String, Long> getDimByDimType(Object pkValue) {
        Map<String, Long> dimensionMap = new HashMap<>(0);
        DynamicObjectCollection dimensions = QueryServiceHelper.query("fpm_dimension", "id,basedata",
                new QFilter[]{new QFilter("bodysystem", "=", pkValue).and("basedata", "in", Arrays.asList(DimsionEnums.SETLTMENT.getNumber(), DimsionEnums.COMPANY.getNumber()))});
        if (dimensions != null && dimensions.size() > 0) {
            dimensions.stream().forEach(v -> dimensionMap.put(v.getString("basedata"), v.getLong("id")));
        }
        return dimensionMap;
    }
}
