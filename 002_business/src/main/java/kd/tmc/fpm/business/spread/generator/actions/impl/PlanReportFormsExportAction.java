/*
 * Adds a two-row header block to every page of a report model before export. Row 0 holds the seven
 * fixed caption labels plus one caption per page dimension, and row 1 holds the matching values,
 * taken from the report, its template and that page's dimensions. execute builds the fixed
 * captions and values once. Then, for each ReportCalcModel, it copies them, appends that page's
 * dimension columns, pushes all existing ext, data, row-dimension and column-dimension cells down
 * three rows, and merges the captions into the ext list and the values into the data list. The
 * report given to the constructor must be a Report, because execute casts it.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 资金系报表导出增加表头信息
 *
 */
public class PlanReportFormsExportAction implements IReportDataProcessAction{

    /**
     * Read in execute through a cast to Report; any other ReportDataSource makes that cast fail.
     */
    protected ReportDataSource report;

    /**
     * Stored by the constructor but not read by execute.
     */
    protected FundPlanSystem system;

    /**
     * Captions for row 0, resolved once per instance; their order fixes the column of each fixed
     * value built in execute, so reordering them without reordering the value steps puts captions
     * over the wrong values.
     */
    private final String[] extraHeader = {
            ResManager.loadKDString("报表名称", "ReportFormsExportBuildAction_01", "tmc-fpm-business"),
            ResManager.loadKDString("报表类型", "ReportFormsExportBuildAction_02", "tmc-fpm-business"),
            ResManager.loadKDString("编报主体", "ReportFormsExportBuildAction_03", "tmc-fpm-business"),
            ResManager.loadKDString("编报期间", "ReportFormsExportBuildAction_04", "tmc-fpm-business"),
            ResManager.loadKDString("填报人", "ReportFormsExportBuildAction_06", "tmc-fpm-business"),
            ResManager.loadKDString("金额单位", "ReportFormsExportBuildAction_07", "tmc-fpm-business"),
            ResManager.loadKDString("状态", "ReportFormsExportBuildAction_08", "tmc-fpm-business")
    };


    public PlanReportFormsExportAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // Nothing is added or shifted when EmptyUtil reports the model empty.
        if (EmptyUtil.isEmpty(reportModel)) {
            return;
        }

        Report rep = (Report) this.report;
        ReportTemplate template = rep.getTemplate();
        //默认表头信息文本获取
        //全部文本表头信息
        ReportValueType valType = this.getValType(ReportCellType.TEXT,null);
        // Caption cells sit in row 0 at columns 0 to 6 and are created disabled, unlike the value
        // cells; one ReportValueType instance (TEXT, no value) is shared by every header cell
        // built here.
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeader.length);
        for (int i = 0; i < extraHeader.length; i++) {
            headerDescCalcVals.add(this.createCalcVal(extraHeader[i],valType,0,i,false));
        }
        //报表基本信息获取
        int row = 1;
        // Values go in row 1; col is post-incremented after each value, so the seven values land
        // in columns 0 to 6 under their captions.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeader.length);
        //报表名称
        ReportCalcVal reportNameCalcVal = this.createCalcVal(rep.getName(),valType,row, col++,true);
        headerValCalcVals.add(reportNameCalcVal);
        //报表类型
        boolean mainTable = template.isMainTable();
        // The main or sub report label is chosen from the template's main-table flag.
        String reportTypeStr = mainTable? ResManager.loadKDString("主表","ReportFormsExportBuildAction_09", "tmc-fpm-business"): ResManager.loadKDString("子表","ReportFormsExportBuildAction_10", "tmc-fpm-business");
        ReportCalcVal reportTypeCalcVal = this.createCalcVal(reportTypeStr,valType,row, col++,true);
        headerValCalcVals.add(reportTypeCalcVal);
        //编报主体
        List<OrgMember> companyMemberLst = rep.getCompanyMemberList();
        // Only the first company member's name is shown; an empty or missing list leaves '-'.
        String mainBody = "-";
        if (EmptyUtil.isNoEmpty(companyMemberLst)){
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = this.createCalcVal(mainBody,valType,row, col++,true);
        headerValCalcVals.add(mainBodyCalcVal);
        //编报期间
        List<PeriodMember> periodMemberLst = rep.getPeriodMemberList();
        // As with the company, only the first period member is used, otherwise '-'.
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)){
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = this.createCalcVal(periodStr,valType,row, col++,true);
        headerValCalcVals.add(periodCalcVal);
        //填报人
        String informant = rep.getInformanStr();
        // A null informant string still produces a cell, and createCalcVal gives that cell the
        // display text '-'.
        ReportCalcVal informantCalcVal = this.createCalcVal(informant,valType,row, col++,true);
        headerValCalcVals.add(informantCalcVal);
        //金额单位
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = this.createCalcVal(amountUnit,valType,row, col++,true);
        headerValCalcVals.add(amountUnitCalcVal);
        //状态
        String status = String.format("%s/%s", rep.getProcessStatus().getName() , rep.getReportStatus().getName());
        // Status joins the process status name and the report status name with a slash, e.g. names
        // P and R give 'P/R'.
        ReportCalcVal statusCalcVal = this.createCalcVal(status,valType,row, col++,true);
        headerValCalcVals.add(statusCalcVal);

        // The fixed captions and values are built once, and the same cell objects are added to
        // every page, so a later change to one of them shows on all pages.
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            //单页数据表头信息处理
            List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
            // Copies keep each page's dimension columns out of the shared lists, so pages do not
            // pick up one another's page dimensions.
            List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);
            //当前页维度信息获取
            List<ReportCalcVal> pageDims = reportCalcModel.getPageDimValList();
            if (EmptyUtil.isNoEmpty(pageDims)){
                // Page dimension columns start right after the seven fixed ones: with two page
                // dimensions, the captions and values go to columns 7 and 8.
                int inx = headerValCalcVals.size();
                for (ReportCalcVal pageDim : pageDims) {
                    tempHeaderDescCalcValLst.add(this.createCalcVal(pageDim.getDimensionName(),valType,0,inx,false));
                    tempHeaderValCalcValLst.add(this.createCalcVal(pageDim.getDisplayVal(),valType,1,inx++,true));
                }
            }
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A page without ext values gets a new list, so the captions still have a place to go.
            if (EmptyUtil.isEmpty(extValList)){
                extValList = new ArrayList<>(10);
            }
            // Existing cells move down three rows before the header cells are added, so only the
            // original cells shift and the header keeps rows 0 and 1, with row 2 left empty; a
            // cell at row 0 ends at row 3.
            extValList.forEach(o-> o.setRow(o.getRow()+3));
            // Captions join the ext list, while values join the data list below.
            extValList.addAll(tempHeaderDescCalcValLst);
            reportCalcModel.setExtValList(extValList);
            //数据
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // The data list is changed in place, so the model must hold a mutable list here.
            dataValList.forEach(o-> o.setRow(o.getRow()+3));
            dataValList.addAll(tempHeaderValCalcValLst);
            //行维度
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o-> o.setRow(o.getRow()+3));
            //列维度
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            // Row and column dimension cells take the same three-row shift, so they stay aligned
            // with the data.
            colDimValList.forEach(o-> o.setRow(o.getRow()+3));
        }
    }


    /**
     * Builds a one-by-one cell that is not a summary, remark or data cell; isEnable separates
     * value cells (true) from caption cells (false).
     */
    private ReportCalcVal createCalcVal(Object value,ReportValueType type,
                                        int row,int col,boolean isEnable){
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // Display text is the value's toString, or '-' when the value is null.
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(()->"-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

    /**
     * Creates a fresh value type for the given cell type, carrying val; execute calls it once,
     * with TEXT and null.
     */
    private ReportValueType getValType(ReportCellType cellType,Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

}
