/*
 * Validates a dimension layout on save, looking only at the first entity passed in. Entries are
 * grouped by their dimtype into page, row and column dimensions. The page rules run first for
 * every template type, then detail templates go through detailValidator and fixed templates
 * through fixValidator, and other template types get only the page rules. Every check returns
 * right after adding its error, so one call adds at most one message.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.DimLevelEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

/**
 * 维度布局设置，保存校验
 */
public class DimLayoutConfirmValidator extends AbstractTmcBizOppValidator {
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only index zero is read; any further entities in the array are not checked.
        ExtendedDataEntity extendedDataEntity = extendedDataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String templateType = dataEntity.getString("templatetype");
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");

        Map<String, List<DynamicObject>> dimInfoMap = entryEntity.stream().collect(Collectors.groupingBy(e ->
                e.getString("dimtype")));

        //取页面维度不为隐藏的维度
        List<DynamicObject> pageDimList = dimInfoMap.getOrDefault(RowColType.PAGE.getValue(), Collections.emptyList());
        // Hidden page dimensions are left out of the count: five page dimensions with two hidden
        // give three and pass, while four visible ones fail.
        List<DynamicObject> noHidePageDimList = pageDimList.stream().filter(item -> !item.getBoolean("ishide")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(noHidePageDimList) && noHidePageDimList.size() > 3) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("维度布局保存失败，页面维度数量不可超过三个，请再次确认并修改。", "DimLayoutConfirmValidator_1", "tmc-fpm-business"));
            return;
        }

        // This period check covers all page dimensions, hidden or not, comparing each dimension's
        // basedata with the period number.
        Optional<DynamicObject> first = pageDimList.stream().filter(item -> DimsionEnums.PERIOD.getNumber().equals(item.get("dim.basedata"))).findFirst();
        if (first.isPresent()) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("期间不能作为页面维。", "DimLayoutConfirmValidator_10", "tmc-fpm-business"));
            return;
        }

        //明细表
        if (TemplateTypeEnum.DETAIL.getValue().equals(templateType)) {
            // The boolean results only trigger an early return, and validate ends right after
            // either way.
            if (!detailValidator(extendedDataEntity, entryEntity)) {
                return;
            }
        } else if (TemplateTypeEnum.FIXED.getValue().equals(templateType)) {
            if (!fixValidator(extendedDataEntity, entryEntity)) {
                return;
            }
        }
    }

    /**
     * 明细表校验
     */
    private Boolean detailValidator(ExtendedDataEntity entity, DynamicObjectCollection dimInfoColl) {
        // Entries flagged isopen are tiled out by member: none at all passes, more than one fails,
        // and the single one must list expand members unless its dimension is the period.
        List<DynamicObject> openList = dimInfoColl.stream().filter(e -> e.getBoolean("isopen")).collect(Collectors.toList());
        if (openList == null || openList.size() <= 0) {
            return true;
        }
        if (openList.size() > 1) {
            addErrorMessage(entity, ResManager.loadKDString("有且仅有一个维度支持成员平铺展开。", "DimLayoutConfirmValidator_2", "tmc-fpm-business"));
            return Boolean.FALSE;
        }
        for (DynamicObject dimInfo : openList) {
            DynamicObject dim = (DynamicObject) dimInfo.get("dim");
            DynamicObjectCollection memberColl = dimInfo.getDynamicObjectCollection("expandmember");
            // 期间维度允许不设置展开成员
            if (DimsionEnums.PERIOD.getNumber().equals(dim.get("basedata")) &&
                    memberColl.size() == 0) {
                continue;
            }
            if (memberColl.size() == 0) {
                addErrorMessage(entity, ResManager.loadKDString("成员平铺展开时展开成员不能为空。", "DimLayoutConfirmValidator_3", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 固定表校验
     */
    private Boolean fixValidator(ExtendedDataEntity entity, DynamicObjectCollection dimInfoColl) {
        // Columns and rows get the same rules: a level of 0 means unset and fails, more than two
        // fail, two must differ in level, and a lone one may not be level two. For example,
        // columns at levels 1 and 1 fail with both dimension names in the message, levels 1 and 2
        // pass, and a single column at level two fails.
        Map<String, List<DynamicObject>> dimInfoMap = dimInfoColl.stream().collect(Collectors.groupingBy(e ->
                e.getString("dimtype")));
        // get returns null when no entry has that dimtype, hence the null checks below.
        List<DynamicObject> colDimList = dimInfoMap.get(RowColType.COL.getValue());
        List<DynamicObject> rowDimList = dimInfoMap.get(RowColType.ROW.getValue());
        if (colDimList != null && colDimList.size() > 0) {
            Optional<DynamicObject> first = colDimList.stream().filter(item -> item.getInt("dimlevel") == 0).findFirst();
            if (first.isPresent()) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局为行位或列维时行列维级别必填。",
                        "DimLayoutConfirmValidator_11", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            // Read before the count check so both the two-dimension and one-dimension branches can
            // use it; the list is non-empty here.
            DynamicObject oneObj = colDimList.get(0);
            if (colDimList.size() > 2) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局保存失败，列维数量不可超过2个，请确认后再操作。",
                        "DimLayoutConfirmValidator_4", "tmc-fpm-business"));
                return Boolean.FALSE;
            } else if (colDimList.size() == 2) {
                DynamicObject twoObj = colDimList.get(1);
                // The raw level values are compared with equals, so two entries of equal level are
                // rejected whatever their order.
                if (oneObj.get("dimlevel").equals(twoObj.get("dimlevel"))) {
                    addErrorMessage(entity, ResManager.loadKDString("请确认%s和%s行列维级别，不可相同。", "DimLayoutConfirmValidator_5",
                            "tmc-fpm-business",
                            oneObj.get("dim.name"), twoObj.get("dim.name")));
                    return Boolean.FALSE;
                }
            } else {
                if (DimLevelEnum.TWO.getValue().equals(oneObj.getInt("dimlevel"))) {
                    addErrorMessage(entity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。",
                            "DimLayoutConfirmValidator_6", "tmc-fpm-business"));
                    return Boolean.FALSE;
                }
            }
        }
        // Rows are checked only once the columns have passed, since any column failure has already
        // returned.
        if (rowDimList != null && rowDimList.size() > 0) {
            Optional<DynamicObject> first = rowDimList.stream().filter(item -> item.getInt("dimlevel") == 0).findFirst();
            if (first.isPresent()) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局为行位或列维时行列维级别必填。",
                        "DimLayoutConfirmValidator_11", "tmc-fpm-business"));
                return Boolean.FALSE;
            }
            DynamicObject oneObj = rowDimList.get(0);
            if (rowDimList.size() > 2) {
                addErrorMessage(entity, ResManager.loadKDString("维度布局保存失败，行维数量不可超过2个，请确认后再操作。",
                        "DimLayoutConfirmValidator_7", "tmc-fpm-business"));
                return Boolean.FALSE;
            } else if (rowDimList.size() == 2) {
                DynamicObject twoObj = rowDimList.get(1);
                if (oneObj.get("dimlevel").equals(twoObj.get("dimlevel"))) {
                    addErrorMessage(entity, ResManager.loadKDString("请确认%s和%s行列维级别，不可相同。", "DimLayoutConfirmValidator_8",
                            "tmc-fpm-business",
                            oneObj.get("dim.name"), twoObj.get("dim.name")));
                    return Boolean.FALSE;
                }
            } else {
                if (DimLevelEnum.TWO.getValue().equals(oneObj.getInt("dimlevel"))) {
                    addErrorMessage(entity, ResManager.loadKDString("不存在一级维度的情况下维度级别不能选择二级。",
                            "DimLayoutConfirmValidator_9", "tmc-fpm-business"));
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }
}
