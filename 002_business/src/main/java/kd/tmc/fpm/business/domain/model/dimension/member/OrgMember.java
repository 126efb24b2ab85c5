/*
 * Org member of a dimension, adding to DimMember a summary flag and the base currency id from the
 * member's own finance system.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

public class OrgMember extends DimMember {
    /**
     * 是否汇总
     */
    private boolean sum;

    /**
     * 基本币（所在成员财务体系的基本币）
     */
    private Long baseCurrencyId;

    public boolean isSum() {
        return sum;
    }

    public void setSum(boolean sum) {
        this.sum = sum;
    }

    public Long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public void setBaseCurrencyId(Long baseCurrencyId) {
        this.baseCurrencyId = baseCurrencyId;
    }
}
