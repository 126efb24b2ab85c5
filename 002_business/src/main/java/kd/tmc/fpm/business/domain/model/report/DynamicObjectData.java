/*
 * Wraps a platform DynamicObject together with an optional ReportChangeConvertParam and a flag
 * saying whether its entries need conversion. The constructors chain down to the three-argument
 * one, and every field can be set again afterwards.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象数据
 *
 */
public class DynamicObjectData {

    private DynamicObject dynamicObject;
    private ReportChangeConvertParam reportChangeConvertParam;
    private boolean needConvertEntry;
    /**
     * Leaves every field at its Java default, so needConvertEntry is false here, whereas the one-
     * and two-argument constructors set it to true.
     */
    public DynamicObjectData() {}

    public DynamicObjectData(DynamicObject dynamicObject) {
        this(dynamicObject, null);
    }

    public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam) {
        this(dynamicObject, reportChangeConvertParam,true);
    }

    public DynamicObjectData(DynamicObject dynamicObject, ReportChangeConvertParam reportChangeConvertParam, boolean needConvertEntry) {
        this.dynamicObject = dynamicObject;
        this.reportChangeConvertParam = reportChangeConvertParam;
        this.needConvertEntry = needConvertEntry;
    }

    public ReportChangeConvertParam getReportChangeConvertParam() {
        return reportChangeConvertParam;
    }

    public void setReportChangeConvertParam(ReportChangeConvertParam reportChangeConvertParam) {
        this.reportChangeConvertParam = reportChangeConvertParam;
    }

    /**
     * Writes the same field as setReportChangeConvertParam, so the two setters are
     * interchangeable.
     */
    public void setReportChangeQueryParam(ReportChangeConvertParam reportChangeConvertParam) {
        this.reportChangeConvertParam = reportChangeConvertParam;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean isNeedConvertEntry() {
        return needConvertEntry;
    }

    public void setNeedConvertEntry(boolean needConvertEntry) {
        this.needConvertEntry = needConvertEntry;
    }
}
