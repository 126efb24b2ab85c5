/*
 * Lets users create or edit a dimension member whose required fields, parent choices and save path
 * depend on its dimension type. afterBindData fills the body system, type and dimension from the
 * opener's parameters, then calls initMustInput; propertyChanged repeats the required-field setup
 * and clears formula fields as the user edits. On save, beforeDoOperation rejects duplicate
 * numbers, runs a pre-save check, then a type-specific save operation. For subjects it also
 * renames references in other members' formulas. afterDoOperation then closes a modal view and
 * signals the parent to refresh.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * Module : 司库 - 资金计划
 *
 * 新建、编辑维度成员
 */
public class MemberEditPlugin extends AbstractFormPlugin {

    /**
     * Registers the parent-member F7 filter once, when listeners are set up, so it applies every
     * time the selector opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 初始化F7过滤条件
        initF7();
    }

    /**
     * Resets every type-dependent field to optional, then makes only the current type's fields
     * required, so switching type never leaves an earlier type's requirement in place. Each field
     * is changed on both its entity property and its edit control.
     */
    private void initMustInput() {
        String dimtype = this.getModel().getDataEntity().getString("dimtype");
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        ((OrgProp)allFields.get("relcaporg")).setMustInput(false);
        ((BasedataProp)allFields.get("bodysysmanage")).setMustInput(false);
        ((ComboProp)allFields.get("flow")).setMustInput(false);
        ((ComboProp)allFields.get("ways")).setMustInput(false);

        ((OrgEdit) getControl("relcaporg")).setMustInput(false);
        ((BasedataEdit) getControl("bodysysmanage")).setMustInput(false);
        ((ComboEdit) getControl("flow")).setMustInput(false);
        ((ComboEdit) getControl("ways")).setMustInput(false);

        ((OrgProp)allFields.get("caporg")).setMustInput(false);
        ((OrgEdit) getControl("caporg")).setMustInput(false);

        // 公司抽取
        if(DimsionEnums.COMPANY.getNumber().equals(dimtype)){
            ((OrgProp)allFields.get("relcaporg")).setMustInput(true);
            ((OrgEdit) getControl("relcaporg")).setMustInput(true);
        } else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)) {
            // 科目抽取
            ((BasedataProp)allFields.get("bodysysmanage")).setMustInput(true);
            ((ComboProp)allFields.get("flow")).setMustInput(true);
            ((ComboProp)allFields.get("ways")).setMustInput(true);

            ((BasedataEdit) getControl("bodysysmanage")).setMustInput(true);
            ((ComboEdit) getControl("flow")).setMustInput(true);
            ((ComboEdit) getControl("ways")).setMustInput(true);
        } else if(DimsionEnums.ORG.getNumber().equals(dimtype)){
            ((OrgProp)allFields.get("caporg")).setMustInput(true);
            ((OrgEdit) getControl("caporg")).setMustInput(true);
        }
    }

    /**
     * 加载数据时--根据当前支持体系设置字段值及必录、可编辑状态
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Values passed by the opening view are written without firing propertyChanged. When
        // bodysystem is present, dimensionNumber and dimensionId must be present too, since
        // toString is called on them.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if (params != null && params.size() > 0 && null != params.get("bodysystem")) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysystem",
                    Long.valueOf(params.get("bodysystem").toString()));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimtype", params.get("dimensionNumber").toString());
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "dimension", Long.valueOf(params.get("dimensionId").toString()));

            // For a subject member, the bodysysmanage field is given the same id as bodysystem.
            if(DimsionEnums.SUBJECT.getNumber().equals(params.get("dimensionNumber").toString())){
                // 设置根节点字段
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bodysysmanage",
                        Long.valueOf(params.get("bodysystem").toString()));
            }
        }

        //根据当前维度初始化必录字段信息
        initMustInput();

        long modelId = this.getModel().getDataEntity().getLong("bodysystem.id");
        String dimtype = this.getModel().getDataEntity().getString("dimtype");
        // In the org dimension, the member whose number equals the number of the body system's org
        // is the root, and its parent field is locked.
        if(DimsionEnums.ORG.getNumber().equals(dimtype)) {
            //当前维度下的根节点禁用上级成员字段
            String dimMemName = this.getModel().getDataEntity().getString("number");
            DynamicObject model = TmcDataServiceHelper.loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));
            String orgName = model.getDynamicObject("org").getString("number");
            if (dimMemName.equals(orgName)) {
                this.getView().setEnable(false, "parent");
            }
        } else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)){
            // 科目成员被科目模板引用时，上级成员不允许改变
            QFilter tQFilter = new QFilter("model","=",modelId);
            tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in",
                    new Object[]{this.getModel().getDataEntity().getPkValue()});

            // 科目模板已有数据
            if(TmcDataServiceHelper.exists("fpm_template", new QFilter[]{tQFilter})){
                this.getView().setEnable(false, "parent");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is examined.
        ChangeData changeData = e.getChangeSet()[0];
        if ("dimtype".equals(fieldKey)) {
            //根据当前维度初始化必录字段信息
            initMustInput();

        } else if("ways".equals(fieldKey)) {
            // A null ways value or any value other than the formula term clears the formula
            // fields. formula is set through setValue, so unlike the other two it fires change
            // events.
            if (changeData.getNewValue() == null
                    || !WaysEnum.FORMULA_TERM.getValue().equals(changeData.getNewValue().toString())) {
                // 其他取数方式则需要清空取数公式
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),"formulavalue", null);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),"formulavalue_tag", null);
                this.getModel().setValue("formula", null);
            }
        }
    }

    /**
     * 初始化上级成员字段的F7过滤条件
     */
    private void initF7(){
        IDataModel model = this.getModel();
        DynamicObject tMember = model.getDataEntity();

        BasedataEdit linkParentEdit =this.getControl("parent");
        // The lambda runs each time the selector opens, so it uses the bodysystem and dimtype on
        // the form at that moment.
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 过滤当前支持体系下的维度类型成员
            QFilter filter = new QFilter("bodysystem", "=", tMember.getDynamicObject("bodysystem").getPkValue());
            filter.and("dimtype", "=", model.getValue("dimtype"));
            // A null pk or a pk of 0 marks an unsaved member, which has no row to exclude.
            // Otherwise the member itself is removed from the list so it cannot become its own
            // parent.
            if(tMember.getPkValue() != null && !"0".equals(tMember.getPkValue().toString())){
                filter.and("id", "!=", tMember.getPkValue());
            }
            showParameter.getListFilterParameter().setFilter(filter);
            showParameter.setShowTitle(false);
            // The caption inserts the name of the current dimension type, looked up by its number.
            showParameter.setCaption(
                    ResManager.loadKDString("%s成员",
                            "DimensionManagerList_3", "tmc-fpm-formplugin", DimsionEnums.getDimsionByNumber(
                            model.getValue("dimtype").toString()).getName()));
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOp = (FormOperate)args.getSource();
        String operateKey = formOp.getOperateKey();
        if ("save".equals(operateKey)) {
            IDataModel model = this.getModel();
            long bodysystemId = model.getDataEntity().getDynamicObject("bodysystem").getLong("id");
            String dimtype = model.getDataEntity().getString("dimtype");
            Object pkValue = model.getDataEntity().getPkValue();
            String number = model.getDataEntity().getString("number");

            // 是否存在相同的成员
            DynamicObject tDynamicObject = TmcDataServiceHelper.loadSingle("fpm_member", "id",
                    new QFilter[]{new QFilter("bodysystem", "=", bodysystemId)
                            .and("dimtype", "=", dimtype)
                            .and("number", "=", number)
                            .and("id","!=",pkValue)});

            if(null != tDynamicObject){
                this.getView().showErrorNotification("数据已存在不允许添加相同数据");
                args.setCancel(true);
                return;
            }

            OperationResult result = null;
            // 成员保存前校验
            result = this.getView().invokeOperation("beforsave");
            if (result != null && result.isSuccess() == false) {
                args.setCancel(true);
                return;
            }

            // Dimension types other than org, company and subject run no extra operation, so
            // result keeps the pre-save value.
            if(DimsionEnums.ORG.getNumber().equals(dimtype)){
                // 保存部门维度成员
                result = this.getView().invokeOperation("saveorg");
            } else if(DimsionEnums.COMPANY.getNumber().equals(dimtype)){
                // 保存公司维度
                result = this.getView().invokeOperation("savecompany");

            } else if(DimsionEnums.SUBJECT.getNumber().equals(dimtype)){
                // 保存科目维度
                result = this.getView().invokeOperation("savesubject");

                // A null result counts as success here and in the final cancel check.
                if(result == null || result.isSuccess() == true){
                    String formulaValueLeft = "[";
                    String formulaValueRight = "]";
                    // 同步更新引用当前科目的取数公式中的名称
                    DynamicObject subjectFormDb = TmcDataServiceHelper.loadSingle("fpm_member", "id,name",
                            new QFilter[]{new QFilter("id", "=", pkValue)});

                    if(null != subjectFormDb){
                        // 获取包含当前科目成员的其他科目成员值
                        DynamicObject[] formulavalues = BusinessDataServiceHelper.load("fpm_member",
                                String.join(",", "id", "formula", "formulavalue"),
                                new QFilter[]{new QFilter("bodysystem", "=", bodysystemId)
                                        .and("dimtype", "=", dimtype)
                                        .and("formulavalue", "like",
                                                String.join("", "%", formulaValueLeft, pkValue.toString(), formulaValueRight, "%"))});

                        List<DynamicObject> updateFormulaValue = new ArrayList(10);
                        for (DynamicObject formulavalue:formulavalues) {
                            // Replaces each bracketed occurrence of the old name. Renaming Cost to
                            // COGS turns [Revenue]+[Cost] into [Revenue]+[COGS].
                            String formula = formulavalue.getString("formula").replace(
                                    String.join("", formulaValueLeft, subjectFormDb.getString("name"), formulaValueRight),
                                    String.join("", formulaValueLeft, model.getDataEntity().getString("name"), formulaValueRight));
                            formulavalue.set("formula", formula);
                            updateFormulaValue.add(formulavalue);
                        }

                        // Saves the rewritten members in one call, and only when at least one
                        // matched.
                        if(updateFormulaValue.size() > 0){
                            SaveServiceHelper.save(updateFormulaValue.toArray(new DynamicObject[updateFormulaValue.size()]));
                        }
                    }
                }
            }

            if (result != null && result.isSuccess() == false) {
                args.setCancel(true);
            }

            // 设置序列号和审核状态
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "serial", Long.valueOf(System.nanoTime()));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "status", BillStatusEnum.AUDIT.getValue());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(opKey)
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // Only a modal view hands the refresh marker back to its parent and closes; other show
            // types stay open.
            if(ShowType.Modal.equals(this.getView().getFormShowParameter().getOpenStyle().getShowType())){
                this.getView().returnDataToParent("CLOSE_REFESHMEMBER");
                this.getView().close();
            }
        }
    }
}
