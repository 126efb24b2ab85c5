/*
 * This action removes, from each flow section of the row header, the subject cells that belong to
 * a different flow, then packs the remaining subject cells into consecutive rows. It acts only
 * when the template has both an account-type dimension and a subjects dimension and both sit on
 * rows; otherwise the row list is left unchanged. Flow sections are the row cells whose value is a
 * scoped account-type member id. The subjects column is the subjects dimension's level minus one.
 * Row numbers and flow spans are rewritten in place on the template model's row list.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * @description 按流向过滤行维度上的科目并重排行号
 */
public class SubjectFlowBuildAction implements IReportDataProcessAction {

    private FundPlanSystem system;

    private ReportDataSource report;

    public SubjectFlowBuildAction(FundPlanSystem system, ReportDataSource report){
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        ReportTemplate template = this.report.getTemplate();
        Optional<TemplateDim> accountTypeOptional = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ACCOUNTTYPE).findFirst();
        if(!accountTypeOptional.isPresent()){
            return;
        }
        TemplateDim accountTypeTemDim = accountTypeOptional.get();
        Dimension accountTypeDim = this.system.getMainDimensionByDimType(DimensionType.ACCOUNTTYPE);
        List<DimMember> memberList = accountTypeDim.getMemberList();
        List<Long> accountTypeScope = accountTypeTemDim.getMemberScope();
        // Only members of the main account-type dimension that are also in the template scope are
        // visited, in that dimension's member order.
        List<DimMember> accountTypeMemberList = memberList.stream()
                .filter(item -> accountTypeScope.contains(item.getId())).collect(Collectors.toList());

        Optional<TemplateDim> accountOptional = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        if(!accountOptional.isPresent()){
            return;
        }
        TemplateDim accountTemDim = accountOptional.get();
        Dimension subjectDim = this.system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> subjectMemberList = subjectDim.getAllDimMemberList();
        List<Long> subjectScope = accountTemDim.getMemberScope();
        // The cast throws ClassCastException if a scoped subject member is not an AccountMember;
        // its flow type is needed for the match below.
        List<AccountMember> accountMemberList = subjectMemberList.stream()
                .filter(item -> subjectScope.contains(item.getId())).map(item -> (AccountMember)item).collect(Collectors.toList());

        ReportCalcModel templateModel = reportModel.getTemplateModel();
        if(accountTypeTemDim.getLocation() == DimLocation.ROW
                && accountTemDim.getLocation() == DimLocation.ROW){
            List<ReportCalcVal> rowDimValList = templateModel.getRowDimValList();
            for(DimMember dimMember : accountTypeMemberList){
                // A flow member with no matching row cell is skipped.
                Optional<ReportCalcVal> currFlowRowOptional = rowDimValList.stream()
                        .filter(item -> item.getValue() != null
                                && item.getValue().equals(dimMember.getId())).findFirst();
                if(currFlowRowOptional.isPresent()){
                    ReportCalcVal currFlowCalcVal = currFlowRowOptional.get();
                    // A subject belongs to this flow when its flow type number equals the flow
                    // member's number.
                    List<Long> currFlowAccountIdS = accountMemberList.stream()
                            .filter(item -> item.getFlowType().getNumber().equals(dimMember.getNumber()))
                            .map(DimMember::getId).collect(Collectors.toList());
                    // Within the flow's row range, only cells in the subjects column are removed.
                    // Summary cells are kept even when they match no subject of this flow.
                    List<ReportCalcVal> currFlowNoSubjectList = rowDimValList.stream()
                            .filter(item -> item.getRow() >= currFlowCalcVal.getRow()
                                    && item.getRow() <= currFlowCalcVal.getEndRow()
                                    && item.getCol() == (accountTemDim.getLevel() - 1)
                                    && !currFlowAccountIdS.contains(item.getValue())
                                    && !item.isSummary())
                            .collect(Collectors.toList());
                    rowDimValList.removeAll(currFlowNoSubjectList);
                }
            }
            // Column 0 cells are treated as the flow sections and handled top to bottom, so each
            // one can start right after the previous one.
            List<ReportCalcVal> flowCalcList = rowDimValList.stream()
                    .filter(item -> item.getCol() == 0)
                    .sorted(Comparator.comparingInt(ReportCalcVal::getRow))
                    .collect(Collectors.toList());
            for(int i = 0; i < flowCalcList.size(); i++){
                ReportCalcVal reportCalcVal = flowCalcList.get(i);
                // This range is read from the flow cell before its row and span are rewritten
                // below.
                List<ReportCalcVal> currFlowSubjectList = rowDimValList.stream()
                        .filter(item -> item.getRow() >= reportCalcVal.getRow()
                                && item.getRow() <= reportCalcVal.getEndRow()
                                && item.getCol() == (accountTemDim.getLevel() - 1))
                        .sorted(Comparator.comparingInt(ReportCalcVal::getRow))
                        .collect(Collectors.toList());
                int rowStart = reportCalcVal.getRow();
                // A later section starts one row past the end row of the previous flow cell, which
                // was rewritten in the previous iteration. Example: a first flow at rows 0 to 4
                // that kept three subjects gets them at rows 0, 1 and 2 with span 3.
                if(i != 0){
                    ReportCalcVal lastData = flowCalcList.get(i - 1);
                    rowStart = (lastData.getEndRow()) + 1;
                }
                for(ReportCalcVal subjectReportCalcVal : currFlowSubjectList){
                    subjectReportCalcVal.setRow(rowStart ++);
                }
                // The span shrinks to the number of kept subjects and becomes 0 when none are
                // left.
                reportCalcVal.setRowSpan(currFlowSubjectList.size());
                if(i != 0){
                    ReportCalcVal lastData = flowCalcList.get(i - 1);
                    reportCalcVal.setRow(lastData.getEndRow() + 1);
                }
            }
        }
    }
}
