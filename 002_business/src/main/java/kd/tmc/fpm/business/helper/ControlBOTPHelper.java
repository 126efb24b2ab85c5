/*
 * Looks up the source bills of one bill through the platform's bill tracker and flattens them into
 * ControlBOTPInfo entries, each carrying entity type, id and a level.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;

public class ControlBOTPHelper {
    public static List<ControlBOTPInfo> findUpBill(String entityType, Long id) {
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entityType, new Long[]{id});
        Set<Map.Entry<String, HashSet<Long>>> entries = sourceBills.entrySet();
        List<ControlBOTPInfo> controlBOTPInfos = new ArrayList<>(entries.size());
        // The level counts entity types in the order the returned map iterates them. For example,
        // with two types, every id of the first gets 0 and every id of the second gets 1.
        int level = 0;
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String billSign = entry.getKey();
            for (Long billId : entry.getValue()) {
                ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
                controlBOTPInfo.setId(billId);
                controlBOTPInfo.setEntityType(billSign);
                controlBOTPInfo.setLevel(level);
                controlBOTPInfos.add(controlBOTPInfo);
            }
            level ++;
        }
        return controlBOTPInfos;
    }
}
