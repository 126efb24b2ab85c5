/*
 * Checks the plan reports selected before a plan change record is created. getSelector makes the
 * needed fields available, then validate throws on the first failed rule. The rules, in order: the
 * selection must lie within one main/sub table set for one org and period; no report may be
 * ineffective; the related main table must not already be changing. Every failure here aborts the
 * whole batch with KDBizException instead of marking single entities.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 计划编制表新增计划调整单按钮校验器
 */
public class ReportPlanChangeValidator extends AbstractTmcBizOppValidator {

    /**
     * 商业逻辑校验字段
     */
    @Override
    public List<String> getSelector() {
        // Adds the fields read below, including template.ismaintable, to those the base selector
        // loads.
        List<String> selector = super.getSelector();
        selector.add("planstatus");
        selector.add("billno");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("parenttemplate");
        selector.add("changestatus");
        selector.add("name");
        selector.add("template.ismaintable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        //取出所有计划编制表
        List<DynamicObject> dataList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        // Runs first because isChangeIng reads a single main table for the whole selection, which
        // only makes sense once the selection is known to share one set.
        boolean belongSameTable = belongSameTable(dataList);
        if (!belongSameTable) {
            throw new KDBizException(ResManager.loadKDString("仅支持选择“同一个编报主体在同一编报期间下，且对应同一套主子表范围内的一张/多张单据”发起计划额度调整，请再次确认本次调整的计划编制单据范围。", "ReportPlanChangeValidator_0", "tmc-fpm-bussines", new Object[0]));
        }

        //存在状态为未生效不能调整
        List<DynamicObject> unEffectList = dataList.stream().filter(item -> ReportPlanStatusEnum.INEFFECTIVE.getValue().equals(item.getString("planstatus"))).collect(Collectors.toList());
        if (unEffectList.size() > 0) {
            // Only the first ineffective report's bill number is quoted, even when several are
            // ineffective.
            throw new KDBizException(String.format(ResManager.loadKDString("当前所选择的资金计划单据中，单据【%s】的计划状态尚未生效，暂不支持进行计划额度调整，请确认后再次操作", "ReportPlanChangeValidator_1", "tmc-fpm-bussines", new Object[0]), unEffectList.get(0).getString("billno")));
        }

        //存在状态为调整中的不能调整
        Pair<Boolean, DynamicObject> isChangeIng = isChangeIng(dataList);
        if (isChangeIng.getLeft()) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前所选择的计划编制单据【%s】的调整状态为“计划调整中”，暂不支持发起调整。", "ReportPlanChangeValidator_2", "tmc-fpm-bussines", new Object[0]), isChangeIng.getRight().getString("name")));
        }
    }

    /**
     * 同一个编报主体，同一套主子表，相同时间下
     */
    private boolean belongSameTable(List<DynamicObject> selectedDataS) {
        //是否同一主子表
        List<DynamicObject> mainTableList = selectedDataS.stream().filter(item -> item.getBoolean("template.ismaintable")).collect(Collectors.toList());
        // 选择了多张主表时校验不通过
        if (mainTableList.size() > 1) {
            // Two or more main tables can never belong to one set.
            return false;
        }
        Long templateId;
        Long periodId;
        Long orgId;
        // 排除主表后剩余的子表
        List<DynamicObject> subDataList = selectedDataS;
        // With a main table, its own template id is the reference and only the sub tables are
        // compared against it.
        if (CollectionUtils.isNotEmpty(mainTableList)) {
            DynamicObject mainTable = mainTableList.get(0);
            templateId = mainTable.getLong("template.id");
            periodId = mainTable.getLong("reportperiod.id");
            orgId = mainTable.getLong("reportorg.id");
            subDataList = selectedDataS.stream().filter(item -> !item.getBoolean("template.ismaintable")).collect(Collectors.toList());
        } else {
            // Without a main table, the first sub table is the reference and is also compared with
            // itself, which always matches.
            DynamicObject firstSubData = selectedDataS.get(0);
            // 如果没有主表以第一张子表的父模板id为准
            templateId = firstSubData.getLong("parenttemplate.id");
            periodId = firstSubData.getLong("reportperiod.id");
            orgId = firstSubData.getLong("reportorg.id");
        }

        // Passes only when every remaining item has the reference parent template, period and org;
        // a single mismatch fails the selection.
        return !subDataList.stream().anyMatch(item -> !templateId.equals(item.getLong("parenttemplate.id")) || !periodId.equals(item.getLong("reportperiod.id")) || !orgId.equals(item.getLong("reportorg.id")));
    }

    /**
     * 判断是否调整中
     *
     * @return Pair<是否调整中, 主表数据>
     */
    private Pair<Boolean, DynamicObject> isChangeIng(List<DynamicObject> selectedDataS) {
        Optional<DynamicObject> first = selectedDataS.stream().filter(item -> item.getBoolean("template.ismaintable")).findFirst();
        // 如果有主表直接用主表，否则按子表信息查询主表
        DynamicObject mainTable = null;
        // A selected main table is used as it is, with no query.
        if (first.isPresent()) {
            mainTable = first.get();
        } else {
            DynamicObject firstSubData = selectedDataS.get(0);
            List<QFilter> qFilterList = new ArrayList<>(3);
            qFilterList.add(new QFilter("reportorg.id", "=", firstSubData.getLong("reportorg.id")));
            qFilterList.add(new QFilter("reportperiod.id", "=", firstSubData.getLong("reportperiod.id")));
            qFilterList.add(new QFilter("template.id", "=", firstSubData.getLong("parenttemplate.id")));
            // Finds the main report by org, period and the sub table's parent template id, reading
            // only id, changestatus and name; the first result is taken.
            DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_report", "id,changestatus,name", qFilterList.toArray(new QFilter[0]));
            mainTable = mainTableArr[0];
        }

        // True when the main table's change status equals the changing value; the table is
        // returned too so its name can be quoted in the message.
        return Pair.of(mainTable.getString("changestatus").equals(ReportPlanChangeStatusEnum.CHANGING.getValue()), mainTable);

    }
}
