/*
 * Shared fixture for the template tests. setUp resets the base data and saves a plan system
 * through the normal save operation. It then writes the period and subject members straight into
 * the store. storeMainAndSubTemplates writes the two fixed templates as JSON, which refer to
 * system 1000001, report type 20 and members 3011, 3012 and 1000007, so it must run after setUp.
 * openNew, pickMembers, pickInTree and lastOpened drive design forms and member trees through a
 * FormDispatcher.
 */
package kd.tmc.fpm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.formplugin.dimmanager.FormFixture;

/**
 * 模板用例的数据：经体系保存建出的资金计划体系（编报类型月报），再放入模板要用的期间、科目成员。
 * 体系 1000001，维度 组织 1000002、币别 1000003、期间 1000004、科目 1000005，币别成员 1000007。
 */
final class TemplateTestData {

    /**
     * The id that the class comment gives the saved system; the member and template JSON hard-code
     * the same 1000001.
     */
    static final long SYSTEM_ID = 1000001L;

    /**
     * Same as the id of the monthly report type put in setUp; openNew uses it for new templates.
     */
    static final long REPORT_TYPE_ID = 20L;

    private TemplateTestData() {
    }

    /**
     * 清空存储，设当前用户，保存体系并放入成员。
     */
    static void setUp() {
        // Resets the store and sets the current user before any data is put.
        FormFixture.baseData();
        // Report type 20 must exist before the system is saved, because the system's report entry
        // refers to it.
        put("fpm_orgreporttype", "{id:20,number:'M01',name:'月报',orgreportcycle:'M',orgreporttype:'M'}");
        DynamicObject system = DataStore.fromJson("fpm_bodysysmanage", JSON.parseObject("{number:'FPS-001',name:'集团资金计划体系',"
                + "org:100001,currency:1,ratetype:10,applyrereportentry:[{rerporttype:20,rereporttypestatus:'enable'}]}"));
        // The system goes through the save operation rather than put. Per the class comment, that
        // gives system 1000001 and dimensions 1000002 to 1000005, which the members below refer
        // to.
        OperationResult result = OperationServiceHelper.executeOperate("save", "fpm_bodysysmanage",
                new DynamicObject[]{system}, OperateOption.create());
        // On failure, the operation's message is shown.
        assertTrue(result.isSuccess(), result.getMessage());
        // Year 3001 and its leaf month 3002 in period dimension 1000004; the month is tied to
        // report type 20.
        put("fpm_member", "{id:3001,number:'2030',name:'2030年',dimtype:'Period',dimension:1000004,bodysystem:1000001,"
                + "status:'C',level:1,periodtype:'Y',startdate:'2030-01-01',enddate:'2030-12-31'}");
        put("fpm_member", "{id:3002,number:'2030-01',name:'2030年1月',dimtype:'Period',dimension:1000004,bodysystem:1000001,"
                + "status:'C',level:2,isleaf:true,parent:3001,periodtype:'M',reporttype:20,startdate:'2030-01-01',enddate:'2030-01-31'}");
        // Two leaf subjects, both manual entry (ways A); S01 flows in (B) and S02 flows out (C).
        put("fpm_membersubject", "{id:3011,number:'S01',name:'经营收入',dimtype:'Subjects',dimension:1000005,bodysystem:1000001,"
                + "status:'C',level:1,isleaf:true,ways:'A',flow:'B'}");
        put("fpm_membersubject", "{id:3012,number:'S02',name:'经营支出',dimtype:'Subjects',dimension:1000005,bodysystem:1000001,"
                + "status:'C',level:1,isleaf:true,ways:'A',flow:'C'}");
    }

    /**
     * 放入两张固定模板：主表 4001（科目 S01 明细填报，关联子表 4002）和子表 4002，均启用、未发布；
     * 布局为组织、币别页面维，期间列维，科目行维。
     */
    static void storeMainAndSubTemplates() {
        // Main 4001 fills S01 in detail (D) through sub 4002 and keeps S02 manual. Sub 4002 covers
        // only S01.
        put("fpm_template", template(4001, "TPL-001", "月度资金计划表", true, "[3011,3012]",
                "{id:400121,subject:3011,reportways:'D',subtemplate:4002},{id:400122,subject:3012,reportways:'A'}"));
        put("fpm_template", template(4002, "TPL-002", "经营收入明细子表", false, "[3011]",
                "{id:400221,subject:3011,reportways:'A'}"));
    }

    /**
     * Builds each child row id by appending two digits to the template id as text. For 4001 that
     * gives report type row 400101, metric row 400102, layout rows 400111 to 400114 and dimension
     * settings 400115 to 400118. A main template gets amountunit "one" and subtemplatecount 1; a
     * sub gets "fromparent" and 0. The subjects string is used twice: as subjectmember and as the
     * row dimension's members.
     */
    private static String template(long id, String number, String name, boolean main, String subjects, String subjectRows) {
        return "{id:" + id + ",number:'" + number + "',name:'" + name + "',status:'C',enable:'1',creator:100,model:1000001,"
                + "ismaintable:" + main + ",startcell:'A1',maxnum:100,templatetype:'FIX',amountunit:'" + (main ? "one" : "fromparent") + "',"
                + "reporttype:[20],subjectmember:" + subjects + ",currencymember:[1000007],subtemplatecount:" + (main ? 1 : 0) + ","
                + "reporttypeentry:[{id:" + id + "01,e_reporttype:20}],"
                + "metricentry:[{id:" + id + "02,metrictype:'PLANAMT',returnval:true,preset:true,bizfiled:'planamt'}],"
                + "layoutentry:[{id:" + id + "11,layoutdim:1000002,dimtype:'page'},{id:" + id + "12,layoutdim:1000003,dimtype:'page'},"
                + "{id:" + id + "13,layoutdim:1000004,dimtype:'col',dimlevel:1},{id:" + id + "14,layoutdim:1000005,dimtype:'row',dimlevel:1}],"
                + "dimsettingentry:[{id:" + id + "15,dim:1000002,type:'page',sequence:1,dimbdtype:'fpm_dimension',dimbd:1000002},"
                + "{id:" + id + "16,dim:1000003,type:'page',sequence:2,dimbdtype:'fpm_dimension',dimbd:1000003,plantemplatemember:[1000007]},"
                + "{id:" + id + "17,dim:1000004,type:'col',level:1,sequence:1,dimbdtype:'fpm_dimension',dimbd:1000004},"
                + "{id:" + id + "18,dim:1000005,type:'row',level:1,sequence:1,dimbdtype:'fpm_dimension',dimbd:1000005,plantemplatemember:" + subjects + "}],"
                + "subjecttentry:[" + subjectRows + "]}";
    }

    /**
     * 以基本信息（本体系、月报、主表、单位元、可用）新建打开模板设计界面。
     */
    static FormView openNew(FormDispatcher dispatcher, String formId, TemplateType type, String number, String name) {
        // The form is opened in ADDNEW status. The base info goes in as a custom parameter keyed
        // by the TemplateBaseInfo class name.
        TemplateBaseInfo baseInfo = new TemplateBaseInfo();
        baseInfo.setSystemId(SYSTEM_ID);
        baseInfo.setNumber(number);
        baseInfo.setName(name);
        baseInfo.setTemplateType(type);
        baseInfo.setMainTable(true);
        baseInfo.setAmountUnit(AmountUnit.ONE);
        baseInfo.setEnable(true);
        TemplateReportType reportType = new TemplateReportType();
        reportType.setReportTypeId(REPORT_TYPE_ID);
        // The reference report type is set to 0.
        reportType.setReferenceReportTypeId(0L);
        baseInfo.setReportTypeList(Collections.singletonList(reportType));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam(TemplateBaseInfo.class.getName(), baseInfo);
        return dispatcher.openForm(parameter);
    }

    /**
     * 在模板界面上点成员文本字段，在弹出的成员选择树上逐个移入节点后确认。
     */
    static void pickMembers(FormDispatcher dispatcher, FormView view, String textField, String... nodeIds) {
        // Clicking the text field opens the member tree; pickInTree then works on it as the newest
        // view.
        dispatcher.clickButton(view, textField);
        pickInTree(dispatcher, lastOpened(dispatcher), nodeIds);
    }

    /**
     * 在打开着的成员选择树上逐个移入节点后确认。
     */
    static void pickInTree(FormDispatcher dispatcher, FormView tree, String... nodeIds) {
        // For each node in order, it is selected in the left tree and moved with btngo; confirm is
        // invoked once, after the last node.
        for (String nodeId : nodeIds) {
            dispatcher.clickTreeNode(tree, "treeleft", nodeId);
            dispatcher.clickButton(tree, "btngo");
        }
        dispatcher.invokeOperation(tree, "confirmop");
    }

    /**
     * 最后打开的、还开着的界面。
     */
    static FormView lastOpened(FormDispatcher dispatcher) {
        // The newest of the dispatcher's open views; with none open, get(-1) throws
        // IndexOutOfBoundsException.
        List<FormView> views = dispatcher.getViews();
        return views.get(views.size() - 1);
    }

    /**
     * Parses the JSON and saves it straight to the store, without running any operation.
     */
    private static void put(String entity, String json) {
        DataStore.save(DataStore.fromJson(entity, JSON.parseObject(json)));
    }
}
