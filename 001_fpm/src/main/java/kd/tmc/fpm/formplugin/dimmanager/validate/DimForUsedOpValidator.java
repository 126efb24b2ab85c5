/*
 * Checks whether a dimension member is used by any plan template before an operation such as
 * disable or delete. validate() builds the verb for the message from the optional operate key. It
 * then queries the templates of the member's model that list this member. It adds one error per
 * matching template to the inherited errorInfos list, and fails when that list is not empty.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.Pair;

public class DimForUsedOpValidator extends AbstractDimFormOpValidator {

    private String operateKey;

    public DimForUsedOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    /**
     * Only this constructor sets operateKey; with the two-argument form it stays null, so
     * validate() falls back to the default verb text.
     */
    public DimForUsedOpValidator(DynamicObject validateData, String dimType,String operateKey) {
        super(validateData, dimType);
        this.operateKey=operateKey;
    }

    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        String operateText="继续操作";
        // Only "disable" and "delete" get their own verb; any other key, or null, keeps the
        // default text set just above.
        if("disable".equals(operateKey)){
            operateText =ResManager.loadKDString("禁用","DimForUsedOpValidator_2","tmc-fpm-formplugin",new Object[0]);
        }else if("delete".equals(operateKey)){
            operateText=ResManager.loadKDString("删除","DimForUsedOpValidator_1","tmc-fpm-formplugin",new Object[0]);
        }
        // A template matches only when its model equals the member's bodysystem and one of its
        // dimension setting entries lists this member's id; members of other models are never
        // reported.
        DynamicObjectCollection templateArrs = QueryServiceHelper.query("fpm_template", "id,name",
                new QFilter[]{
                        new QFilter("model", "=", validateData.getDynamicObject("bodysystem").getPkValue()),
                        new QFilter("dimsettingentry.plantemplatemember.fbasedataid", "=", validateData.getPkValue())
                });
        String errorInfo=ResManager.loadKDString("%s已被%s模板引用，请解除关联后方可%s","DimForUsedOpValidator_0","tmc-fpm-formplugin",new Object[0]);
        // Each referencing template adds its own message, so two templates yield two messages and
        // the result is false.
        for (DynamicObject templateMsg : templateArrs) {
            // The first placeholder joins the member name with the display name of the dimension
            // type, the second takes the template name and the third takes the verb.
            errorInfos.add(String.format(errorInfo, validateData.getString("name") + DimsionEnums.getDimsionByNumber(this.dimType).getName(), templateMsg.getString("name"),operateText));
        }
        if (null != errorInfos && errorInfos.size() > 0) {
            isSuccess = false;
        }
        return Pair.of(isSuccess, errorInfos);
    }
}
