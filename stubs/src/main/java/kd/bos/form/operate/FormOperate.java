/*
 * 平台表单操作 FormOperate 的替身：视图执行的一次操作。按平台顺序：向视图的各插件发操作前事件
 * （任一插件取消则不执行、也不发操作后事件，返回 null）；执行；再发带操作结果的操作后事件。
 * 执行按元数据里该操作的类型（metadata/<实体>.json 的 operations，"<操作>": "<类型>" 或
 * {"type": "<类型>", "entity": "<分录>"}）：
 *   donothing（只由插件处理的操作）：只发事件；操作标了 "checkmustinput": true（平台的操作选项“校验必录”）时，
 *     操作前事件之后像保存一样校验界面的必录字段，有空的不执行、不发操作后事件，返回“请填写…”的失败结果；
 *   close：关闭界面；refresh：重新读入数据；
 *   new：列表上新增（打开列表实体的新单据）；
 *   newentry / deleteentry：在分录（entity，缺省 entryentity）末尾新建一行 / 删除选中行（没有选中时为当前行）；
 *   其余类型：经 OperationServiceHelper 对视图的数据包执行实体操作（保存时校验界面的必录字段），保存成功后模型不再算“已修改”，写过库的分录行并入模型的快照。
 * 元数据里没有的操作不执行、不发事件，返回带“没有该操作”信息的失败结果。
 * Stand-in for the platform's form operation: fires before-operation to the view's plug-ins (a cancel
 * stops it and returns null), runs the operation by its type in the metadata, then fires
 * after-operation with the result. Entity operations run through OperationServiceHelper.
 */
package kd.bos.form.operate;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormOperate extends AbstractOperate {

    private final FormView view;

    public FormOperate(FormView view, String operateKey, OperateOption option) {
        super(operateKey, option);
        this.view = view;
    }

    public FormView getView() {
        return view;
    }

    /**
     * 执行本操作（含前后事件），返回操作结果；被插件取消时返回 null。
     */
    public OperationResult invokeOperation() {
        if (operation() == null) {
            OperationResult result = new OperationResult();
            OperateErrorInfo info = new OperateErrorInfo();
            info.setLevel(ErrorLevel.Error);
            info.setMessage(String.format(ResManager.loadKDString("操作 %1$s 不存在：%2$s 的元数据里没有定义它。", "FormOperate_0",
                    "bos-form-business"), getOperateKey(), view.getOperateEntityId()));
            result.addErrorInfo(info);
            result.setSuccess(false);
            view.record("operation " + getOperateKey() + ": failed " + result.getMessage());
            return result;
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).beforeDoOperation(before);
            }
        }
        if (before.isCancel()) {
            view.record("operation " + getOperateKey() + ": cancelled");
            return null;
        }
        OperationResult refused = checkMustInput();
        if (refused != null) {
            view.record("operation " + getOperateKey() + ": failed " + refused.getMessage());
            return refused;
        }
        OperationResult result = execute();
        view.record("operation " + getOperateKey() + ": " + (result.isSuccess() ? "success" : "failed " + result.getMessage()));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, getOperateKey(), result);
        for (IFormPlugin plugin : view.getPlugins()) {
            if (plugin instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) plugin).afterDoOperation(after);
            }
        }
        return result;
    }

    /**
     * 元数据里本操作的定义；没有时为 null。
     */
    private Object operation() {
        JSONObject operations = EntityMetadataCache.getDataEntityType(view.getOperateEntityId()).getMetadata().getJSONObject("operations");
        return operations == null ? null : operations.get(getOperateKey());
    }

    /**
     * 标了“校验必录”的 donothing 操作：界面的必录字段有空时返回失败结果，否则为 null（保存的必录校验在 OperationServiceHelper 里）。
     */
    private OperationResult checkMustInput() {
        Object operation = operation();
        if (!(operation instanceof JSONObject) || !"donothing".equals(((JSONObject) operation).getString("type"))
                || !((JSONObject) operation).getBooleanValue("checkmustinput")) {
            return null;
        }
        OperationResult result = OperationServiceHelper.validateMustInput(view.getOperateEntityId(), view.getOperateDataEntities(),
                view.getMustInputFields());
        return result.isSuccess() ? null : result;
    }

    private OperationResult execute() {
        String entityId = view.getOperateEntityId();
        Object operation = operation();
        String type;
        String entryKey = "entryentity";
        if (operation instanceof JSONObject) {
            JSONObject json = (JSONObject) operation;
            type = json.getString("type") == null ? getOperateKey() : json.getString("type");
            if (json.getString("entity") != null) {
                entryKey = json.getString("entity");
            }
        } else {
            type = String.valueOf(operation);
        }
        IDataModel model = view.getModel();
        switch (type) {
            case "donothing":
                return new OperationResult();
            case "close":
                view.close();
                return new OperationResult();
            case "refresh":
                view.refresh();
                return new OperationResult();
            case "new":
                ((ListView) view).showBill(null);
                return new OperationResult();
            case "newentry":
                model.createNewEntryRow(entryKey);
                return new OperationResult();
            case "deleteentry":
                deleteEntryRows(model, entryKey);
                return new OperationResult();
            default:
                OperationResult result = OperationServiceHelper.executeOperate(getOperateKey(), entityId,
                        view.getOperateDataEntities(), getOption(), view.getMustInputFields());
                if (result.isSuccess() && "save".equals(type) && model != null) {
                    model.setDataChanged(false);
                }
                if (model instanceof AbstractFormDataModel) {
                    ((AbstractFormDataModel) model).rememberRows();
                }
                return result;
        }
    }

    private void deleteEntryRows(IDataModel model, String entryKey) {
        EntryGrid grid = view.getControl(entryKey);
        int[] rows = grid == null ? new int[0] : grid.getSelectRows();
        if (rows.length == 0) {
            int current = model.getEntryCurrentRowIndex(entryKey);
            rows = current < 0 ? new int[0] : new int[]{current};
        }
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] < model.getEntryRowCount(entryKey)) {
                model.deleteEntryRow(entryKey, sorted[i]);
            }
        }
        if (grid != null) {
            grid.selectRows();
        }
    }
}
