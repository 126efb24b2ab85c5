/*
 * Describes how records of a business base-data entity, and optionally an assist entity, map onto
 * members of one dimension, with the individual pairs held in mappings. The assistEntity flag and
 * assistEntityType are stored separately, so a type can be present while the flag reads false.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 维度成员映射：业务基础资料（及辅助基础资料）与维度成员的对应关系
 */
public class DimMemberMapping implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable across builds as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    /**
     * 映射主键
     */
    private Long id;
    /**
     * 映射编码
     */
    private String number;
    /**
     * 映射名称
     */
    private String name;
    /**
     * 维度主键
     */
    private Long dimId;
    /**
     * 业务基础资料实体标识
     */
    private String mainEntityType;
    /**
     * 是否启用辅助基础资料
     */
    private boolean assistEntity;
    /**
     * 辅助基础资料实体标识
     */
    private String assistEntityType;
    /**
     * 映射关系
     */
    private List<MappingInfo> mappings = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(String mainEntityType) {
        this.mainEntityType = mainEntityType;
    }

    /**
     * Primitive flag that reads false until set.
     */
    public boolean isAssistEntity() {
        return assistEntity;
    }

    public void setAssistEntity(boolean assistEntity) {
        this.assistEntity = assistEntity;
    }

    public String getAssistEntityType() {
        return assistEntityType;
    }

    public void setAssistEntityType(String assistEntityType) {
        this.assistEntityType = assistEntityType;
    }

    /**
     * Returns the stored list of MappingInfo pairs, empty at start; a setter call may replace it
     * with null.
     */
    public List<MappingInfo> getMappings() {
        return mappings;
    }

    public void setMappings(List<MappingInfo> mappings) {
        this.mappings = mappings;
    }
}
