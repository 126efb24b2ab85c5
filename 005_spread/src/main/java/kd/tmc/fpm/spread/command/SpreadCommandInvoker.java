/*
 * Turns table operations into command maps, each holding a command name under "method" and its
 * parameters under "params", and sends them to the spread control found in the view under
 * spreadKey. Each public method builds its parameters, often through static helpers that drop null
 * items, and skips the command on empty input before calling addCommand. addCommand queues into
 * pending and sends at once only when batchDepth is zero. executeBatch raises the depth, so
 * everything queued inside it goes out in one execCommands call when the outermost batch ends. The
 * queue and the depth counter are plain instance fields shared by every call, with no locking.
 */
package kd.tmc.fpm.spread.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Spread;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.spread.widget.CellArea;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.AreasStyle;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 表格指令调用器：把对前端表格的操作转为指令（指令名与参数，名称取自 SpreadProperties），
 * 发给视图中的表格控件。
 * 在 {@link #executeBatch(Runnable)} 中生成的指令先排队，批处理结束时一次发给表格控件；
 * 批处理之外直接调用的方法，其生成的指令在方法返回前一次发出。
 */
public class SpreadCommandInvoker {

    private static final Log logger = LogFactory.getLog(SpreadCommandInvoker.class);

    // 指令中的指令名
    private static final String METHOD = "method";
    // 指令中的参数
    private static final String PARAMS = "params";
    // 分组列指令，SpreadProperties 中没有对应定义
    private static final String SET_OUTLINE_COLUMN = "setOutlineColumn";

    private final IFormView view;

    /**
     * Both fields are fixed at construction, but the control itself is looked up by this key on
     * every send, so it is resolved only when commands go out.
     */
    private final String spreadKey;

    // 排队中的指令
    private final List<Map<String, Object>> pending = new ArrayList<>();

    // 批处理嵌套层数，0 表示不在批处理中
    private int batchDepth;

    /**
     * @param view 表格所在的视图
     * @param spreadKey 表格控件标识
     */
    public SpreadCommandInvoker(IFormView view, String spreadKey) {
        // No check is made here; a key that names no control only fails later, in send.
        this.view = view;
        this.spreadKey = spreadKey;
    }

    /**
     * 批处理：writer 中生成的指令排队，最外层批处理结束时一次发给表格控件。
     * writer 抛出异常时，本批排队的指令丢弃，异常照常抛出。
     *
     * @param writer 生成指令的过程，例如依次执行指令链上各指令
     */
    public void executeBatch(Runnable writer) {
        // Depth counts nesting, so a batch started inside another batch (for example deleteRowCol
        // called from a writer) only queues, and the outermost batch decides what happens to the
        // queue.
        batchDepth++;
        // Stays false if run throws, which tells the finally block to drop the queue instead of
        // sending it.
        boolean completed = false;
        try {
            writer.run();
            completed = true;
        } finally {
            // Decrementing in finally keeps the depth balanced on exceptions; without it every
            // later command would stay queued and never be sent.
            batchDepth--;
            // At depth zero the queue holds everything from this outermost batch; a failed inner
            // batch whose exception the outer writer catches leaves its commands queued, and they
            // still go out with the outer batch.
            if (batchDepth == 0) {
                if (completed) {
                    send();
                } else {
                    // Dropping here keeps a failed batch's partly built commands out of the next
                    // send.
                    pending.clear();
                }
            }
        }
    }

    /**
     * 删除行与列，用于清除上一次绘制的表格。连续的行（列）合为一条指令，从后往前删除。
     *
     * @param rows 待删除的行号
     * @param cols 待删除的列号
     */
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        // All row deletes are queued before any column delete, each contiguous run becoming one
        // command with a start index and a count; the batch makes them one send or joins a
        // surrounding batch.
        executeBatch(() -> {
            // Runs come highest first, so earlier indexes stay valid: rows [0,1,2,5] give a delete
            // of index 5 count 1, then index 0 count 3.
            for (int[] run : descendingRuns(rows)) {
                addCommand(SpreadProperties.DelMethod.DELROW.getKey(), indexCount(run));
            }
            for (int[] run : descendingRuns(cols)) {
                addCommand(SpreadProperties.DelMethod.DELCOL.getKey(), indexCount(run));
            }
        });
    }

    /**
     * 在表格尾部追加行与列。
     *
     * @param rowCount 追加的行数
     * @param colCount 追加的列数
     */
    public void appendRowCols(int rowCount, int colCount) {
        // Zero or negative counts add no command; if both are skipped the batch ends with an empty
        // queue and send returns without touching the control.
        executeBatch(() -> {
            if (rowCount > 0) {
                addCommand(SpreadProperties.AppendMethod.APPENDROW.getKey(), count(rowCount));
            }
            if (colCount > 0) {
                addCommand(SpreadProperties.AppendMethod.APPRNDCOL.getKey(), count(colCount));
            }
        });
    }

    /**
     * 更新单元格的显示内容：每个单元格按行、列写入其显示值。
     *
     * @param cells 单元格
     */
    public void updateCellValue2(List<Cell> cells) {
        // Null cells are dropped, and each remaining cell becomes one row, column and value map,
        // so n cells make a single update command carrying n entries.
        List<Map<String, Object>> values = nonNull(cells).stream().map(cell -> {
            Map<String, Object> value = position(cell.getRow(), cell.getCol());
            value.put(SpreadProperties.UpdataValueMethod.V.getKey(), cell.getDisplayValue());
            return value;
        }).collect(Collectors.toList());
        // An empty list sends nothing rather than an update with no data.
        if (!values.isEmpty()) {
            addCommand(SpreadProperties.UpdataValueMethod.UPDATAVALUE.getKey(), values);
        }
    }

    /**
     * 合并单元格。
     *
     * @param areas 合并的区域
     */
    public void setSpan(List<CellArea> areas) {
        // All areas go into one span command as a list of ranges, each carrying the area's r, c,
        // rc and cc values.
        List<Map<String, Object>> ranges = ranges(areas);
        if (!ranges.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put(SpreadProperties.SetSpanMethod.RANGE.getKey(), ranges);
            addCommand(SpreadProperties.SetSpanMethod.SETSPAN.getKey(), params);
        }
    }

    /**
     * 设置单元格样式：每项为若干区域与作用其上的样式。
     *
     * @param areasStyles 区域样式
     */
    public void setCellStyle(List<AreasStyle> areasStyles) {
        // Entries without a style are filtered out first, so every entry sent has a style map; its
        // range list can still be empty when the entry's areas are null or contain only nulls.
        List<Map<String, Object>> styles = nonNull(areasStyles).stream()
                .filter(o -> o.getStyle() != null)
                .map(o -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put(SpreadProperties.SetCellStyleMethod.RANGE.getKey(), ranges(o.getRange()));
                    item.put(SpreadProperties.SetCellStyleMethod.STYLE.getKey(), style(o.getStyle()));
                    return item;
                }).collect(Collectors.toList());
        if (!styles.isEmpty()) {
            addCommand(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.getKey(), styles);
        }
    }

    /**
     * 列宽自适应。
     *
     * @param cols 列号
     */
    public void setColsAutoFit(List<Integer> cols) {
        List<Integer> indexes = nonNull(cols);
        if (!indexes.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put(SpreadProperties.AutoFitColumns.C.getKey(), indexes);
            // SI is fixed at 0 on every call; only the column list varies.
            params.put(SpreadProperties.AutoFitColumns.SI.getKey(), 0);
            addCommand(SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.getKey(), params);
        }
    }

    /**
     * 行高自适应。
     *
     * @param rows 行号
     */
    public void setRowsAutoFit(List<Integer> rows) {
        List<Integer> indexes = nonNull(rows);
        if (!indexes.isEmpty()) {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put(SpreadProperties.AutoFitRows.R.getKey(), indexes);
            // Same shape as setColsAutoFit, with row numbers and SI fixed at 0.
            params.put(SpreadProperties.AutoFitRows.SI.getKey(), 0);
            addCommand(SpreadProperties.AutoFitRows.AUTOFITROWS.getKey(), params);
        }
    }

    /**
     * 锁定工作表。
     *
     * @param sheetNames 工作表名称
     */
    public void lockSheets(List<String> sheetNames) {
        // Null names are removed and an empty result sends nothing; otherwise the bare name list
        // is the whole parameter, not wrapped in a map.
        List<String> names = nonNull(sheetNames);
        if (!names.isEmpty()) {
            addCommand(SpreadProperties.LockSheetMethod.LOACKSHEET.getKey(), names);
        }
    }

    /**
     * 解锁表单。
     *
     * @param sheetNames 表单名称
     */
    public void unlockSheets(List<String> sheetNames) {
        List<String> names = nonNull(sheetNames);
        if (!names.isEmpty()) {
            // Same shape as lockSheets: the filtered name list is the parameter itself.
            addCommand(SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.getKey(), names);
        }
    }

    /**
     * 设置单元格公式：每个单元格按行、列写入其公式。
     *
     * @param cells 公式单元格
     */
    public void setFormula(List<FormulaCell> cells) {
        // Built like updateCellValue2, with the formula in place of the display value; a null
        // formula is passed through unchanged.
        List<Map<String, Object>> formulas = nonNull(cells).stream().map(cell -> {
            Map<String, Object> formula = position(cell.getRow(), cell.getCol());
            formula.put(SpreadProperties.SetFormulaMethod.F.getKey(), cell.getFormula());
            return formula;
        }).collect(Collectors.toList());
        if (!formulas.isEmpty()) {
            addCommand(SpreadProperties.SetFormulaMethod.SETFORMULA.getKey(), formulas);
        }
    }

    /**
     * 设置状态栏中间的文本。
     *
     * @param text 文本
     */
    public void setDisplayCenterText(String text) {
        // Unlike the list methods, this always emits a command, even when text is null.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.SetDisplayCenterTextMethod.TEXT.getKey(), text);
        addCommand(SpreadProperties.SetDisplayCenterTextMethod.SETDISPALYCENTERTEXT.getKey(), params);
    }

    /**
     * 指示状态栏中需要显示的部分。
     *
     * @param keys 状态栏各部分的标识
     */
    public void setDisplayContent(List<String> keys) {
        // Always emits a command; a null list or null keys end up as an empty or shorter list
        // instead of skipping the command.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.SetDisplayContentMethod.TEXT.getKey(), nonNull(keys));
        addCommand(SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.getKey(), params);
    }

    /**
     * 把单元格设为 F7 类型（F7、下拉框、多类别基础资料）。
     *
     * @param cells 单元格
     * @param lockClickable 锁定状态下是否仍可打开 F7
     * @param dropDown 是否以下拉方式显示
     */
    public void setFListCells(List<Cell> cells, boolean lockClickable, boolean dropDown) {
        // Only the row and column of each cell are used; nothing else from the cell is sent.
        List<Map<String, Object>> positions = nonNull(cells).stream()
                .map(cell -> position(cell.getRow(), cell.getCol()))
                .collect(Collectors.toList());
        if (positions.isEmpty()) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.SetF7TypeCellMethod.CELL.getKey(), positions);
        params.put(SpreadProperties.SetF7TypeCellMethod.LOCKCLICKABLE.getKey(), lockClickable);
        // The flag is sent as a number: dropDown true gives 1, false gives 0.
        params.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.getKey(), dropDown ? 1 : 0);
        addCommand(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.getKey(), params);
    }

    /**
     * 把一列设为分组列，按单元格层级折叠、展开行。
     *
     * @param col 列号
     * @param showCheckBox 是否显示复选框
     * @param maxLevel 最大层级
     * @param showImage 是否显示图标
     */
    public void setOutlineColumn(int col, boolean showCheckBox, int maxLevel, boolean showImage) {
        // All outline settings travel in one map; the column uses the selection command's column
        // key, and the other three keys are literal names.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.SetSelectionsMethod.C.getKey(), col);
        params.put("showCheckBox", showCheckBox);
        params.put("maxLevel", maxLevel);
        params.put("showImage", showImage);
        addCommand(SET_OUTLINE_COLUMN, params);
    }

    /**
     * 隐藏与显示右键菜单项。列表为 null 或空时不处理。
     *
     * @param hiddenItems 需隐藏的菜单项，每项为菜单项编码
     * @param showItems 需显示的菜单项，每项为菜单项编码
     */
    public void hideContextSubMenuItems(List<String[]> hiddenItems, List<String[]> showItems) {
        // Produces at most two commands in one send, the hide command first; a side with no codes
        // adds nothing.
        executeBatch(() -> {
            contextMenuItems(hiddenItems, true);
            contextMenuItems(showItems, false);
        });
    }

    /**
     * 锁定与释放工具栏按钮。列表为 null 或空时不处理。
     *
     * @param lockItems 需锁定的工具栏按钮
     * @param releaseItems 需释放的工具栏按钮
     */
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> releaseItems) {
        // At most two toolbar commands, lock before release, sent together.
        executeBatch(() -> {
            toolbarItems(lockItems, true);
            toolbarItems(releaseItems, false);
        });
    }

    /**
     * Flattens every code array into one list, skipping null arrays and null codes; [["a","b"],
     * null, ["c", null]] gives [a, b, c]. The hide flag selects hide or show in the same command
     * shape.
     */
    private void contextMenuItems(List<String[]> items, boolean hide) {
        List<String> names = nonNull(items).stream().flatMap(Arrays::stream)
                .filter(Objects::nonNull).collect(Collectors.toList());
        if (names.isEmpty()) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.HideContextMenuItemsMethod.NAME.getKey(), names);
        params.put(SpreadProperties.HideContextMenuItemsMethod.ISHIDE.getKey(), hide);
        addCommand(SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.getKey(), params);
    }

    private void toolbarItems(List<ToolBarItemsEnum> items, boolean lock) {
        // Null enums are removed by nonNull before each is sent by its number.
        List<String> names = nonNull(items).stream().map(ToolBarItemsEnum::getNumber).collect(Collectors.toList());
        if (names.isEmpty()) {
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.LockToolbarItemsMethod.NAME.getKey(), names);
        params.put(SpreadProperties.LockToolbarItemsMethod.ISLOCK.getKey(), lock);
        addCommand(SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.getKey(), params);
    }

    private void addCommand(String method, Object params) {
        // Insertion order keeps the method entry ahead of the params entry.
        Map<String, Object> command = new LinkedHashMap<>();
        command.put(METHOD, method);
        command.put(PARAMS, params);
        pending.add(command);
        // Outside any batch each command is sent on its own, so a run of direct calls makes one
        // execCommands call per command.
        if (batchDepth == 0) {
            send();
        }
    }

    /**
     * 把排队的指令一次发给表格控件。
     */
    private void send() {
        // Returning before the lookup means an empty batch never fails on a missing control.
        if (pending.isEmpty()) {
            return;
        }
        Spread spread = view.getControl(spreadKey);
        // The queue is cleared before throwing, so the failed commands are not resent with the
        // next flush; the message is a localized resource with the key filled in.
        if (spread == null) {
            pending.clear();
            throw new KDBizException(ResManager.loadKDString("表格控件%s不存在。", "SpreadCommandInvoker_0",
                    "tmc-fpm-spread", spreadKey));
        }
        // The control receives a copy, so clearing pending does not empty the list it gets, and
        // pending is already empty if execCommands throws.
        List<Map<String, Object>> commands = new ArrayList<>(pending);
        pending.clear();
        // Only the command names are logged, joined by commas, not their parameters.
        logger.info(String.format("表格%s发送指令%s条：%s", spreadKey, commands.size(),
                commands.stream().map(o -> String.valueOf(o.get(METHOD))).collect(Collectors.joining(","))));
        spread.execCommands(commands);
    }

    /**
     * Returns a new filtered list, or an immutable empty list for null, so callers test isEmpty
     * without null checks; the caller's own list is not changed.
     */
    private static <T> List<T> nonNull(List<T> items) {
        if (items == null) {
            return Collections.emptyList();
        }
        return items.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Shared row and column map for value, formula and F7 cells, built with the update-value row
     * and column keys.
     */
    private static Map<String, Object> position(int row, int col) {
        Map<String, Object> position = new LinkedHashMap<>();
        position.put(SpreadProperties.UpdataValueMethod.R.getKey(), row);
        position.put(SpreadProperties.UpdataValueMethod.C.getKey(), col);
        return position;
    }

    /**
     * Append commands carry only a count.
     */
    private static Map<String, Object> count(int count) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.COUNT.getKey(), count);
        return params;
    }

    /**
     * run[0] is the start index and run[1] the count, as produced by descendingRuns.
     */
    private static Map<String, Object> indexCount(int[] run) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put(SpreadProperties.FieldInsertMethod.INDEX.getKey(), run[0]);
        params.put(SpreadProperties.FieldInsertMethod.COUNT.getKey(), run[1]);
        return params;
    }

    /**
     * 把行（列）号分成连续的段，每段为 {起始号, 个数}，按起始号从大到小排列，
     * 这样依次删除时前面的删除不会移动后面待删的位置。例如 [0,1,2,5] 为 {5,1}、{0,3}。
     */
    private static List<int[]> descendingRuns(List<Integer> indexes) {
        // Duplicates are removed before sorting, so [2,2,3] becomes the single run {2,2} instead
        // of counting row 2 twice.
        List<Integer> sorted = nonNull(indexes).stream().distinct().sorted().collect(Collectors.toList());
        List<int[]> runs = new ArrayList<>();
        for (Integer index : sorted) {
            int[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
            // A run {start, count} grows when the next index equals start plus count: after {0,2},
            // index 2 makes {0,3}, and index 5 opens {5,1}.
            if (last != null && last[0] + last[1] == index) {
                last[1]++;
            } else {
                runs.add(new int[]{index, 1});
            }
        }
        // Reversing the ascending runs gives the descending start order that deleteRowCol depends
        // on.
        Collections.reverse(runs);
        return runs;
    }

    /**
     * Null areas are dropped; each area maps to r, c, rc and cc under the span command's keys, and
     * setCellStyle reuses the same shape for its ranges.
     */
    private static List<Map<String, Object>> ranges(List<CellArea> areas) {
        return nonNull(areas).stream().map(area -> {
            Map<String, Object> range = new LinkedHashMap<>();
            range.put(SpreadProperties.SetSpanMethod.R.getKey(), area.getR());
            range.put(SpreadProperties.SetSpanMethod.C.getKey(), area.getC());
            range.put(SpreadProperties.SetSpanMethod.RC.getKey(), area.getRc());
            range.put(SpreadProperties.SetSpanMethod.CC.getKey(), area.getCc());
            return range;
        }).collect(Collectors.toList());
    }

    /**
     * 单元格样式转为样式指令参数，只带已设置的项。
     */
    private static Map<String, Object> style(CellStyleInfo info) {
        // Both alignments and the lock flag are always written; every other item goes through
        // putIfSet and is left out when null.
        Map<String, Object> style = new LinkedHashMap<>();
        putIfSet(style, SpreadProperties.SetCellStyleMethod.BACKCOLOR.getKey(), info.getBkc());
        putIfSet(style, SpreadProperties.SetCellStyleMethod.FORECOLOR.getKey(), info.getFrc());
        putIfSet(style, SpreadProperties.SetCellStyleMethod.FORMAT.getKey(), info.getFm());
        style.put(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.getKey(), info.getHa());
        style.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.getKey(), info.getVa());
        style.put(SpreadProperties.SetCellStyleMethod.LOCK.getKey(), info.isL());
        putIfSet(style, SpreadProperties.SetCellStyleMethod.WW.getKey(), info.isWw());
        putIfSet(style, SpreadProperties.SetCellStyleMethod.STF.getKey(), info.isStf());
        putIfSet(style, SpreadProperties.SetCellStyleMethod.TI.getKey(), info.getTi());
        // A border map is added only when its color or style is set, and it holds only whichever
        // of the two is set.
        if (info.getBlc() != null || info.getBls() != null) {
            Map<String, Object> border = new LinkedHashMap<>();
            putIfSet(border, SpreadProperties.SetCellStyleMethod.BORDERCOLOR.getKey(), info.getBlc());
            putIfSet(border, SpreadProperties.SetCellStyleMethod.BORDERSTYLE.getKey(), info.getBls());
            style.put(SpreadProperties.SetCellStyleMethod.BORDER.getKey(), border);
        }
        return style;
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
