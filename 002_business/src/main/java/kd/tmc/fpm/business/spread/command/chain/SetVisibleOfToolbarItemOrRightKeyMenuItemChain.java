/*
 * Applies one batch of visibility changes: context menu items to hide or show, and toolbar items
 * to lock or release. Menu enums are turned into single-element String arrays holding their
 * numbers before being passed on. The toolbar lists go to the invoker unchanged.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.ContextMenuItemsEnum;
import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;

/**
 * 设置可见性：展示右键、锁定工具栏、释放工具栏
 */

public class SetVisibleOfToolbarItemOrRightKeyMenuItemChain extends AbsSpreadCommand {
    // 右键菜单——即需要隐藏的
    private List<ContextMenuItemsEnum> rightKeyMeanHiddenItems;
    // 工具栏，即需要锁定的item
    private List<ToolBarItemsEnum> toolbarLockItems;
    // 可用的右键菜单, 即需要显示的右键菜单
    private List<ContextMenuItemsEnum> rightKeyMeanShowItems;
    // 释放工具，即需要释放的工具栏
    private List<ToolBarItemsEnum> toolbarReleaseItems;

    /**
     * Arguments come in the order hidden menu, shown menu, locked toolbar, released toolbar, which
     * differs from the field order above. Any of them may be null or empty.
     */
    public SetVisibleOfToolbarItemOrRightKeyMenuItemChain(SpreadCommandInvoker invoker, List<ContextMenuItemsEnum> rightKeyMeanHiddenItems, List<ContextMenuItemsEnum> rightKeyMeanShowItems, List<ToolBarItemsEnum> toolbarLockItems, List<ToolBarItemsEnum> toolbarReleaseItems) {
        super(invoker);
        this.rightKeyMeanHiddenItems = rightKeyMeanHiddenItems;
        this.toolbarLockItems = toolbarLockItems;
        this.rightKeyMeanShowItems = rightKeyMeanShowItems;
        this.toolbarReleaseItems = toolbarReleaseItems;
    }
    @Override
    protected void command(SpreadCommandInvoker invoker) {
        List<String[]> hiddinItems = null;
        // A null or empty list leaves the value null, so the invoker receives null rather than an
        // empty list. Null enums are skipped.
        if (EmptyUtil.isNoEmpty(rightKeyMeanHiddenItems))
            hiddinItems = rightKeyMeanHiddenItems.stream().filter(Objects::nonNull).map(o -> new String[] {o.getNumber()}).collect(Collectors.toList());
        List<String[]> showItems = null;
        if (EmptyUtil.isNoEmpty(rightKeyMeanShowItems))
            showItems = rightKeyMeanShowItems.stream().filter(Objects::nonNull).map(o -> new String[] {o.getNumber()}).collect(Collectors.toList());
        invoker.hideContextSubMenuItems(hiddinItems, showItems);
        invoker.lockToolbarItems(toolbarLockItems, toolbarReleaseItems);
    }
}
