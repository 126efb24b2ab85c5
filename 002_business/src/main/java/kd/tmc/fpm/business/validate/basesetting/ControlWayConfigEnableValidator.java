/*
 * Blocks enabling a fpm_controlwayconfig record when another enabled record in the same body
 * system already covers the same report type, or the same report type and report org pair.
 * validate loads the batch, queries enabled records in the batch's body systems that share a
 * report org with the batch or have none, and expands each into ExistObj keys through
 * ExistObj.getExistObj. Each batch entity is then checked in order, and one that passes adds its
 * own keys, so later entities in the same batch can conflict with it. ExistObj equality uses only
 * the report type, report org and body system ids; the other fields exist only for the message.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 启用的校验：校验同一体系下是否已存在受控编报类型（及受控编报组织）相同的可用控制策略
 */
public class ControlWayConfigEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 数据包内的id
        Object[] objects = Arrays.stream(dataEntity).map(extendedDataEntity ->
                        extendedDataEntity.getDataEntity().getPkValue())
                .toArray();
        // 加载数据包内的数据
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));
        // Keyed by primary key so checkBeforeEnable can find the freshly loaded copy of each
        // entity and read its stored enable flag and its full entries.
        Map<Object, DynamicObject> dynamicObjectMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        // 所有数据包内的体系
        List<Object> bodySysIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getDynamicObject("bodysys").getPkValue()).collect(Collectors.toList());

        // 数据包内全部的受控编报组织id
        List<Object> reportOrgIdList = Arrays.stream(dynamicObjects)
                .flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("entryentity").stream())
                .map(dynamicObject -> dynamicObject.get("entry_reportorg.id"))
                .collect(Collectors.toList());
        // 包含数据包内受控编报组织的，或没有受控编报组织的
        QFilter qFilter =
                new QFilter("entryentity.entry_reportorg", "in", reportOrgIdList).or(new QFilter("entryentity.entry_reportorg", "=", null));
        // 过滤出相关体系下可用的
        QFilter enableBodySysFilter = new QFilter("bodysys", "in", bodySysIds).and(new QFilter("enable", "=", "1"));
        // 加载所有数据，因为要的是其所有受控编报类型和受控编报组织
        DynamicObject[] dynamicObjectExist = BusinessDataServiceHelper.load("fpm_controlwayconfig", "id", new QFilter[]{qFilter, enableBodySysFilter});
        // The first load fetches only ids; reloading by id with the full entity type fills
        // bodysys, reporttype and entryentity, which getExistObj reads. Records with no report org
        // are also queried, because their keys carry a null org and must match other org-less
        // keys.
        dynamicObjectExist = BusinessDataServiceHelper.load(Arrays.stream(dynamicObjectExist).map(object -> object.getPkValue()).toArray(), EntityMetadataCache.getDataEntityType("fpm_controlwayconfig"));

        // 已存在的可用控制策略解析出的全部对象
        Set<ExistObj> existObjSet = Arrays.stream(dynamicObjectExist).flatMap(dynamicObject -> ExistObj.getExistObj(dynamicObject).stream()).collect(Collectors.toCollection(HashSet::new));


        // 遍历数据包，判断启用后是否与已可用的控制策略冲突
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Batch order decides the winner. Example: disabled configs A and B in one body system
            // both list report type T and no orgs; A passes and adds (T, null, system), then B
            // finds that key and fails with A's number in the message.
            if (checkBeforeEnable(extendedDataEntity, dynamicObjectMap, existObjSet)) {
                // 通过校验的数据也参与后续数据的冲突判断
                existObjSet.addAll(ExistObj.getExistObj(dynamicObjectMap.get(extendedDataEntity.getDataEntity().getPkValue())));
            }
        }
    }

    /**
     * 该条数据启用前校验
     */
    private boolean checkBeforeEnable(ExtendedDataEntity extendedDataEntity,
                                      Map<Object, DynamicObject> dynamicObjectMap,
                                      Set<ExistObj> existObjSet) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // The enable flag below comes from this reloaded record, so it reflects the stored state
        // rather than the value the operation is about to set.
        DynamicObject dynamicObject = dynamicObjectMap.get(pkValue);

        // 校验受控编报类型 + 预算体系 + 受控编报组织
        // 1.对于没有设置受控编报组织的，只校验编报类型在受控编报类型中是否存在
        // 2.对于设置了受控编报组织的，校验受控编报类型+受控编报组织是否存在
        boolean enable = dynamicObject.getBoolean("enable");
        // 只处理之前不是启用状态的
        if (enable) {
            // A record that is already enabled is passed without a check, and its keys are still
            // added to the shared set by the caller.
            return true;
        }
        // 获取需要处理的对象
        Set<ExistObj> needJudgeSet = ExistObj.getExistObj(dynamicObject);
        // The returned object comes from existObjSet, so the message shows the number and names of
        // the existing config, not the one being enabled.
        ExistObj exist = ExistObj.exist(existObjSet, needJudgeSet);
        if (Objects.isNull(exist)) {
            return true;
        }
        // The current record's own number fills the first placeholder; the rest come from the
        // conflicting key.
        addErrorMessage(extendedDataEntity, exist.getNotifyMessage(dataEntity.getString("number")));
        return false;
    }


    @Override
    public boolean isAddBillNoForContent() {
        // Returns false; each message built here already names the config number itself.
        return false;
    }

    /**
     * Conflict key for one covered combination of report type, report org and body system, plus
     * display values used only in the failure message.
     */
    static class ExistObj {
        private Object reportTyeId;
        /**
         * Stays null for configs without report org rows, so an org-less key equals only another
         * org-less key with the same type and body system; a config with orgs never conflicts with
         * an org-less one.
         */
        private Object reportOrgId;
        private String reportTypeNumber;
        private String reportOrgName;
        private String configNumber;
        private Object bodySysId;
        private String bodySysNumber;

        public Object getReportTyeId() {
            return reportTyeId;
        }

        public void setReportTyeId(Object reportTyeId) {
            this.reportTyeId = reportTyeId;
        }

        public Object getReportOrgId() {
            return reportOrgId;
        }

        public void setReportOrgId(Object reportOrgId) {
            this.reportOrgId = reportOrgId;
        }

        public String getReportTypeNumber() {
            return reportTypeNumber;
        }

        public void setReportTypeNumber(String reportTypeNumber) {
            this.reportTypeNumber = reportTypeNumber;
        }

        public String getReportOrgName() {
            return reportOrgName;
        }

        public void setReportOrgName(String reportOrgName) {
            this.reportOrgName = reportOrgName;
        }

        public String getConfigNumber() {
            return configNumber;
        }

        public void setConfigNumber(String configNumber) {
            this.configNumber = configNumber;
        }

        public Object getBodySysId() {
            return bodySysId;
        }

        public void setBodySysId(Object bodySysId) {
            this.bodySysId = bodySysId;
        }

        public String getBodySysNumber() {
            return bodySysNumber;
        }

        public void setBodySysNumber(String bodySysNumber) {
            this.bodySysNumber = bodySysNumber;
        }

        /**
         * 存在的对象，无组织
         */
        public ExistObj(Object reportTyeId, String reportTypeNumber, String configNumber, Object bodySysId, String bodySysNumber) {
            // Leaves reportOrgId and reportOrgName null, which makes getNotifyMessage pick the
            // type-only message.
            this.reportTyeId = reportTyeId;
            this.reportTypeNumber = reportTypeNumber;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        /**
         * 存在的对象，有组织
         */
        public ExistObj(Object reportTyeId, Object reportOrgId, String reportTypeNumber, String reportOrgName, String configNumber, Object bodySysId, String bodySysNumber) {
            // For keys built from org rows, getExistObj passes the report type's name rather than
            // its number into reportTypeNumber, so the org message shows the name.
            this.reportTyeId = reportTyeId;
            this.reportOrgId = reportOrgId;
            this.reportTypeNumber = reportTypeNumber;
            this.reportOrgName = reportOrgName;
            this.configNumber = configNumber;
            this.bodySysId = bodySysId;
            this.bodySysNumber = bodySysNumber;
        }

        /**
         * 需要判断的对象
         */
        public ExistObj() {
        }

        /**
         * 获取冲突提示信息
         *
         * @param currentNumber 当前控制策略编码
         * @return 提示信息
         */
        public String getNotifyMessage(String currentNumber) {
            // A null org means the key came from a config without org rows, so the message names
            // only the report type and the existing config number.
            if (Objects.isNull(reportOrgId)) {
                return ResManager.loadKDString("编码为【%s】的控制策略启用失败，受控编报类型【%s】已存在“可用”状态下的控制策略【%s】，请确认后再操作！",
                        "ControlWayConfigEnableValidator_0", "tmc-fpm-business", currentNumber, reportTypeNumber, configNumber);
            }
            String errorMessage = ResManager.loadKDString("启用失败，编码为【%s】适用编报主体【%s】受控编报类型【%s】已存在“可用”状态下的控制策略【%s】，请确认后再操作！",
                    "ControlWayConfigEnableValidator_1", "tmc-fpm-business", currentNumber, reportOrgName, reportTypeNumber, configNumber);
            return errorMessage;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ExistObj existObj = (ExistObj) o;
            // Configuration number and display names are left out, so two different configs that
            // cover the same ids compare equal, and that is what marks a conflict.
            return Objects.equals(reportTyeId, existObj.reportTyeId) &&
                    Objects.equals(reportOrgId, existObj.reportOrgId) &&
                    Objects.equals(bodySysId, existObj.bodySysId);
        }

        @Override
        public int hashCode() {
            // Hashes the same three ids that equals compares, keeping HashSet lookups consistent
            // with equality.
            return Objects.hash(reportTyeId, reportOrgId, bodySysId);
        }


        /**
         * 解析实体对象中需要判断的对象
         */
        public static Set<ExistObj> getExistObj(DynamicObject dynamicObject) {
            // Expands one config into keys: with no org rows, one key per report type with a null
            // org; otherwise the cross product of org rows and report types. Example: 2 report
            // types and 3 org rows give 6 keys, and no report types give an empty set that never
            // conflicts.
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            List<DynamicObject> reportTypeList = dynamicObject.getDynamicObjectCollection("reporttype").stream().map(dy -> dy.getDynamicObject("fbasedataid")).collect(Collectors.toList());
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            String configNumber = dynamicObject.getString("number");
            Object bodySysId = bodySys.getPkValue();
            String bodySysNumber = bodySys.getString("number");
            // Used only as the initial HashSet capacity.
            int size = reportTypeList.size();
            // 受控编报组织行无数据时，校验受控编报类型
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                Set<ExistObj> existObjSet = new HashSet<>(size);
                for (DynamicObject reportType : reportTypeList) {
                    existObjSet.add(new ExistObj(reportType.getPkValue(), reportType.getString("number"), configNumber, bodySysId, bodySysNumber));
                }
                return existObjSet;
            }
            // Sized for the full cross product of report types and org rows.
            Set<ExistObj> existObjSet = new HashSet<>(size * dynamicObjectCollection.size());
            for (DynamicObject entryDynamicObject : dynamicObjectCollection) {
                // Each row's entry_reportorg is dereferenced directly, so every org row is
                // expected to hold an org.
                DynamicObject reportOrg = entryDynamicObject.getDynamicObject("entry_reportorg");
                Object reportOrgId = reportOrg.getPkValue();
                String reportOrgName = reportOrg.getString("name");
                for (DynamicObject report : reportTypeList) {
                    existObjSet.add(new ExistObj(report.getPkValue(), reportOrgId, report.getString("name"), reportOrgName, configNumber, bodySysId, bodySysNumber));
                }
            }
            return existObjSet;
        }

        /**
         * 获取第一个已存在的对象
         *
         * @return 已存在的对象，不存在时为null
         */
        public static ExistObj exist(Set<ExistObj> existObjSet, Set<ExistObj> needJudgeSet) {
            for (ExistObj existObj : needJudgeSet) {
                // Scans the set instead of calling contains because the stored instance is needed
                // for its display fields; with several conflicts, which one is reported follows
                // HashSet iteration order.
                ExistObj orElse = existObjSet.stream().filter(existObj::equals).findFirst().orElse(null);
                if (Objects.nonNull(orElse)) {
                    return orElse;
                }
            }
            // Null means none of the candidate keys is already covered, and the caller treats that
            // as a pass.
            return null;
        }
    }
}
