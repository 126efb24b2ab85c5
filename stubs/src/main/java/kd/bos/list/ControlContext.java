/*
 * 平台列表控件上下文 ControlContext 的替身：一个列表界面上列表控件和过滤控件共用的状态：当前显示的表体（实体或分录）、
 * 过滤面板上各字段选中的值，以及由这些值得出的查询条件。
 * Stand-in for the platform's list control context: the state that a list form's bill list and filter container
 * share: the body shown (the entity or an entry), the values chosen for each filter field, and the query filters
 * made from those values.
 */
package kd.bos.list;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.FilterParameter;

public class ControlContext {

    private String entryEntity;

    private final Map<String, ControlFilter> controlFiltersMap = new LinkedHashMap<>();

    private FilterParameter clientQueryFilterParameter = new FilterParameter(null, null);

    /**
     * 当前显示的表体：实体标识或分录标识，没设时为 null。
     */
    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    /**
     * 过滤面板上各字段选中的值，按字段名。
     */
    public Map<String, ControlFilter> getControlFiltersMap() {
        return controlFiltersMap;
    }

    /**
     * 过滤面板的值得出的查询条件。
     */
    public FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    public void setClientQueryFilterParameter(FilterParameter clientQueryFilterParameter) {
        this.clientQueryFilterParameter = clientQueryFilterParameter;
    }
}
