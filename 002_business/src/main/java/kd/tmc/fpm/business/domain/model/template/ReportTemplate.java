/*
 * Holds a report template's definition. That covers its page, row and column dimensions, layout,
 * display and input flags, and account settings. It also holds metrics and base information such
 * as type, amount unit and users. Dimensions are added one at a time through setTemplateDim or
 * replaced as whole lists, while fillBaseInfo copies the basic fields from a TemplateBaseInfo
 * without touching that structure. getAllTemplateDim merges the three dimension lists, which
 * ReportModel uses to map dimension ids back to template dimensions, and buildPageDimAndValGroup
 * expands the page dimensions' member scopes into member combinations. The three dimension lists
 * and the account settings start empty; users, currencies, report types and metrics start null
 * until set.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表模板
 */
public class ReportTemplate implements Serializable {
    public static final int MAX_DIM_LEVEL = 3;
    /** 报表模板ID */
    private long id;
    /** 复制ID */
    private long copyId;
    /** 体系ID */
    private Long systemId;
    /** 行维度信息 */
    private List<TemplateDim> rowDimList = new ArrayList<>();
    /** 列维度信息 */
    private List<TemplateDim> colDimList = new ArrayList<>();
    /** 页面维度信息 */
    private List<TemplateDim> pageDimList = new ArrayList<>();
    /** 维度布局信息 */
    private TemplateLayout dimLayout;
    /** 是否显示合并单元格 */
    private boolean showcombine;
    /** 区分借贷关系 */
    private boolean distinguish;
    /** 附注可见 */
    private boolean remarkVisible;
    /** 附注显示名称 */
    private String remarkName;
    /** 科目设置 */
    private List<TemplateAccountSetting> accountSettings = new ArrayList<>();
    /** 使用人ID列表 */
    private List<Long> userIdList;
    /** 表格数据 */
    private String spreadData;
    /** 报表名称 */
    private String name;
    /** 报表编码 */
    private String number;
    /** 模板类型 */
    private TemplateType templateType;
    /** 主表 */
    private boolean mainTable;
    /** 起始位置 */
    private String startLocation;
    /** 动态区最大行 */
    private Integer maxLineCount;
    /** 明细表是否包含合计 */
    private boolean detailIncludeSum;
    /** 适用期间 */
    @Deprecated
    private List<Long> reportPeriods;
    /** 描述 */
    private String description;
    /** 金额单位 */
    private AmountUnit amountUnit;
    /** 是否启用*/
    private boolean enable;
    /** 创建人Id*/
    private Long creatorId;
    /** 是否已发布 */
    private boolean isRelease;
    /** 模板货币 */
    private List<Long> currencyMemberIdList;
    /** 填报类型 */
    private List<TemplateReportType> reportTypeList;
    /** 取值方式 */
    private TemplateSmartGetValSetType smartGetValSetType;
    /** 指标 */
    private List<TemplateMetric> metrics;
    /** 区分借贷辅助项 */
    private boolean isDistSubject;

    /**
     * Copies only the base fields from baseInfo. The id, copy id, dimension lists, layout, display
     * flags, account settings, users, currencies, metrics, creator and release state are left as
     * they are, so calling this after the structure is filled does not overwrite it. The
     * deprecated report periods field is still copied.
     */
    public void fillBaseInfo(TemplateBaseInfo baseInfo) {
        this.systemId = baseInfo.getSystemId();
        this.number = baseInfo.getNumber();
        this.name = baseInfo.getName();
        this.templateType = baseInfo.getTemplateType();
        this.mainTable = baseInfo.isMainTable();
        this.startLocation = baseInfo.getStartLocation();
        this.maxLineCount = baseInfo.getMaxLineCount();
        this.reportPeriods = baseInfo.getReportPeriods();
        this.amountUnit = baseInfo.getAmountUnit();
        this.description = baseInfo.getDescription();
        this.enable = baseInfo.isEnable();
        this.detailIncludeSum = baseInfo.isDetailIncludeSum();
        this.reportTypeList = baseInfo.getReportTypeList();
        this.smartGetValSetType = baseInfo.getSmartGetValSetType();
    }

    /**
     * Appends to the list for the location, so the order of calls sets the dimension order. Adding
     * the same dimension twice keeps both entries. A location other than page, row or column,
     * including null, is ignored.
     */
    public void setTemplateDim(TemplateDim dim, DimLocation location) {
        if (location == DimLocation.PAGE) {
            pageDimList.add(dim);
        } else if (location == DimLocation.ROW) {
            rowDimList.add(dim);
        } else if (location == DimLocation.COL) {
            colDimList.add(dim);
        }
    }

    /**
     * Searches the layout entries in order for the first one with an equal dimension id and
     * returns null when none matches; dimLayout must be set first.
     */
    public TemplateLayout.LayoutInfo getTemplateLayoutInfoByDimId(Long dimensionId){
        List<TemplateLayout.LayoutInfo> layoutInfoList=this.dimLayout.getDimLayoutInfoList();
        TemplateLayout.LayoutInfo layoutInfo=layoutInfoList.stream().filter(o->o.getDimensionId().equals(dimensionId)).findFirst().orElse(null);
        return layoutInfo;
    }

    /**
     * Builds a new list in page, row, column order; adding to it leaves the template's lists
     * unchanged, though the TemplateDim objects themselves are shared.
     */
    public List<TemplateDim> getAllTemplateDim() {
        final List<TemplateDim> allDimList = new ArrayList<>(this.getPageDimList());
        allDimList.addAll(this.getRowDimList());
        allDimList.addAll(this.getColDimList());
        return allDimList;
    }

    public void check() {
    }


    /**
     * Makes the copy by serializing this template through FpmSerializeUtil and deserializing the
     * result as a ReportTemplate.
     */
    public ReportTemplate serializeClone() {
        return (ReportTemplate) FpmSerializeUtil.deserialize(FpmSerializeUtil.serialize(this), ReportTemplate.class);
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * The getters hand out the live lists, so a caller adding to them changes the template
     * directly. setTemplateDim and getAllTemplateDim call methods on these lists, so setting one
     * of them to null makes those methods throw.
     */
    public List<TemplateDim> getPageDimList() {
        return pageDimList;
    }

    public void setPageDimList(List<TemplateDim> pageDimList) {
        this.pageDimList = pageDimList;
    }

    public List<TemplateAccountSetting> getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(List<TemplateAccountSetting> accountSettings) {
        this.accountSettings = accountSettings;
    }

    public List<TemplateDim> getRowDimList() {
        return rowDimList;
    }

    public void setRowDimList(List<TemplateDim> rowDimList) {
        this.rowDimList = rowDimList;
    }

    public List<TemplateDim> getColDimList() {
        return colDimList;
    }

    public void setColDimList(List<TemplateDim> colDimList) {
        this.colDimList = colDimList;
    }

    public List<Long> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<Long> userIdList) {
        this.userIdList = userIdList;
    }

    public String getSpreadData() {
        return spreadData;
    }

    public void setSpreadData(String spreadData) {
        this.spreadData = spreadData;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public Integer getMaxLineCount() {
        return maxLineCount;
    }

    public void setMaxLineCount(Integer maxLineCount) {
        this.maxLineCount = maxLineCount;
    }

    public List<Long> getReportPeriods() {
        return reportPeriods;
    }

    public void setReportPeriods(List<Long> reportPeriods) {
        this.reportPeriods = reportPeriods;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isShowcombine() {
        return showcombine;
    }

    public void setShowcombine(boolean showcombine) {
        this.showcombine = showcombine;
    }

    public boolean isDistinguish() {
        return distinguish;
    }

    public void setDistinguish(boolean distinguish) {
        this.distinguish = distinguish;
    }

    public boolean isRemarkVisible() {
        return remarkVisible;
    }

    public void setRemarkVisible(boolean remarkVisible) {
        this.remarkVisible = remarkVisible;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public TemplateLayout getDimLayout() {
        return dimLayout;
    }

    public void setDimLayout(TemplateLayout dimLayout) {
        this.dimLayout = dimLayout;
    }

    public boolean isDetailIncludeSum() {
        return detailIncludeSum;
    }

    public void setDetailIncludeSum(boolean detailIncludeSum) {
        this.detailIncludeSum = detailIncludeSum;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public boolean isRelease() {
        return isRelease;
    }

    public void setRelease(boolean release) {
        isRelease = release;
    }

    public List<Long> getCurrencyMemberIdList() {
        return currencyMemberIdList;
    }

    public void setCurrencyMemberIdList(List<Long> currencyMemberIdList) {
        this.currencyMemberIdList = currencyMemberIdList;
    }

    public long getCopyId() {
        return copyId;
    }

    public void setCopyId(long copyId) {
        this.copyId = copyId;
    }

    public boolean isDistSubject() {
        return isDistSubject;
    }

    public void setDistSubject(boolean distSubject) {
        isDistSubject = distSubject;
    }

    public List<TemplateReportType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<TemplateReportType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public TemplateSmartGetValSetType getSmartGetValSetType() {
        return smartGetValSetType;
    }

    public void setSmartGetValSetType(TemplateSmartGetValSetType smartGetValSetType) {
        this.smartGetValSetType = smartGetValSetType;
    }

    public List<TemplateMetric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<TemplateMetric> metrics) {
        this.metrics = metrics;
    }

    /**
     * 构建页面维度和维度成员组
     * @return left：页面维度，right：维度成员组
     */
    public Pair<List<Long>, List<List<Long>>> buildPageDimAndValGroup() {
        // Both result lists are sized for the page dimension count, and the id list follows the
        // order of pageDimList.
        List<Long> pageDimIdList = new ArrayList<>(this.pageDimList.size());
        List<List<Long>> pageDimGroupIdList = new ArrayList<>(this.pageDimList.size());
        // With one page dimension, its whole member scope list becomes the single entry of the
        // group list.
        if (this.pageDimList.size() == 1) {
            pageDimIdList.add(this.pageDimList.get(0).getDimensionId());
            TemplateDim templateDim = this.pageDimList.get(0);
            List<Long> memberScope = templateDim.getMemberScope();
            pageDimGroupIdList.add(memberScope);
        } else if (this.pageDimList.size() == 2) {
            List<Long> firstMemberScope = this.pageDimList.get(0).getMemberScope();
            List<Long> secondMemberScope = this.pageDimList.get(1).getMemberScope();
            pageDimIdList.add(this.pageDimList.get(0).getDimensionId());
            pageDimIdList.add(this.pageDimList.get(1).getDimensionId());
            for (Long firstId : firstMemberScope) {
                for (Long secondId : secondMemberScope) {
                    List<Long> resultIdList = new ArrayList<>(this.pageDimList.size());
                    resultIdList.add(firstId);
                    resultIdList.add(secondId);
                    pageDimGroupIdList.add(resultIdList);
                }
            }
        } else if (this.pageDimList.size() == 3) {
            List<Long> firstMemberScope = this.pageDimList.get(0).getMemberScope();
            List<Long> secondMemberScope = this.pageDimList.get(1).getMemberScope();
            List<Long> thirdMemberScope = this.pageDimList.get(2).getMemberScope();
            pageDimIdList.add(this.pageDimList.get(0).getDimensionId());
            pageDimIdList.add(this.pageDimList.get(1).getDimensionId());
            pageDimIdList.add(this.pageDimList.get(2).getDimensionId());
            for (Long firstId : firstMemberScope) {
                for (Long secondId : secondMemberScope) {
                    for (Long thirdId : thirdMemberScope) {
                        List<Long> resultIdList = new ArrayList<>(this.pageDimList.size());
                        resultIdList.add(firstId);
                        resultIdList.add(secondId);
                        resultIdList.add(thirdId);
                        pageDimGroupIdList.add(resultIdList);
                    }
                }
            }
        } else {
            // Zero page dimensions, or more than three, throw a KDBizException whose message is
            // loaded through ResManager under the key ReportTemplate_0.
            throw new KDBizException(ResManager.loadKDString("页面维数量错误", "ReportTemplate_0", "tmc-fpm-business", new Object[0]));
        }
        // Left holds the dimension ids and right holds the groups, with each group's ids in the
        // same order as the left list.
        return Pair.of(pageDimIdList, pageDimGroupIdList);
    }
}
