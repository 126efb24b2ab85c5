/*
 * Records one changed member between an old and a new entity: its name, both values and both
 * entities, all final and set once by the constructor.
 */
package kd.tmc.fpm.common.model;

/**
 * 差异化分析结果：记录一个带差异化分析注解的成员在新旧实体之间的取值变化
 * @param <T> 被比较的实体类型
 */
public class DispersionAnalysisModel<T> {

    /**
     * 发生变化的成员名
     */
    private final String fieldName;
    /**
     * 变化前的值
     */
    private final Object oldValue;
    /**
     * 变化后的值
     */
    private final Object newValue;
    /**
     * 新数据实体
     */
    private final T newBean;
    /**
     * 原数据实体
     */
    private final T oldBean;

    /**
     * The value arguments come old then new, but the entity arguments come new then old.
     */
    public DispersionAnalysisModel(String fieldName, Object oldValue, Object newValue, T newBean, T oldBean) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.newBean = newBean;
        this.oldBean = oldBean;
    }
}
