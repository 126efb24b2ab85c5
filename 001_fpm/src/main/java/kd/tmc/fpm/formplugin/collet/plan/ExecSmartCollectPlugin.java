/*
 * Drives the dialog that starts a smart collection run. When the dialog is opened from a scheme,
 * afterCreateNewData loads that scheme's source bill into the form and locks it. Clicking OK then
 * passes the scheme id as an operation variable and invokes the confirm operation. Two before-F7
 * listeners narrow the pickers. The source bill picker lists only bills named by enabled
 * smart-collect schemes. The org range picker requires a source bill first, then receives that
 * bill's main-org function id and lists only the current user's organizations. After a successful
 * confirm, a tip names the source bill, because the data is gathered in the background.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 执行智能采集
 */
public class ExecSmartCollectPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ExecSmartCollectPlugin.class);
    private static final String HEAD_SOURCEBILL = "sourcebill";
    private static final String HEAD_ORGRANGE = "orgrange";
    private static final String OP_CONFIRM = "confirm";
    private static final String BTN_OK = "btnok";
    /**
     * Key of the custom show parameter sent by the scheme page; click reuses the same text as the
     * name of the OperateOption variable passed to confirm.
     */
    private static final String SCHEMEID = "schemeId";

    @Override
    public void initialize() {
        super.initialize();
        // click receives events only for controls registered here, and btnok is the only one
        // registered.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // The key is lower-cased before comparison, so a control key such as BtnOK still matches
        // btnok.
        String key = control.getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            OperateOption option = OperateOption.create();
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // 从方案界面过来的会传递方案id
            Object schemeId = fsp.getCustomParam(SCHEMEID);
            // When the dialog was opened without a scheme id, the option carries no scheme
            // variable.
            if (schemeId != null) {
                option.setVariableValue(SCHEMEID, schemeId.toString());
            }
            // 执行智能采集
            this.getView().invokeOperation(OP_CONFIRM, option);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 判断是否从方案那边过来的，如果是通过方案传过来的
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object schemeId = fsp.getCustomParam(SCHEMEID);
        // Only when a scheme id was passed: the scheme is loaded from fpm_smartcollect and its
        // source bill number fills the field. The field is then disabled, so the user cannot
        // switch to a bill other than the scheme's.
        if (schemeId != null) {
            // 来源单据
            DynamicObject scheme = TmcDataServiceHelper.loadSingle(schemeId, MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
            this.getModel().setValue(HEAD_SOURCEBILL, scheme.getDynamicObject(HEAD_SOURCEBILL).getString("number"));
            // 锁定
            this.getView().setEnable(false, HEAD_SOURCEBILL);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 组织范围
        BasedataEdit orgRangeF7 = this.getView().getControl(HEAD_ORGRANGE);
        // Runs before the org range picker opens. It cancels the picker when no source bill is
        // chosen, because the org function is read from the source bill's metadata.
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 获取组织的功能id
            DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(HEAD_SOURCEBILL);
            if (EmptyUtil.isEmpty(sourceBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择来源业务单据", "ExecSmartCollectPlugin_02", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            String sourceBillNum = sourceBill.getString("number");
            // The source bill's number is used as an entity key. The main org property of that
            // entity type supplies the org function id that the picker receives as orgFuncId.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillNum);
            String mainOrg = dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp) dataEntityType.findProperty(mainOrg);
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());
            // 可选范围内的所用组织
            List<Long> orgs = PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId());
            // Replaces the list filter, so the picker shows only the organization ids returned for
            // the current user.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgs));
        });

        // 来源业务单据
        BasedataEdit sourcebillF7 = this.getView().getControl(HEAD_SOURCEBILL);
        // Enabled schemes are loaded again each time the picker opens, so a scheme enabled after
        // the dialog opened is still offered.
        sourcebillF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 业务单据来自智能采集设置
            DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", HEAD_SOURCEBILL,
                    new QFilter[]{new QFilter("enable", "=", "1")});
            // The numbers are collected into a set, so two enabled schemes on the same bill add
            // one number; for example, schemes on bills A, A and B give {A, B}.
            Set<String> billNumbers = Arrays.stream(smartCollectPlans).filter(Objects::nonNull).map(o -> o.getDynamicObject(HEAD_SOURCEBILL).getString("number"))
                    .collect(Collectors.toSet());
            // With no enabled scheme, the picker is cancelled and a tip asks the user to configure
            // a scheme first.
            if (billNumbers.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请先配置智能采集方案，在进行执行智能采集", "ExecSmartCollectPlugin_01", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter = new QFilter("number", "in", billNumbers);
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Reacts only to a successful confirm; other operations and failed runs show no tip.
        if (OP_CONFIRM.equals(operateKey) && evt.getOperationResult().isSuccess()) {
            logger.info(String.format("%s 操作执行成功，后台抓取符合采集条件的数据中...", operateKey));
            // 来源单据
            String sourceBill = this.getModel().getDataEntity().getDynamicObject(HEAD_SOURCEBILL).getString("number");
            // The display name comes from the source bill's entity metadata in the current locale
            // and fills the %s of the localized message.
            String billName = MetadataServiceHelper.getDataEntityType(sourceBill).getDisplayName().getLocaleValue();
            String tipMsg = String.format(ResManager.loadKDString("已执行从【%s】抓取符合条件的数据生成收支计划采集单，请稍后查询。",
                    "ExecSmartCollectPlugin_04", "tmc-fpm-formplugin", new Object[0]), billName);
            this.getView().showTipNotification(tipMsg);
        }
    }
}
