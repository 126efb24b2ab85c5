/*
 * Describes one business bill taken for matching against fund plan data: its id, number and entity
 * type, an entry id when matching is done at entry level, and a list of bill properties. Plain
 * getters and setters share these fields with callers.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务单据信息
 */
public class BillBizInfo implements Serializable {

    /**
     * 业务单据id
     */
    private Long billId;
    /**
     * 业务单据编号
     */
    private String billNo;
    /**
     * 业务单据实体标识
     */
    private String entityType;
    /**
     * 业务单据分录id，按单据头匹配时为空
     */
    private Long entryId;
    /**
     * 单据属性
     */
    private List<BizProps> bizProps = new ArrayList<>();

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * Returns the stored list itself, not a copy, so adding properties through it changes this
     * object; it starts empty, and setBizProps may replace it with null.
     */
    public List<BizProps> getBizProps() {
        return bizProps;
    }

    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }
}
