/*
 * Holds the outcome of a plan-amount control check: a success flag, a warning flag, and ordered
 * lists of error and warning messages. Adding an error sets success to false and adding a warning
 * sets warn to true, and no method here sets either flag back. Each message extends the abstract
 * Message, which keeps the bill number, the dimension names, the plan amount and the bill's amount
 * unit. Each message builds its localized text through ResManager only when getMessage is called.
 * Amounts in that text are converted from the bill's unit to the base unit ONE before formatting.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

/**
 * 预算控制校验结果DTO
 */
public class ControlParamResultDTO {

    /**
     * 校验是否成功
     */
    private boolean success = true;
    /**
     * 是否有警告
     */
    private boolean warn = false;
    /**
     * 错误信息
     */
    private List<ErrorMessage> errorMessageList = new ArrayList<>(16);
    /**
     * 警告信息
     */
    private List<WarnMessage> warnMessageList = new ArrayList<>(16);

    /**
     * 构造
     */
    public ControlParamResultDTO() {
    }

    /**
     * 构造
     */
    public ControlParamResultDTO(boolean success) {
        // Passing false makes the result start as failed even though the error list is still
        // empty.
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isWarn() {
        return warn;
    }

    public List<String> getErrorMessageList() {
        // Builds a new list on every call, in insertion order, and renders each message's text at
        // that moment, so changes to a stored message after it was added still show up.
        return this.errorMessageList.stream().map(ErrorMessage::getMessage).collect(Collectors.toList());
    }

    /**
     * The caller picks what to extract from each stored error, e.g. ErrorMessage::getBillNo
     * instead of the full text.
     */
    public List<String> getErrorMessageList(Function<ErrorMessage, String> function) {
        return this.errorMessageList.stream().map(function).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList() {
        return this.warnMessageList.stream().map(WarnMessage::getMessage).collect(Collectors.toList());
    }

    public List<String> getWarnMessageList(Function<WarnMessage, String> function) {
        return this.warnMessageList.stream().map(function).collect(Collectors.toList());
    }

    public void addErrorMessage(ErrorMessage errorMessage) {
        this.errorMessageList.add(errorMessage);
        // This is the only place success goes false after construction; one added error keeps the
        // whole result failed.
        this.success = false;
    }

    public void addWarnMessage(WarnMessage warnMessage) {
        // Set independently of success, so a result can be both failed and warned.
        this.warn = true;
        this.warnMessageList.add(warnMessage);
    }


    /**
     * 预算消息对象
     */
    public static abstract class Message {

        /**
         * 单据编号
         */
        private String billNo;

        /**
         * 维度值
         */
        private List<String> dimensionNameList;

        /**
         * 计划金额
         */
        private BigDecimal planAmount;

        /**
         * 单据金额单位
         */
        private AmountUnit amtUnit;

        /**
         * 构造
         */
        public Message() {
        }

        /**
         * 构造
         */
        public Message(String billNo, List<String> dimensionNameList, BigDecimal planAmount, AmountUnit amtUnit) {
            this.billNo = billNo;
            this.dimensionNameList = dimensionNameList;
            this.planAmount = planAmount;
            this.amtUnit = amtUnit;
        }

        /**
         * 获取消息
         */
        public abstract String getMessage();

        public String getBillNo() {
            return billNo;
        }

        public void setBillNo(String billNo) {
            this.billNo = billNo;
        }

        public List<String> getDimensionNameList() {
            return dimensionNameList;
        }

        public void setDimensionNameList(List<String> dimensionNameList) {
            this.dimensionNameList = dimensionNameList;
        }

        /**
         * 获取维度，默认分隔符为“/”
         */
        public String getDimensionName() {
            // A null or empty list yields an empty string rather than throwing.
            if (CollectionUtils.isEmpty(this.dimensionNameList)) {
                return "";
            }
            // For example, names ["OrgA", "Subject1"] are joined as "OrgA/Subject1".
            return this.dimensionNameList.stream().collect(Collectors.joining("/"));
        }

        /**
         * 获取维度，指定分隔符
         */
        public String getDimensionName(String delimiter) {
            if (CollectionUtils.isEmpty(this.dimensionNameList)) {
                return "";
            }
            return this.dimensionNameList.stream().collect(Collectors.joining(delimiter));
        }

        public BigDecimal getPlanAmount() {
            return planAmount;
        }

        public void setPlanAmount(BigDecimal planAmount) {
            this.planAmount = planAmount;
        }

        public AmountUnit getAmtUnit() {
            return amtUnit;
        }

        public void setAmtUnit(AmountUnit amtUnit) {
            this.amtUnit = amtUnit;
        }

        /**
         * 获取金额展示格式化
         */
        public String getAmountFormat(BigDecimal amount) {
            // Uses two decimal places.
            return getAmountFormat(amount, 2);
        }

        /**
         * 获取金额展示格式化，按单据金额单位换算为元后保留指定小数位数
         */
        public String getAmountFormat(BigDecimal amount, int baseScale) {
            // A null amount is shown as zero instead of failing in the conversion.
            if (Objects.isNull(amount)) {
                amount = BigDecimal.ZERO;
            }
            // The scale goes straight into the format pattern, e.g. 2 gives "%.2f".
            int scale = baseScale;
            // Looks up the AmountUnitEnum constant by the name of amtUnit, so both enums must
            // share constant names or valueOf throws. A null amtUnit throws as well. The converted
            // value is formatted and the name of AmountUnit.ONE is appended.
            return String.format("%." + scale + "f",
                    AmountUtil.convert(AmountUnitEnum.valueOf(AmountUnitEnum.class, this.amtUnit.name()),
                    AmountUnitEnum.ONE, amount)).concat(AmountUnit.ONE.getName());
        }

        /**
         * 获取金额展示格式化的小数位数
         */
        private int getScale(int baseScale) {
            if (baseScale == 0) {
                baseScale = 2;
            }
            switch (amtUnit) {
                case THOUSAND:
                    // 千
                    return baseScale + 3;
                case TEN_THOUSAND:
                    // 万
                    return baseScale + 4;
                case MILLION:
                    // 百万
                    return baseScale + 6;
                case HUNDRED_MILLION:
                    // 亿
                    return baseScale + 8;
                default:
                    // 其他单位保持基础小数位数
                    return baseScale;
            }
        }
    }

    /**
     * 错误消息
     */
    public static class ErrorMessage extends Message {

        public ErrorMessage() {
        }

        /**
         * Chooses between two texts by notMatch: the detail-item mismatch text or the shortfall
         * text.
         */
        @Override
        public String getMessage() {
            // 按明细项控制校验不通过情况
            if (notMatch) {
                // The mismatch text names the subject, the bill and the dimension path and shows
                // no amounts.
                return ResManager.loadKDString("资金计划额度校验不通过，计划科目【%s】启用了按明细项控制，而单据【%s】无法精确匹配到生效的含受控维度组合【%s】下计划额度记录，请确认计划编制情况或【执行取数规则】配置信息",
                        "ControlParamResultDTO_0", "tmc-fpm-business",
                        new Object[]{this.subjectName, this.getBillNo(), this.getDimensionName()});
            }
            // The shortfall text shows availableAmount and realAmount in the base unit; either
            // one, if null, is printed as zero.
            String errorMessage = ResManager.loadKDString("资金计划额度不足，单据【%s】匹配到的【%s】的资金计划余额不足，当前剩余可用金额【%s】，预计本次占用（实际扣减）【%s】",
                    "ControlParamResultDTO_1", "tmc-fpm-business",
                    new Object[]{this.getBillNo(), this.getDimensionName(), this.getAmountFormat(availableAmount),
                            this.getAmountFormat(realAmount)});
            return errorMessage;
        }

        /**
         * 实际扣减金额
         */
        private BigDecimal realAmount;

        /**
         * 剩余可用金额
         */
        private BigDecimal availableAmount;
        
        /**
         * 明细不匹配
         */
        private boolean notMatch;
        
        /**
         * 提示中科目名称
         */
        private String subjectName;

        /**
         * 构造
         */
        public ErrorMessage(boolean notMatch, String billNo, String subjectName, List<String> dimensionNameList) {
            // Used for the mismatch case; planAmount is zero and the unit is ONE, so no unit
            // conversion applies.
            super(billNo, dimensionNameList, BigDecimal.ZERO, AmountUnit.ONE);
            this.notMatch = notMatch;
            this.subjectName = subjectName;
        }
        /**
         * 构造
         */
        public ErrorMessage(String billNo, List<String> dimensionNameList, BigDecimal planAmount,
                            BigDecimal realAmount, BigDecimal availableAmount, AmountUnit amtUnit) {
            // notMatch stays false here, so getMessage always produces the shortfall text for
            // objects built this way.
            super(billNo, dimensionNameList, planAmount, amtUnit);
            this.realAmount = realAmount;
            this.availableAmount = availableAmount;
        }

        public BigDecimal getRealAmount() {
            return realAmount;
        }

        public void setRealAmount(BigDecimal realAmount) {
            this.realAmount = realAmount;
        }

        public BigDecimal getAvailableAmount() {
            return availableAmount;
        }

        public void setAvailableAmount(BigDecimal availableAmount) {
            this.availableAmount = availableAmount;
        }
    }

    /**
     * 警告消息
     */
    public static class WarnMessage extends Message {

        public WarnMessage() {
        }

        @Override
        public String getMessage() {
            // Only remainAmount and the dimension path appear in the warning text; warnAmount is
            // stored but not shown.
            String warnMessage = ResManager.loadKDString("资金计划可用余额不足，剩余额度为【%s】，请及时调整【%s】的计划额度。",
                    "ControlParamResultDTO_2", "tmc-fpm-business",
                    new Object[]{this.getAmountFormat(remainAmount), this.getDimensionName()});
            return warnMessage;
        }

        /**
         * 预警金额
         */
        private BigDecimal warnAmount;

        /**
         * 剩余可用金额
         */
        private BigDecimal remainAmount;

        /**
         * 构造
         */
        public WarnMessage(String billNo, List<String> dimensionNameList, BigDecimal planAmount,
                           BigDecimal warnAmount, BigDecimal remainAmount, AmountUnit amtUnit) {
            // The amounts are kept in the bill's unit, amtUnit, and are converted only when the
            // text is formatted.
            super(billNo, dimensionNameList, planAmount, amtUnit);
            this.warnAmount = warnAmount;
            this.remainAmount = remainAmount;
        }

        public BigDecimal getWarnAmount() {
            return warnAmount;
        }

        public void setWarnAmount(BigDecimal warnAmount) {
            this.warnAmount = warnAmount;
        }

        public BigDecimal getRemainAmount() {
            return remainAmount;
        }

        public void setRemainAmount(BigDecimal remainAmount) {
            this.remainAmount = remainAmount;
        }

    }
}
