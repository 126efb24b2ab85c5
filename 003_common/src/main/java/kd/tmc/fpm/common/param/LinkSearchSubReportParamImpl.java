/*
 * Builds a caption of the form name(number) from a row's templatebak object, returns an empty
 * caption for a null row, and asks for a list form only above five rows.
 */
package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class LinkSearchSubReportParamImpl implements LinkSearchSubParam{

    @Override
    public String getFormCaption(DynamicObject rowObj) {
        if(Objects.isNull(rowObj)){
            return "";
        }
        DynamicObject childReportTemplateBakDy = rowObj.getDynamicObject("templatebak");
        // A name of Cash and a number of T01 give Cash(T01).
        return childReportTemplateBakDy.getString("name") + "(" + childReportTemplateBakDy.getString("number") + ")";
    }

    @Override
    public boolean showFormList(int rowCount) {
        // Five rows give false and six give true.
        return rowCount > 5;
    }
}
