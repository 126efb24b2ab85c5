/*
 * 平台公式界面 botp_formula 的表单插件替身：打开时显示传入的计算公式（自定义参数 formula，CRFormula 的 JSON），
 * 用户填写公式（expression）和公式说明（description），点确定（btnok）后把 CRFormula 的 JSON 带回父界面并关闭。
 * Stand-in for the form plug-in of the platform's formula form botp_formula: shows the CRFormula given as
 * custom parameter "formula"; the user sets the expression and its description, and OK returns the
 * CRFormula as JSON to the parent form and closes.
 */
package kd.bos.botp.plugin;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEditPlugin extends AbstractFormPlugin {

    private static final String KEY_EXPRESSION = "expression";

    private static final String KEY_DESCRIPTION = "description";

    @Override
    public void afterCreateNewData(EventObject e) {
        String formulaJson = this.getView().getFormShowParameter().getCustomParam("formula");
        CRFormula formula = SerializationUtils.fromJsonString(formulaJson, CRFormula.class);
        if (formula != null) {
            this.getModel().setValue(KEY_EXPRESSION, formula.getExpression());
            this.getModel().setValue(KEY_DESCRIPTION, formula.getExprDesc());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("btnok".equals(args.getOperateKey())) {
            CRFormula formula = new CRFormula();
            formula.setExpression((String) this.getModel().getValue(KEY_EXPRESSION));
            formula.setExprDesc((String) this.getModel().getValue(KEY_DESCRIPTION));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            this.getView().close();
        }
    }
}
