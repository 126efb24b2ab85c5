/*
 * Lists the reference amounts a plan change can show, each with a code string, a localized display
 * name, a sort number and a flag telling whether users may pick it. Declaration order differs from
 * sortNo order (PLANAMT is declared fourth but sorts as 1), so callers needing display order must
 * sort by getSortNo. findRefer maps a stored code back to a constant, and getIsChoiceReferIndex
 * returns the selectable subset.
 */
package kd.tmc.fpm.business.mvc.enums;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * @Description 计划调整对应的参照指标枚举
 */
public enum PlanChangeReferIndex {

    /**
     * These three entries have isChoice false, so getIsChoiceReferIndex leaves them out: current
     * plan amount (2), this adjustment (6) and amount after adjustment (7).
     */
    CURRENTPLANAMT("CURRENTPLANAMT", new MultiLangEnumBridge("当前计划额度", "PlanChangeReferIndex_5", "tmc-fpm-business"), 2, false),
    ADJUSTAMT("ADJUSTAMT", new MultiLangEnumBridge("本次调整额度", "PlanChangeReferIndex_6", "tmc-fpm-business"), 6, false),
    AFTERADJUSTAMT("AFTERADJUSTAMT", new MultiLangEnumBridge("调整后计划额度", "PlanChangeReferIndex_7", "tmc-fpm-business"), 7, false),
    /**
     * The five entries from here on have isChoice true and make up the selectable list.
     */
    PLANAMT("PLANAMT", new MultiLangEnumBridge("申报计划额度", "PlanChangeReferIndex_0", "tmc-fpm-business"), 1, true),
    LOCKAMT("LOCKAMT", new MultiLangEnumBridge("预占用额度", "PlanChangeReferIndex_1", "tmc-fpm-business"), 3, true),
    REALAMT("REALAMT", new MultiLangEnumBridge("已执行额度", "PlanChangeReferIndex_2", "tmc-fpm-business"), 4, true),
    AVAILABLEAMT("AVAILABLEAMT", new MultiLangEnumBridge("可用余额", "PlanChangeReferIndex_3", "tmc-fpm-business"), 5, true),
    ADJUSTEDAVAILABLEAMT("ADJUSTEDAVAILABLEAMT", new MultiLangEnumBridge("调整后可用额度", "PlanChangeReferIndex_4", "tmc-fpm-business"), 8, true);

    private String value = null;
    private MultiLangEnumBridge name = null;
    /**
     * 排序号
     */
    private int sortNo;

    private boolean isChoice;

    /**
     * Linear scan comparing codes with equals; an unknown or null code matches nothing and returns
     * null, so callers must handle null.
     */
    public static PlanChangeReferIndex findRefer(String value) {
        PlanChangeReferIndex[] refers = PlanChangeReferIndex.values();
        PlanChangeReferIndex findRefer = null;
        for (PlanChangeReferIndex refer : refers) {
            if (refer.getValue().equals(value)) {
                findRefer = refer;
                break;
            }
        }
        return findRefer;
    }

    /**
     * 获取所有可选的参照指标
     */
    public static List<PlanChangeReferIndex> getIsChoiceReferIndex() {
        PlanChangeReferIndex[] values = PlanChangeReferIndex.values();
        // The result keeps declaration order: PLANAMT, LOCKAMT, REALAMT, AVAILABLEAMT,
        // ADJUSTEDAVAILABLEAMT, whose sortNo values 1, 3, 4, 5, 8 happen to ascend.
        List<PlanChangeReferIndex> isChoiceReferLst = Arrays.stream(values).filter(Objects::nonNull).filter(refer -> refer.isChoice).collect(Collectors.toList());
        return isChoiceReferLst;
    }

    PlanChangeReferIndex(String value, MultiLangEnumBridge name, int sortNo, boolean isChoice) {
        this.value = value;
        this.name = name;
        this.sortNo = sortNo;
        this.isChoice = isChoice;
    }

    public String getValue() {
        return value;
    }

    /**
     * The display name is resolved on each call, so it follows the current language rather than
     * being cached.
     */
    public String getName() {
        return this.name.loadKDString();
    }

    public int getSortNo() {
        return sortNo;
    }

}
