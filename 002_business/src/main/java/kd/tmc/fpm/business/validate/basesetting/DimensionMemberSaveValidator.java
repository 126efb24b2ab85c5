/*
 * Validates each dimension member mapping scheme on save, using the submitted values. When
 * useassistbasedata is on, every entryentity row must have both an assist detail code and an
 * assist detail. The first failing row adds an error and ends the check. Otherwise it queries
 * other enabled schemes with the same system, dimension and business/assist pair, then with the
 * pair swapped, and adds an error naming the first match's number. Unlike the enable validator, it
 * does not compare entities of the same batch with each other.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class DimensionMemberSaveValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Every entity of the batch is validated.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            checkBeforeSave(extendedDataEntity);
        }
    }

    /**
     * Adds at most one message per entity: for the assist rows, or for a conflict found by the
     * direct query, or for one found by the swapped query.
     */
    private void checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dyObj = extendedDataEntity.getDataEntity();

        //是否使用辅助基础资料打开时，校验辅助基础资料必填
        Boolean useassistbasedata = dyObj.getBoolean("useassistbasedata");
        if (useassistbasedata) {//使用辅助基础资料
            DynamicObjectCollection entryDataColl = dyObj.getDynamicObjectCollection("entryentity");
            Object assistbasedatadetailcode = null;
            Object assistbasedatadetail = null;
            //遍历fpm_dimensionmember数据包中的entryentity
            for(DynamicObject entryData : entryDataColl){
                assistbasedatadetailcode = entryData.get("assistbasedatadetailcode");
                assistbasedatadetail = entryData.get("assistbasedatadetail");
                // A row fails when either value equals the empty string.
                if ("".equals(assistbasedatadetailcode) || "".equals(assistbasedatadetail)){
                    addMessage(extendedDataEntity,ResManager.loadKDString("成员映射-辅助业务基础资料必填。","DimensionMemberSaveValidator_0", "tmc-fpm-business", new Object[0]), ErrorLevel.Error);
                    // Returning here skips the duplicate queries, so an entity with a blank assist
                    // row gets only this message.
                    return;
                }
            }
        }

        Object model = dyObj.get("bodysysmanage.id");
        Object bizData = dyObj.get("bizbasedata.id");
        Object assBizData = dyObj.get("assistbizbasedata.id");
        Object dim = dyObj.get("dimension.id");
        List<QFilter> qFilterList = new ArrayList<>(5);


        // Excludes the record itself, so re-saving an enabled scheme does not clash with its own
        // stored row.
        qFilterList.add(new QFilter("id", "!=", dyObj.get("id")));
        qFilterList.add(new QFilter("bodysysmanage.id", "=", model));
        QFilter bizDataQFilter = new QFilter("bizbasedata.id", "=", bizData);
        QFilter bizDataQFilter2 = null;
        if (assBizData != null) {
            bizDataQFilter.and(new QFilter("assistbizbasedata.id", "=", assBizData));
            bizDataQFilter2 = new QFilter("bizbasedata.id", "=", assBizData);
            bizDataQFilter2.and(new QFilter("assistbizbasedata.id", "=", bizData));
        } else {
            bizDataQFilter.and(new QFilter("assistbizbasedata.id", "=", " "));
        }
        qFilterList.add(bizDataQFilter);
        qFilterList.add(new QFilter("dimension.id", "=", dim));
        // Only enabled schemes conflict, so a disabled duplicate can be saved and is caught later
        // when it is enabled.
        qFilterList.add(new QFilter("enable", "=", "1"));

        DynamicObjectCollection id = QueryServiceHelper.query("fpm_dimensionmember", "id,number", qFilterList.toArray(new QFilter[0]));
        // The "空" fallback name is worked out once and used by both error messages below.
        Object assBaseDataName = dyObj.get("assistbizbasedata.name") == null?ResManager.loadKDString("空","OrgReportTypeSaveValidator_1", "tmc-fpm-business", new Object[0]):dyObj.get("assistbizbasedata.name");

        if (id.size() > 0) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，【%s】业务基础资料+【%s】辅助基础资料对应【%s】维度的成员映射方案已存在启用记录，对应方案编号%s，请确认后再操作", "DimensionMemberEnableValidator_0",
                    "tmc-fpm-business", dyObj.get("bizbasedata.name"),assBaseDataName,dyObj.get("dimension.name"),((DynamicObject) id.get(0)).get("number")));
        } else {
            // 业务基础资料与辅助基础资料互换后的组合同样需要校验
            if (bizDataQFilter2 != null) {
                // When there is no assist data, bizDataQFilter2 is null, so the list is unchanged
                // and the same query runs a second time.
                qFilterList.remove(bizDataQFilter);
                qFilterList.add(bizDataQFilter2);
            }
            id = QueryServiceHelper.query("fpm_dimensionmember", "id,number", qFilterList.toArray(new QFilter[0]));
            // A match here means an enabled scheme has the same two base data with the business
            // and assist roles swapped.
            if (id.size() > 0){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("保存失败，【%s】业务基础资料+【%s】辅助基础资料对应【%s】维度的成员映射方案已存在启用记录，对应方案编号%s，请确认后再操作", "DimensionMemberEnableValidator_0",
                        "tmc-fpm-business", dyObj.get("bizbasedata.name"),assBaseDataName,dyObj.get("dimension.name"),((DynamicObject) id.get(0)).get("number")));
            }
        }
    }
}
