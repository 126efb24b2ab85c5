/*
 * Builds one command that hides every context-menu item outside the shown set and locks every
 * toolbar item outside the release set. Shown items are the four defaults followed by the caller's
 * extras. The hidden and locked lists are complements taken over all enum constants, so any
 * constant that is in neither the shown list nor the release list is hidden or locked.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.SetVisibleOfToolbarItemOrRightKeyMenuItemChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;

/**
 * 初始化表格的工具栏与右键菜单。
 * <p>
 * 报表的行列结构与格式由模板决定，表格中只录入数据：
 * <ul>
 * <li>右键菜单只显示复制、剪切与粘贴值，以及调用方按报表类型追加的菜单项（如明细报表的删除行），其余隐藏；</li>
 * <li>工具栏只释放不改动内容与格式的查看类按钮（冻结窗体、切换视图、打印），其余锁定。</li>
 * </ul>
 */
public class InitialToolbarAndRightKeyItemGenerator {

    // 默认显示的右键菜单项
    private static final List<ContextMenuItemsEnum> DEFAULT_SHOW_MENU_ITEMS = Collections.unmodifiableList(Arrays.asList(
            ContextMenuItemsEnum.COPY, ContextMenuItemsEnum.CUT,
            ContextMenuItemsEnum.PASTEOPTIONS, ContextMenuItemsEnum.PASTEVALUES));

    // 释放的工具栏按钮
    private static final List<ToolBarItemsEnum> RELEASE_TOOLBAR_ITEMS = Collections.unmodifiableList(Arrays.asList(
            ToolBarItemsEnum.FROZENSHEETS, ToolBarItemsEnum.SWITCHVIEW, ToolBarItemsEnum.PRINT));

    // 追加显示的右键菜单项
    private final List<ContextMenuItemsEnum> extraMenuItems;

    public InitialToolbarAndRightKeyItemGenerator() {
        this(Collections.emptyList());
    }

    /**
     * @param extraMenuItems 在默认菜单项之外追加显示的右键菜单项，可为空
     */
    public InitialToolbarAndRightKeyItemGenerator(List<ContextMenuItemsEnum> extraMenuItems) {
        // A null list is replaced by an empty one, so generatorChain can stream it without a
        // check.
        this.extraMenuItems = extraMenuItems == null ? Collections.emptyList() : extraMenuItems;
    }

    /**
     * 生成指令链
     *
     * @param invoker 表格指令调用器
     * @return 指令链
     */
    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker) {
        List<ContextMenuItemsEnum> showItems = new ArrayList<>(DEFAULT_SHOW_MENU_ITEMS);
        // Null extras and ones already shown are skipped, so no item appears twice.
        extraMenuItems.stream().filter(item -> item != null && !showItems.contains(item)).forEach(showItems::add);
        // Because hidden is built from what shown lacks, the two lists never overlap.
        List<ContextMenuItemsEnum> hiddenItems = Arrays.stream(ContextMenuItemsEnum.values())
                .filter(item -> !showItems.contains(item)).collect(Collectors.toList());
        List<ToolBarItemsEnum> lockItems = Arrays.stream(ToolBarItemsEnum.values())
                .filter(item -> !RELEASE_TOOLBAR_ITEMS.contains(item)).collect(Collectors.toList());
        // The release list is copied into a new ArrayList instead of handing over the unmodifiable
        // constant.
        return new SetVisibleOfToolbarItemOrRightKeyMenuItemChain(invoker, hiddenItems, showItems,
                lockItems, new ArrayList<>(RELEASE_TOOLBAR_ITEMS));
    }
}
