package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 科目取数公式编辑插件
 * <p>打开时显示传入的公式（express）及其描述（expressDesc）；确认成功后把公式（expression）
 * 和公式描述（expressiondesc）返回给父界面并关闭。</p>
 */
public class SubjectFormulaEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        this.getModel().setValue("expression", showParameter.getCustomParam("express"));
        this.getModel().setValue("expressiondesc", showParameter.getCustomParam("expressDesc"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if ("comfirm".equals(event.getOperateKey()) && event.getOperationResult().isSuccess()) {
            Map<String, String> expressions = new HashMap<>(2);
            expressions.put("expression", (String) this.getModel().getValue("expression"));
            expressions.put("expressiondesc", (String) this.getModel().getValue("expressiondesc"));
            this.getView().returnDataToParent(expressions);
            this.getView().close();
        }
    }
}
