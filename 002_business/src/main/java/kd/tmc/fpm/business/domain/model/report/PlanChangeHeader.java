/*
 * Holds two lists for a plan change, the chosen PlanChangeReferIndex values and a list of detail
 * period ids, as a serializable bean with plain accessors; both lists start null.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

public class PlanChangeHeader implements Serializable {

    private List<PlanChangeReferIndex> referIndexS;
    private List<Long> detailPeriods;

    public List<PlanChangeReferIndex> getReferIndexS() {
        return referIndexS;
    }

    public void setReferIndexS(List<PlanChangeReferIndex> referIndexS) {
        this.referIndexS = referIndexS;
    }

    public List<Long> getDetailPeriods() {
        return detailPeriods;
    }

    public void setDetailPeriods(List<Long> detailPeriods) {
        this.detailPeriods = detailPeriods;
    }
}
