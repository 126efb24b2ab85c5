/*
 * Validates control way configs on save: for each entity it first checks, if the entity is
 * enabled, for a conflicting enabled config in the same body system, then checks every
 * treeentryentity row. The conflict check queries enabled configs either without a report org or
 * with one of the entity's orgs, excludes the entity itself by number, and looks for a shared
 * report type. When it finds one it builds a single message naming the conflicting config, and the
 * row checks are skipped for that entity. The row checks require a control coefficient for rigid
 * or soft intensity and a basis when detail control is on.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;

public class ControlWayConfigSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Every entity is checked, even after one fails, so each failing entity gets its own
        // messages.
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            boolean check = checkBeforeSave(extendedDataEntity);
            if (!check) {
                continue;
            }
        }
    }

    /**
     * A failed conflict check returns at once with one message; otherwise every row is checked
     * without stopping, so each failing row adds its own message.
     */
    private boolean checkBeforeSave(ExtendedDataEntity extendedDataEntity) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        boolean check = checkEnablExistsAndNotifyCheckSave(extendedDataEntity, dataEntity);
        if (!check){
            return false;
        }

        DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");

        boolean flag = true;
        for (DynamicObject dynamicObject : objectCollection) {
            boolean entryCheck = checkEntry(extendedDataEntity, dynamicObject);
            if (!entryCheck){
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 已启用时，校验同一体系下是否已存在受控编报类型（及受控编报组织）冲突的可用控制策略
     */
    private boolean checkEnablExistsAndNotifyCheckSave(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Read from the entity being saved, so only configs saved as enabled are checked for
        // conflicts.
        boolean enable = dataEntity.getBoolean("enable");
        // 如果是未启用状态，暂时不需要做另外的校验
        if (!enable) {
            return true;
        }
        String  number = dataEntity.getString("number");
        DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // 未设置受控编报组织时，直接校验受控编报类型；设置了时，校验这些组织下有没有相同受控编报类型的可用控制策略
        StringBuilder errorMessage = new StringBuilder();
        DynamicObjectCollection objectCollection = dataEntity.getDynamicObjectCollection("reporttype");
        // Keyed by report type id so later steps can test whether another config shares a type and
        // fetch that type's name for the message.
        Map<Object, DynamicObject> reportTypeMap = objectCollection.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .collect(Collectors.toMap(dynamicObject -> dynamicObject.getPkValue(), Function.identity()));

        // 受控编报组织行无数据时，校验受控编报类型
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            // Candidates are enabled configs in the same body system that the query matches as
            // having no report org.
            QFilter qFilter = new QFilter("entryentity.entry_reportorg", "=", null).and(new QFilter("enable", "=", "1")).and(new QFilter("bodysys", "=", bodySys.getPkValue()));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id,number", new QFilter[]{qFilter});
            if (Objects.isNull(dynamicObjects)||dynamicObjects.length==0) {
                return true;
            }
            // 单个的，编码也一致的，则不需要展示
            if (dynamicObjects.length == 1 && StringUtils.equals(dynamicObjects[0].getString("number"), number)) {
               // A single match with the same number is this config being saved again, so there is
               // nothing to report.
               return true;
            }
            // 加载完整数据
            dynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray(), MetadataServiceHelper.getDataEntityType("fpm_controlwayconfig"));
            // Configs are told apart by number, not primary key; the first report type of another
            // candidate that also appears in this config is the conflict.
            Object existsReportTypeId = Arrays.stream(dynamicObjects)
                    // 排除其自身
                    .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                    .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream())
                    .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .filter(id -> reportTypeMap.containsKey(id))
                    .findFirst()
                    .orElse(0L);
            // 为0，则不存在冲突的受控编报类型
            if (EmptyUtil.isEmpty(existsReportTypeId)){
                return true;
            }

            // 存在问题的，则组织提示：受控编报类型【%s】已存在可用状态下的默认计划控制策略【%s】，相同的编报类型无法设置多套默认控制策略，请确认后再操作！
            errorMessage
                    .append(ResManager.loadKDString("受控编报类型", "ControlWayConfigSaveValidator_3", "tmc-fpm-business", new Object[0])).append("【").append(reportTypeMap.get(existsReportTypeId).getString("name"))
                    .append("】").append(ResManager.loadKDString("已存在可用状态下的默认计划控制策略", "ControlWayConfigSaveValidator_4", "tmc-fpm-business", new Object[0]))
                    .append("【").append(Arrays.stream(dynamicObjects)
                            .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                            .filter(obj -> obj.getDynamicObjectCollection("reporttype").stream()
                                    .anyMatch(reportDy -> Objects.equals(reportDy.getDynamicObject("fbasedataid").getPkValue(), existsReportTypeId)))
                            .findFirst().get().getString("number")).append("】")
                    .append(ResManager.loadKDString("，相同的编报类型无法设置多套默认控制策略，请确认后再操作！", "ControlWayConfigSaveValidator_5", "tmc-fpm-business", new Object[0]));
            // The config named in the message is the first other candidate containing
            // existsReportTypeId; that id was taken from the same filtered set, so the search
            // finds one.
            addErrorMessage(extendedDataEntity, errorMessage.toString());
            return false;
        }

        // Ids of the orgs set on this config; the query below and the message both use them.
        List<Object> objectList = dynamicObjectCollection.stream().map(dynamicObject -> dynamicObject.get("entry_reportorg.id")).collect(Collectors.toList());
        // Candidates are enabled configs in the same body system having at least one of these
        // orgs.
        QFilter qFilter = new QFilter("entryentity.entry_reportorg", "in", objectList).and(new QFilter("enable", "=", "1")).and(new QFilter("bodysys", "=", bodySys.getPkValue()));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id,number", new QFilter[]{qFilter});
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return true;
        }
        // 单个的，编码也一致的，则不需要展示
        if (dynamicObjects.length == 1 && StringUtils.equals(dynamicObjects[0].getString("number"), number)) {
            // As in the org-less branch, a single match with the same number is this config
            // itself.
            return true;
        }


        // 加载完整数据
        dynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray(), MetadataServiceHelper.getDataEntityType("fpm_controlwayconfig"));
        // Same shared-type search as the org-less branch, but over configs found through a shared
        // org.
        Object existsReportTypeId = Arrays.stream(dynamicObjects)
                // 排除其自身
                .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream())
                .map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .filter(id -> reportTypeMap.containsKey(id))
                .findFirst()
                .orElse(0L);
        // 为0，则不存在冲突的受控编报类型
        if (EmptyUtil.isEmpty(existsReportTypeId)){
            return true;
        }

        // 满足条件的单据
        DynamicObject existObj = Arrays.stream(dynamicObjects)
                // 排除其自身
                .filter(obj -> !StringUtils.equals(number, obj.getString("number")))
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("reporttype").stream()
                        .map(reportDy -> reportDy.getDynamicObject("fbasedataid"))
                        .map(DataEntityBase::getPkValue)
                        .collect(Collectors.toSet())
                        .contains(existsReportTypeId))
                .filter(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream()
                        .map(entry -> entry.getDynamicObject("entry_reportorg"))
                        .filter(reportOrg -> objectList.contains(reportOrg.getPkValue()))
                        .findAny()
                        .isPresent()).findFirst().get();

        // 存在问题的，则组织提示：编报主体【%s】受控编报类型【%s】下已存在可用状态下的计划控制策略【%s】，无法设置多套控制策略，请确认后再操作！
        StringBuilder detailMessage = new StringBuilder();
        // Lists only the conflicting config's orgs that this config also has, joined by commas.
        // Example: this config has orgs O1 and O2, the existing one O2 and O3, so the message
        // shows O2.
        detailMessage
                .append(ResManager.loadKDString("编报主体", "ControlWayConfigSaveValidator_6", "tmc-fpm-business", new Object[0])).append("【")
                .append(String.join(",",
                        existObj.getDynamicObjectCollection("entryentity")
                                .stream()
                                .map(dynamicObject -> dynamicObject.getDynamicObject("entry_reportorg"))
                                .filter(dynamicObject -> objectList.contains(dynamicObject.getPkValue()))
                                .map(dynamicObject -> dynamicObject.getString("name"))
                                .collect(Collectors.toList())))
                .append("】").append(ResManager.loadKDString("受控编报类型", "ControlWayConfigSaveValidator_3", "tmc-fpm-business", new Object[0])).append("【").append(reportTypeMap.get(existsReportTypeId).getString("name"))
                .append("】").append(ResManager.loadKDString("下已存在可用状态下的计划控制策略", "ControlWayConfigSaveValidator_7", "tmc-fpm-business", new Object[0]))
                .append("【").append(existObj.getString("number")).append("】")
                .append(ResManager.loadKDString("，无法设置多套控制策略，请确认后再操作！", "ControlWayConfigSaveValidator_8", "tmc-fpm-business", new Object[0]));
        // A single message per entity, naming one conflicting config even when several exist.
        addErrorMessage(extendedDataEntity, detailMessage.toString());
        return false;
    }


    /**
     * 检查分录
     */
    private boolean checkEntry(ExtendedDataEntity extendedDataEntity, DynamicObject dynamicObject) {
        // 刚性、柔性的控制系数不能为空
        String controlIntensity = dynamicObject.getString("entry_controlintensity");
        // Both intensities need a coefficient; the first failed rule returns, so a row failing
        // both rules gets only this message.
        if ((StringUtils.equals(controlIntensity, ControlIntensityEnum.RIGID.getValue()) || StringUtils.equals(controlIntensity, ControlIntensityEnum.SOFT.getValue()))
                && EmptyUtil.isEmpty(dynamicObject.get("entry_controlcoefficient"))) {
            String errorMessage = ResManager.loadKDString("保存失败，控制强度为【%s】或【%s】控制系数不能为空", "ControlWayConfigSaveValidator_0", "tmc-fpm-business", ControlIntensityEnum.RIGID.getName().getDescription(), ControlIntensityEnum.SOFT.getName().getDescription());
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        // 如果勾选了明细项控制，则其明细项的控制依据必录
        if (dynamicObject.getBoolean("entry_detailcontrol") && EmptyUtil.isEmpty(dynamicObject.get("entry_detailcontrolbasis"))) {
            // Checked only when the coefficient rule passed for this row.
            String errorMessage = ResManager.loadKDString("保存失败，按明细项控制开启后，明细项控制依据不能为空", "ControlWayConfigSaveValidator_1", "tmc-fpm-business", new Object[0]);
            addErrorMessage(extendedDataEntity, errorMessage);
            return false;
        }
        return true;
    }

    @Override
    public boolean isAddBillNoForContent() {
        // Returns false; these messages are added without the bill number.
        return false;
    }
}
