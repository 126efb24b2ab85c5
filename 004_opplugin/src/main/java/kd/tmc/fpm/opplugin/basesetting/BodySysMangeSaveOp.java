/*
 * Saves fpm_bodysysmanage models inside the operation transaction. A model not yet in the database
 * gets four default dimensions, default organization and currency members, and initial detail plan
 * field records. For a model already stored, report entry rows removed by the edit cause the
 * fpm_member records tied to those report types to be deleted. beginOperationTransaction loads the
 * stored versions first to tell new models from existing ones. It saves the dimensions before
 * building members, because each member points at its dimension, and uses a map keyed by model id
 * and dimension number to link them.
 */
package kd.tmc.fpm.opplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;
import kd.tmc.fpm.business.validate.basesetting.BodySysMangeSaveValidator;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.DetailPlanFieldsHelper;

/**
 * @Description 保存
 */
public class BodySysMangeSaveOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return null;
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BodySysMangeSaveValidator();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] models = e.getDataEntities();
        // Primary keys of the incoming models, used to load whatever versions of them are already
        // stored.
        List<Object> modelIdList = Arrays.stream(models).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // 查询数据库的模型
        DynamicObject[] modelsFromDB = TmcDataServiceHelper.load(modelIdList.toArray(), EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
        // Ids that exist in the database; an incoming model whose id is absent here counts as new.
        // Example: saving stored model A with new model B loads only A, so only B gets defaults.
        List<Object> modelFromDBIds = Arrays.stream(modelsFromDB).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Collects the dimensions of all new models so they are saved in a single fpm_dimension
        // save operation.
        List<DynamicObject> demensions = new ArrayList<>();
        for (DynamicObject model : models) {
            if (!modelFromDBIds.contains(model.getPkValue())) { // 新增场景=>增加默认维度
                demensions.addAll(createDefaultDem(model));
            }
        }
        // When every model already exists there is nothing to save, and dimensionMap below ends up
        // empty.
        if (!CollectionUtils.isEmpty(demensions)) {
            TmcOperateServiceHelper.execOperate("save", "fpm_dimension", demensions.toArray(new DynamicObject[demensions.size()]), OperateOption.create());
        }
        // 按模型和维度类型索引新建的维度
        Map<String, DynamicObject> dimensionMap = demensions.stream().collect(Collectors.toMap(v -> v.getDynamicObject("bodysystem").getPkValue() + "_" + v.getString("basedata"), v -> v));
        // Runs after the dimensions are saved so each new member can reference a persisted
        // dimension. Keys look like "<modelId>_<ORG number>"; each model has one dimension per
        // type, so the keys built in toMap are distinct.
        for (DynamicObject model : models) {
            if (!modelFromDBIds.contains(model.getPkValue())) { // 新增场景=>增加默认成员
                addDefaultMember(DimsionEnums.ORG, model, dimensionMap.get(model.getPkValue() + "_" + DimsionEnums.ORG.getNumber()));
                addDefaultMember(DimsionEnums.CURRENCY, model, dimensionMap.get(model.getPkValue() + "_" + DimsionEnums.CURRENCY.getNumber()));
                // DetailPlanFieldsHelper.initData builds the model's initial detail plan field
                // records, which are saved through the fpm_detailplanfields save operation one
                // model at a time.
                List<DynamicObject> detailInitData = DetailPlanFieldsHelper.initData(model);
                TmcOperateServiceHelper.execOperate("save", "fpm_detailplanfields", detailInitData.toArray(new DynamicObject[0]), OperateOption.create());
            }
        }
        // 删除申报成员
        Map<Object, DynamicObject> modelMap = Stream.of(models).collect(Collectors.toMap(i -> i.getPkValue(), Function.identity()));
        // Only stored models are compared, since a new model has no earlier report entries that
        // could have been removed.
        for (DynamicObject dbModelData : modelsFromDB) {
            DynamicObjectCollection dbReportColl = dbModelData.getDynamicObjectCollection("applyrereportentry");
            // Pairs the stored version with the incoming version of the same model through the
            // primary key.
            DynamicObject model = modelMap.get(dbModelData.getPkValue());
            DynamicObjectCollection currReportColl = model.getDynamicObjectCollection("applyrereportentry");
            List<Object> idList = currReportColl.stream().map(i -> i.getPkValue()).collect(Collectors.toList());
            // Stored report entry rows whose primary key is missing from the incoming entries are
            // the rows removed in this edit. Example: stored rows 1, 2, 3 against incoming rows 1,
            // 3 gives row 2.
            List<DynamicObject> deleteData = dbReportColl.stream().filter(i -> !idList.contains(i.getPkValue())).collect(Collectors.toList());
            if (deleteData.size() > 0) {
                // Reads the report type id of each removed row through the "rerporttype.id"
                // property path as spelled.
                List<Long> deleteReportIdList = deleteData.stream().map(i -> i.getLong("rerporttype.id")).collect(Collectors.toList());
                // Finds the ids of members whose report type is one of the removed ones and whose
                // bodysystem is this model; the Optional converts the primary key to Long and
                // falls back to 0L when it is null.
                DynamicObjectCollection periodMemIdColl = QueryServiceHelper.query("fpm_member", "id", new QFilter[]{
                        new QFilter("reporttype.id", "in", deleteReportIdList),
                        new QFilter("bodysystem", "=", Optional.ofNullable(dbModelData.getPkValue()).map(o -> Long.valueOf(o.toString())).orElseGet(() -> 0L)),
                });
                List<Object> periodMemIdList = periodMemIdColl.stream().map(i -> i.get("id")).collect(Collectors.toList());
                // Loads full member objects because execOperate runs the fpm_member delete
                // operation on DynamicObjects rather than on bare ids.
                DynamicObject[] members = BusinessDataServiceHelper.load(periodMemIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
                TmcOperateServiceHelper.execOperate("delete", "fpm_member", members, OperateOption.create());
            }
        }
    }

    /**
     * 创建默认的维度 默认维度为 组织、币种、期间、科目
     */
    private List<DynamicObject> createDefaultDem(DynamicObject model) {
        List<DynamicObject> demensions = new ArrayList<>(2);
        // Four global ids are generated up front and sorted, so the dimension ids ascend in the
        // order ORG, CURRENCY, PERIOD, SUBJECT.
        Long tDemIds[] = new Long[]{
                DBServiceHelper.genGlobalLongId(),
                DBServiceHelper.genGlobalLongId(),
                DBServiceHelper.genGlobalLongId(),
                DBServiceHelper.genGlobalLongId()
        };
        Arrays.sort(tDemIds);
        int i = 0;
        demensions.add(createDem(DimsionEnums.ORG, model, tDemIds[i++]));
        demensions.add(createDem(DimsionEnums.CURRENCY, model, tDemIds[i++]));
        demensions.add(createDem(DimsionEnums.PERIOD, model, tDemIds[i++]));
        demensions.add(createDem(DimsionEnums.SUBJECT, model, tDemIds[i++]));
        return demensions;
    }

    /**
     * Builds one fpm_dimension in audit status and enabled, with basedata and number both set to
     * the enum number and linked to the model. It does not save it; createDefaultDem's caller
     * saves the whole batch. Only the ORG dimension also gets basedatabiz.
     */
    private DynamicObject createDem(DimsionEnums dimEnums, DynamicObject model, Long id) {
        DynamicObject dimAdd = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        dimAdd.set("basedata", dimEnums.getNumber());
        dimAdd.set("number", dimEnums.getNumber());
        dimAdd.set("name", dimEnums.getName());
        dimAdd.set("bodysystem", model);
        dimAdd.set("status", BillStatusEnum.AUDIT.getValue());
        dimAdd.set("enable", 1);
        // The id is set explicitly so the sorted id from createDefaultDem is kept, and
        // dimensionMap can find the object by model and type.
        dimAdd.set("id", id);
        if (dimEnums == DimsionEnums.ORG) {
            dimAdd.set("basedatabiz", "08");
        }
        return dimAdd;
    }


    /**
     * 添加默认成员
     */
    private void addDefaultMember(DimsionEnums dimEnums, DynamicObject model, DynamicObject dimension) {
        // Builds and directly saves one root fpm_member for the given dimension, through
        // TmcDataServiceHelper.save rather than a platform operation. Its number, name and source
        // come from the model's currency for CURRENCY and from the model's org otherwise.
        DynamicObject defaultOrg = BusinessDataServiceHelper.newDynamicObject("fpm_member");
        // Any dimension type other than CURRENCY reads the org fields, so calling this for PERIOD
        // or SUBJECT would also copy org values.
        Object number = dimEnums == DimsionEnums.CURRENCY ? model.get("currency.number") : model.get("org.number");
        Object name = dimEnums == DimsionEnums.CURRENCY ? model.get("currency.name") : model.get("org.name");
        Object sourceId = dimEnums == DimsionEnums.CURRENCY ? model.get("currency.id") : model.get("org.id");

        // A one-element list, turned into the array that TmcDataServiceHelper.save takes.
        List<DynamicObject> dataList = new ArrayList<>(2);
        dataList.add(defaultOrg);

        defaultOrg.set("dimension", dimension);
        defaultOrg.set("number", number);
        defaultOrg.set("name", name);
        defaultOrg.set("fullname", name);
        defaultOrg.set("status", "C");
        defaultOrg.set("creator", RequestContext.get().getCurrUserId());
        defaultOrg.set("enable", "1");
        defaultOrg.set("level", 1);// default is 1
        defaultOrg.set("isleaf", 1);// default is true
        // sourceid and masterid both hold the id of the org or currency the member was built from.
        defaultOrg.set("sourceid", sourceId);
        defaultOrg.set("masterid", sourceId);
        // Parent 0 together with level 1 and isleaf 1 makes the member a top-level leaf, and
        // longnumber is simply its number.
        defaultOrg.set("parent", 0L);// 上级为0
        defaultOrg.set("modifier", RequestContext.get().getCurrUserId());
        defaultOrg.set("createtime", new Date());
        defaultOrg.set("modifytime", new Date());
        defaultOrg.set("bodysystem", model.get("id"));
        defaultOrg.set("dimtype", dimEnums.getNumber());
        defaultOrg.set("longnumber", number);
        defaultOrg.set("id", DBServiceHelper.genGlobalLongId());
        defaultOrg.set("serial", System.nanoTime());

        // Organization members also get issum false and caporg, loaded from bos_org by the same
        // source id.
        if (dimEnums == DimsionEnums.ORG) {
            defaultOrg.set("issum", Boolean.FALSE);
            defaultOrg.set("caporg", BusinessDataServiceHelper.loadSingle(sourceId, "bos_org"));
        }
        TmcDataServiceHelper.save(dataList.toArray(new DynamicObject[0]));
    }

}
