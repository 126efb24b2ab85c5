/*
 * Describes one upstream bill found along a bill conversion chain: its id, entity type and level
 * in that chain. The level is a primitive int, so it reads 0 until set.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 单据转换链路上的上游单据信息
 */
public class ControlBOTPInfo implements Serializable {

    /**
     * 上游单据id
     */
    private Long id;
    /**
     * 上游单据实体标识
     */
    private String entityType;
    /**
     * 层级
     */
    private int level;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
