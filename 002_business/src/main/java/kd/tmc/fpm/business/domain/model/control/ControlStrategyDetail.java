/*
 * Holds one subject-level line of a control strategy: where the subject sits in the subject tree,
 * how strictly and with what coefficient it is controlled, and, when detail control is on, which
 * dimensions that control follows. The nested DetailControlBasis is an immutable pair of dimension
 * type and id with value equality, so bases can be compared with equals or kept in hash-based sets
 * and maps. List fields start empty and are handed out directly by their getters.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;

/**
 * 控制策略明细：按科目设置的控制强度、控制系数及按明细项控制依据
 */
public class ControlStrategyDetail implements Serializable {

    /**
     * 明细id
     */
    private Long id;
    /**
     * 上级科目id，根科目为0
     */
    private Long parentId;
    /**
     * 所有上级科目id，从直接上级到根
     */
    private List<Long> allParentIdS = new ArrayList<>();
    /**
     * 科目id
     */
    private Long subjectId;
    /**
     * 科目名称
     */
    private String subjectName;
    /**
     * 科目编码
     */
    private String subjectNumber;
    /**
     * 科目级次
     */
    private int subjectLevel;
    /**
     * 科目流向
     */
    private SubjectFlowType subjectFlow;
    /**
     * 控制强度
     */
    private ControlIntensityType controlIntensity;
    /**
     * 控制系数
     */
    private BigDecimal controlCoefficient;
    /**
     * 是否按明细项控制
     */
    private boolean detailControl;
    /**
     * 按明细项控制依据
     */
    private List<DetailControlBasis> detailControlBasisList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    /**
     * Returns the stored list itself; edits through it change this detail.
     */
    public List<Long> getAllParentIdS() {
        return allParentIdS;
    }

    public void setAllParentIdS(List<Long> allParentIdS) {
        this.allParentIdS = allParentIdS;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectNumber() {
        return subjectNumber;
    }

    public void setSubjectNumber(String subjectNumber) {
        this.subjectNumber = subjectNumber;
    }

    public int getSubjectLevel() {
        return subjectLevel;
    }

    public void setSubjectLevel(int subjectLevel) {
        this.subjectLevel = subjectLevel;
    }

    public SubjectFlowType getSubjectFlow() {
        return subjectFlow;
    }

    public void setSubjectFlow(SubjectFlowType subjectFlow) {
        this.subjectFlow = subjectFlow;
    }

    public ControlIntensityType getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(ControlIntensityType controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    /**
     * Null until set; BigDecimal keeps the coefficient exact, scale included.
     */
    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    /**
     * Primitive flag that reads false until set; the basis list is kept apart from it and is not
     * cleared when the flag is false.
     */
    public boolean getDetailControl() {
        return detailControl;
    }

    public void setDetailControl(boolean detailControl) {
        this.detailControl = detailControl;
    }

    /**
     * Returns the stored list, empty at start; callers may add bases to it directly.
     */
    public List<DetailControlBasis> getDetailControlBasisList() {
        return detailControlBasisList;
    }

    public void setDetailControlBasisList(List<DetailControlBasis> detailControlBasisList) {
        this.detailControlBasisList = detailControlBasisList;
    }

    @Override
    public String toString() {
        // The text covers id, subject id and number, intensity, coefficient and the detail-control
        // settings; parent ids, subject name, level and flow are left out.
        return "ControlStrategyDetail{" +
                "id=" + id +
                ", subjectId=" + subjectId +
                ", subjectNumber='" + subjectNumber + '\'' +
                ", controlIntensity=" + controlIntensity +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControl=" + detailControl +
                ", detailControlBasisList=" + detailControlBasisList +
                '}';
    }

    /**
     * 按明细项控制依据：维度类型及维度id（明细维度时为明细字段id），按两者判断相等
     */
    public static class DetailControlBasis implements Serializable {

        /**
         * 维度类型
         */
        private final DimensionType dimensionType;
        /**
         * 维度id
         */
        private final Long dimensionId;

        /**
         * Both values are final and have no setters, so a basis cannot change once built, which
         * keeps its hash code stable while it sits in a set or as a map key.
         */
        public DetailControlBasis(DimensionType dimensionType, Long dimensionId) {
            this.dimensionType = dimensionType;
            this.dimensionId = dimensionId;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        @Override
        public boolean equals(Object o) {
            // The same reference is equal without looking at fields.
            if (this == o) {
                return true;
            }
            // An exact class match is required, so an instance of a subclass never equals a plain
            // basis.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DetailControlBasis that = (DetailControlBasis) o;
            // Enum constants compare by identity, and Objects.equals lets two null ids count as
            // equal; e.g. (DETAILDIM, 5) equals another (DETAILDIM, 5) but not (DETAILDIM, 6).
            return dimensionType == that.dimensionType && Objects.equals(dimensionId, that.dimensionId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal bases give equal hash
            // codes.
            return Objects.hash(dimensionType, dimensionId);
        }

        @Override
        public String toString() {
            return "DetailControlBasis{" +
                    "dimensionType=" + dimensionType +
                    ", dimensionId=" + dimensionId +
                    '}';
        }
    }
}
