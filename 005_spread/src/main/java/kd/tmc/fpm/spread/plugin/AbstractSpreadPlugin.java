/*
 * Base form plugin that listens to its spread control and turns the control's raw events into
 * typed callbacks for subclasses. registerListener attaches the plugin to the control named by
 * getSpreadKey. spreadEvent then routes each event by name, converting row and column values to
 * int and list payloads to cell or formula objects before calling the matching overridable method.
 * Lookup and fill-back events are forwarded unchanged. getSpreadCommandInvoker gives subclasses
 * one lazily created invoker for sending commands back to the same control.
 */
package kd.tmc.fpm.spread.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.form.control.Spread;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadEvent;
import kd.bos.form.spread.SpreadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.command.SpreadProperties;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.AskExecuteCmdEnum;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.SpreadSelector;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 带表格控件的表单插件基类：注册表格控件的事件，把前端表格的事件转为单元格值变更、单元格点击、
 * 询问执行、公式变更、F7 点击、F7 查找与回填，分派给子类覆盖的方法；并为子类提供表格指令调用器。
 * <p>
 * 前端事件名与参数：
 * <ul>
 * <li>updataValue：data 为 [{r, c, v}]，单元格改值；</li>
 * <li>cellClick：r、c、rc、cc，点击（选中）单元格区域；</li>
 * <li>askExecute：cmd 为指令（见 AskExecuteCmdEnum），params 为指令参数，如删除行的行号列表；</li>
 * <li>setFormula：data 为 [{r, c, f}]，单元格改公式；</li>
 * <li>f7Click：r、c，点击 F7 单元格的按钮。</li>
 * </ul>
 */
public abstract class AbstractSpreadPlugin extends AbstractFormPlugin implements SpreadListener {

    private static final Log logger = LogFactory.getLog(AbstractSpreadPlugin.class);

    /**
     * Two event names reuse command keys and three are literals; spreadEvent compares them with
     * equals, and any other name only logs a warning.
     */
    private static final String EVENT_UPDATE_VALUE = SpreadProperties.UpdataValueMethod.UPDATAVALUE.getKey();
    private static final String EVENT_CELL_CLICK = "cellClick";
    private static final String EVENT_ASK_EXECUTE = "askExecute";
    private static final String EVENT_FORMULA = SpreadProperties.SetFormulaMethod.SETFORMULA.getKey();
    private static final String EVENT_F7_CLICK = "f7Click";

    private static final String KEY_DATA = "data";
    /**
     * Row, column and span keys come from the selection command keys; the value and formula keys
     * come from their own commands.
     */
    private static final String KEY_R = SpreadProperties.SetSelectionsMethod.R.getKey();
    private static final String KEY_C = SpreadProperties.SetSelectionsMethod.C.getKey();
    private static final String KEY_RC = SpreadProperties.SetSelectionsMethod.RC.getKey();
    private static final String KEY_CC = SpreadProperties.SetSelectionsMethod.CC.getKey();
    private static final String KEY_V = SpreadProperties.UpdataValueMethod.V.getKey();
    private static final String KEY_F = SpreadProperties.SetFormulaMethod.F.getKey();
    private static final String KEY_CMD = "cmd";
    private static final String KEY_PARAMS = "params";

    // 表格指令调用器，每个插件实例一个，同一请求里的指令链共用
    private SpreadCommandInvoker spreadCommandInvoker;

    /**
     * 表格控件标识。
     */
    protected abstract String getSpreadKey();

    /**
     * 表格指令调用器，发往本插件的表格控件。
     */
    protected SpreadCommandInvoker getSpreadCommandInvoker() {
        // Created on first use from the current view and key, then reused, so every handler in
        // this plugin shares one queue and batch depth.
        if (spreadCommandInvoker == null) {
            spreadCommandInvoker = new SpreadCommandInvoker(this.getView(), this.getSpreadKey());
        }
        return spreadCommandInvoker;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A missing control only logs a warning, and then no spread event reaches this plugin.
        Spread spread = this.getControl(this.getSpreadKey());
        if (spread != null) {
            spread.addSpreadListener(this);
        } else {
            logger.warn(String.format("表格控件%s不存在，不注册表格事件。", this.getSpreadKey()));
        }
    }

    @Override
    public void spreadEvent(SpreadEvent event) {
        String method = event.getMethod();
        // A null map becomes an empty one, so handlers see missing keys rather than a null map; a
        // missing row or column key still fails in intValue.
        Map<String, Object> params = event.getParams() == null ? Collections.emptyMap() : event.getParams();
        if (EVENT_UPDATE_VALUE.equals(method)) {
            // Items that are not maps are skipped; data [{r:1, c:2, v:"x"}] gives one event for
            // row 1, column 2 with value "x".
            List<CellValueEvent> events = dataItems(params).stream().map(item -> {
                Cell cell = new Cell();
                cell.setRowAndCol(intValue(item.get(KEY_R)), intValue(item.get(KEY_C)));
                return new CellValueEvent(cell, item.get(KEY_V));
            }).collect(Collectors.toList());
            // No callback is made when no usable items arrive.
            if (!events.isEmpty()) {
                this.cellValueUpdate(events);
            }
        } else if (EVENT_CELL_CLICK.equals(method)) {
            // rc and cc default to 1 only when their keys are absent, so a click without span keys
            // selects a single cell.
            this.cellClick(new SpreadSelector(intValue(params.get(KEY_R)), intValue(params.get(KEY_C)),
                    intValue(params.getOrDefault(KEY_RC, 1)), intValue(params.getOrDefault(KEY_CC, 1))));
        } else if (EVENT_ASK_EXECUTE.equals(method)) {
            this.askExecute(params);
        } else if (EVENT_FORMULA.equals(method)) {
            // Each formula is turned into text with toString, and a null formula stays null.
            List<FormulaCell> formulaCells = dataItems(params).stream()
                    .map(item -> new FormulaCell(intValue(item.get(KEY_R)), intValue(item.get(KEY_C)),
                            item.get(KEY_F) == null ? null : item.get(KEY_F).toString()))
                    .collect(Collectors.toList());
            if (!formulaCells.isEmpty()) {
                this.cellFormulaUpdate(formulaCells);
            }
        } else if (EVENT_F7_CLICK.equals(method)) {
            this.spreadF7Click(intValue(params.get(KEY_R)), intValue(params.get(KEY_C)));
        } else {
            logger.warn(String.format("表格%s的事件%s无处理。", this.getSpreadKey(), method));
        }
    }

    @Override
    public void lookUpData(LookUpDataArgs args) {
        // Passed straight to the overridable hook, which does nothing unless a subclass overrides
        // it.
        this.spreadF7LookUpData(args);
    }

    @Override
    public void f7ItemFillBack(F7ItemFillBackArgs args) {
        this.setSpreadF7Item(args);
    }

    /**
     * 单元格值变更。
     *
     * @param events 变更的单元格与新值
     */
    public void cellValueUpdate(List<CellValueEvent> events) {
        // The default only logs how many cells changed.
        logger.info(String.format("表格%s单元格值变更%s个", this.getSpreadKey(), events.size()));
    }

    /**
     * 点击（选中）单元格区域。
     *
     * @param selector 选中的区域
     */
    public void cellClick(SpreadSelector selector) {
    }

    /**
     * 询问删除行。参数为待删除的行号列表（从 0 开始）。
     *
     * @param event 询问执行事件
     */
    public void deleteRows(AskExecuteEvent event) {
    }

    /**
     * 单元格公式变更。
     *
     * @param formulaCells 变更了公式的单元格
     */
    public void cellFormulaUpdate(List<FormulaCell> formulaCells) {
    }

    /**
     * F7 单元格输入文字查找数据。
     *
     * @param args 单元格与输入的文字
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /**
     * 点击 F7 单元格的按钮。
     *
     * @param row 行号
     * @param col 列号
     */
    public void spreadF7Click(int row, int col) {
    }

    /**
     * F7 单元格选中一项回填。
     *
     * @param arg 单元格与选中项
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
    }

    private void askExecute(Map<String, Object> params) {
        Object cmd = params.get(KEY_CMD);
        // The cmd value goes in as text, or as null when absent; only DELETEROWS is handled, and
        // any other result is logged.
        AskExecuteCmdEnum cmdEnum = AskExecuteCmdEnum.getExecCmdEnum(cmd == null ? null : cmd.toString());
        if (cmdEnum == AskExecuteCmdEnum.DELETEROWS) {
            // 行号统一为 Integer，便于子类按 List<Integer> 读取
            List<Integer> rows = listValue(params.get(KEY_PARAMS)).stream()
                    .filter(Objects::nonNull).map(AbstractSpreadPlugin::intValue).collect(Collectors.toList());
            this.deleteRows(new AskExecuteEvent(cmdEnum, rows));
        } else {
            logger.warn(String.format("表格%s的询问执行指令%s无处理。", this.getSpreadKey(), cmd));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> dataItems(Map<String, Object> params) {
        List<Map<String, Object>> items = new ArrayList<>();
        // listValue accepts a List or an object array; anything else, including a missing data
        // key, yields no items.
        for (Object item : listValue(params.get(KEY_DATA))) {
            if (item instanceof Map) {
                items.add((Map<String, Object>) item);
            }
        }
        return items;
    }

    private static List<?> listValue(Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        if (value instanceof Object[]) {
            return java.util.Arrays.asList((Object[]) value);
        }
        return Collections.emptyList();
    }

    private static int intValue(Object value) {
        // Numbers are truncated by intValue; anything else is parsed from its trimmed text, so "3
        // " gives 3, while null becomes "null" and throws NumberFormatException, as does "2.5".
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
