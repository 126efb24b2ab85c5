/*
 * Collects plan execution records for a bill and for the upstream bills that
 * ControlBOTPHelper.findUpBill returns, reading each bill's records from the control repository.
 * getControlTraceInfo limits records to one plan system and packs them into ControlTraceInfo
 * objects: the bill's own records first, then one object per upstream level.
 * getControlTraceDetailInfo ignores the system and keeps only records that pass a predicate. It
 * wraps them as PlanRecordInfo in a single ControlTraceDetailInfo split into current and upper
 * parts. The one-argument detail variant delegates with a predicate that accepts everything.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceDetailInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.PlanRecordInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;

import org.apache.commons.collections.CollectionUtils;

public class ControlTraceServiceImpl implements IControlTraceService {

    private IControlRepository controlRepository = new ControlRepository();

    @Override
    public List<ControlTraceInfo> getControlTraceInfo(BillBizInfo billBizInfo, Long systemId) {
        // The bill's own records form the first entry when it has any, followed by one entry per
        // upstream level. With no own records, the first entry is the first level.
        List<ControlTraceInfo> traceInfoList = new ArrayList<>(16);
        ControlTraceInfo controlTraceInfo = null;
        //先查询单据自己的执行日志
        List<PlanExecuteRecord> slefPlanExecRecords = controlRepository.loadPlanExecuteRecordBySystem(Collections.singletonList(billBizInfo.getBillId()), billBizInfo.getEntityType(), Collections.singleton(systemId));
        if (slefPlanExecRecords != null && !slefPlanExecRecords.isEmpty()) {
            controlTraceInfo = new ControlTraceInfo();
            controlTraceInfo.setExecuteRecordList(slefPlanExecRecords);
            traceInfoList.add(controlTraceInfo);
        }

        //查询上文单据的执行日志 按层级分组
        List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
        // Null links are dropped, and the rest are sorted by level and grouped so each list holds
        // all upstream bills at one level. For example, two bills at level 1 and one at level 2
        // give two groups.
        Map<Integer, List<ControlBOTPInfo>> botpInfoMapByLevel = controlBotpInfoLst.stream().filter(Objects::nonNull).sorted((a, b) -> a.getLevel() - b.getLevel()).collect(Collectors.groupingBy(o -> o.getLevel()));

        Set<Map.Entry<Integer, List<ControlBOTPInfo>>> entries = botpInfoMapByLevel.entrySet();
        for (Map.Entry<Integer, List<ControlBOTPInfo>> entry : entries) {
            List<ControlBOTPInfo> botpInfos = entry.getValue();
            if (EmptyUtil.isEmpty(botpInfos)) continue;

            List<PlanExecuteRecord> planExecuteRecords = new ArrayList<>(10);
            for (ControlBOTPInfo botpInfo : botpInfos) {
                Long billId = botpInfo.getId();
                String entityType = botpInfo.getEntityType();
                // This makes one repository query per upstream bill, each restricted to the same
                // single system id as the bill's own query.
                List<PlanExecuteRecord> records = controlRepository.loadPlanExecuteRecordBySystem(Collections.singletonList(billId), entityType, Collections.singleton(systemId));
                if (EmptyUtil.isNoEmpty(records)) planExecuteRecords.addAll(records);
            }
            // An entry is added for every level, even when none of its bills had records, so a
            // level can show an empty list.
            controlTraceInfo = new ControlTraceInfo();
            controlTraceInfo.setExecuteRecordList(planExecuteRecords);
            traceInfoList.add(controlTraceInfo);
        }
        return traceInfoList;
    }

    @Override
    public ControlTraceInfo getLastBillControlTraceInfo(BillBizInfo billBizInfo) {
        return null;
    }

    @Override
    public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo) {
        return this.getControlTraceDetailInfo(billBizInfo,planExecuteRecord -> true);
    }

    @Override
    public ControlTraceDetailInfo getControlTraceDetailInfo(BillBizInfo billBizInfo, Predicate<PlanExecuteRecord> predicate){
        ControlTraceDetailInfo traceDetailInfo = new ControlTraceDetailInfo();

        // Unlike the system-scoped query in getControlTraceInfo, the third argument is null here,
        // so no system set is given.
        List<PlanExecuteRecord> selfPlanExecRecords = controlRepository.loadPlanExecuteRecord(Collections.singletonList(billBizInfo.getBillId()), billBizInfo.getEntityType(), null);
        if (CollectionUtils.isNotEmpty(selfPlanExecRecords)) {
            // Records that fail the predicate are dropped before wrapping. When the bill has no
            // records, the current list is never set.
            traceDetailInfo.setCurrentPlanRecordInfo(selfPlanExecRecords.stream().filter(predicate::test).map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord)).collect(Collectors.toList()));
        }

        List<ControlBOTPInfo> controlBotpInfoLst = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());

        // Upstream bills are taken in findUpBill order without level grouping. Each bill with
        // records adds its own list, which may be empty after filtering.
        for (ControlBOTPInfo controlBOTPInfo : controlBotpInfoLst) {
            Long billId = controlBOTPInfo.getId();
            String entityType = controlBOTPInfo.getEntityType();
            List<PlanExecuteRecord> planExecuteRecords = controlRepository.loadPlanExecuteRecord(Collections.singletonList(billId), entityType, null);
            if (CollectionUtils.isNotEmpty(planExecuteRecords)) {
                traceDetailInfo.addUpperPlanRecordInfo(planExecuteRecords.stream().filter(predicate::test).map(planExecuteRecord -> new PlanRecordInfo(planExecuteRecord)).collect(Collectors.toList()));
            }
        }
        return traceDetailInfo;
    }

}
