/*
 * Holds one mapping row that links a main dimension id, an attribute id and a member id. It has no
 * logic or checks, so any of the three may be null.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

/**
 * 映射关系设置
 */
public class MappingInfo implements Serializable {
    /**
     * 主维度id
     */
    private Long mainId;
    /**
     * 属性 一级;二级
     */
    private Long assistId;
    /**
     * 维度成员 业务单元
     */
    private Long memberId;

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getAssistId() {
        return assistId;
    }

    public void setAssistId(Long assistId) {
        this.assistId = assistId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
