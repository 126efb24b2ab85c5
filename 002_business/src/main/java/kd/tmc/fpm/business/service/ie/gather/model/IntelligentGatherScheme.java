/*
 * Serializable model of a smart collection scheme: source and target entities, link field,
 * applicable conditions, batch size, field mappings and applicable organizations. Every field
 * except the derived uniqueness map is a plain bean property, and some are write-only.
 * getJudgeUniqeFieldMap selects the mappings flagged for judging uniqueness and keys them by
 * target field tag.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能采集方案（fpm_smartcollect）：把来源单据按字段映射采集成目标单据
 */
public class IntelligentGatherScheme implements Serializable {

    /**
     * 方案id
     */
    private Long id;

    /**
     * 方案名称
     */
    private String name;

    /**
     * 方案编码
     */
    private String number;

    /**
     * 目标单据（实体标识）
     */
    private String targetBill;

    /**
     * 来源单据（实体标识）
     */
    private String sourceBill;

    /**
     * 单据关联主表字段（关联分录）
     */
    private String linkEntity;

    /**
     * 适用条件（文本值）
     */
    private String applyCondiDesc;

    /**
     * 适用条件（序列化的条件）
     */
    private String applyCondi;

    /**
     * 备注
     */
    private String remark;

    /**
     * 每批采集的单据数，0 表示未设置
     */
    private int batchSize;

    /**
     * 字段映射关系
     */
    private List<FieldMapRelation> fieldMapRelats = new ArrayList<>(10);

    /**
     * 适用组织
     */
    private List<ApplyOrg> applyOrgs = new ArrayList<>(10);

    /**
     * 数据判断规则：判断单据唯一的目标字段标识 -> 字段映射关系，按映射顺序
     */
    public Map<String, FieldMapRelation> getJudgeUniqeFieldMap() {
        // A LinkedHashMap keeps mapping order. A repeated target tag replaces the earlier relation
        // but keeps its first position.
        Map<String, FieldMapRelation> uniqueFieldMap = new LinkedHashMap<>(8);
        // After setFieldMapRelats(null) this returns an empty map rather than failing.
        if (fieldMapRelats == null) {
            return uniqueFieldMap;
        }
        for (FieldMapRelation relation : fieldMapRelats) {
            // Null entries are skipped. For example, A (judge, tag "billno"), B (not judge) and C
            // (judge, tag "org") give {billno: A, org: C}.
            if (relation != null && relation.isJudgeUniqe()) {
                uniqueFieldMap.put(relation.getTargetFieldTag(), relation);
            }
        }
        return uniqueFieldMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getLinkEntity() {
        return linkEntity;
    }

    public void setLinkEntity(String linkEntity) {
        this.linkEntity = linkEntity;
    }

    public void setApplyCondiDesc(String applyCondiDesc) {
        this.applyCondiDesc = applyCondiDesc;
    }

    /**
     * Returns the serialized condition; the readable text form can only be set.
     */
    public String getApplyCondi() {
        return applyCondi;
    }

    public void setApplyCondi(String applyCondi) {
        this.applyCondi = applyCondi;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 0 means no batch size was set.
     */
    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Returns the live list, and it is null if set so.
     */
    public List<FieldMapRelation> getFieldMapRelats() {
        return fieldMapRelats;
    }

    public void setFieldMapRelats(List<FieldMapRelation> fieldMapRelats) {
        this.fieldMapRelats = fieldMapRelats;
    }

    /**
     * Returns the live list; it starts empty but becomes null if set so.
     */
    public List<ApplyOrg> getApplyOrgs() {
        return applyOrgs;
    }

    public void setApplyOrgs(List<ApplyOrg> applyOrgs) {
        this.applyOrgs = applyOrgs;
    }
}
