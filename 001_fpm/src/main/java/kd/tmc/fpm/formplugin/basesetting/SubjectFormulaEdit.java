/*
 * Keeps the formula and its description in two model fields for as long as the dialog is open.
 * beforeDoOperation runs the subject check and cancels a failing comfirm operation, so
 * afterDoOperation never sees a success for it. As a result, only formulas whose bracketed ids all
 * passed are handed back to the parent.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 科目取数公式编辑插件
 * <p>打开时显示传入的公式（express）及其描述（expressDesc）；确认成功后把公式（expression）
 * 和公式描述（expressiondesc）返回给父界面并关闭。确认时公式中的科目（[科目id]）须在传入的可编辑科目
 * （enableIds）之内。</p>
 */
public class SubjectFormulaEdit extends AbstractFormPlugin {

    /**
     * Captures the digits between square brackets. In "[101]+[202]*2" it finds 101 and 202; the
     * bare 2 has no brackets and is ignored.
     */
    private static final Pattern SUBJECT_ID_PATTERN = Pattern.compile("\\[([0-9]+)\\]");

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("expression", showParameter.getCustomParam("express"));
        this.getModel().setValue("expressiondesc", showParameter.getCustomParam("expressDesc"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String enableIds = this.getView().getFormShowParameter().getCustomParam("enableIds");
        String expression = (String) this.getModel().getValue("expression");
        // Any other operation, a missing enableIds parameter or an empty formula field skips the
        // check and lets the operation run unchanged.
        if (!"comfirm".equals(((FormOperate) args.getSource()).getOperateKey()) || enableIds == null || expression == null) {
            return;
        }
        // enableIds is JSON array text such as "[101,102]", and each bracketed id is looked up in
        // the parsed list.
        List<Long> enableIdList = JSON.parseArray(enableIds, Long.class);
        Matcher matcher = SUBJECT_ID_PATTERN.matcher(expression);
        while (matcher.find()) {
            // Stops at the first id not in the list. With "[101]+[202]" and enableIds "[101]", 202
            // is missing, so the message shows "[202]" (group() keeps the brackets) and the
            // operation is cancelled. A digit run beyond the long range makes Long.valueOf throw.
            if (!enableIdList.contains(Long.valueOf(matcher.group(1)))) {
                this.getView().showErrorNotification(ResManager.loadKDString("公式中的科目%s不在模板的科目范围内，请确认后再操作。",
                        "SubjectFormulaEdit_0", "tmc-fpm-formplugin", matcher.group()));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if ("comfirm".equals(event.getOperateKey()) && event.getOperationResult().isSuccess()) {
            Map<String, String> expressions = new HashMap<>(2);
            expressions.put("expression", (String) this.getModel().getValue("expression"));
            expressions.put("expressiondesc", (String) this.getModel().getValue("expressiondesc"));
            // The map uses the field keys expression and expressiondesc, not the express and
            // expressDesc parameter names the dialog was opened with.
            this.getView().returnDataToParent(expressions);
            this.getView().close();
        }
    }
}
