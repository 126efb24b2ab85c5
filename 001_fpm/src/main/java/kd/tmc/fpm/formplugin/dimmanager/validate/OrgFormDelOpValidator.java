/*
 * Decides whether a reporting-organisation dimension member may be deleted. It reloads the member
 * and its model from the database and first rejects the member whose name equals the model's
 * responsible organisation. After that it rejects a generated summary member whose parent is
 * marked as a summary node. Both failures add a message with the member number to the inherited
 * errorInfos list and return false.
 */
package kd.tmc.fpm.formplugin.dimmanager.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class OrgFormDelOpValidator extends AbstractDimFormOpValidator {

    public OrgFormDelOpValidator(DynamicObject validateData, String dimType) {
        super(validateData, dimType);
    }

    /**
     * 编报组织不能删除
     */
    @Override
    public Pair<Boolean, List<String>> validate() {
        boolean isSuccess = true;
        // 组织本体ID
        long pkValue = validateData.getLong("id");
        // 父节点
        long parentId = validateData.getLong("parent.id");

        //查询维度成员信息
        DynamicObject validateDataFromDB = TmcDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType(getMatedataName()));
        //查询模型
        long modelId = validateDataFromDB.getLong("bodysystem.id");
        // The model is reloaded by the bodysystem id read from the database copy, not from the
        // form data, so the responsible organisation reflects what is saved.
        DynamicObject model = TmcDataServiceHelper.loadSingle(modelId, EntityMetadataCache.getDataEntityType("fpm_bodysysmanage"));

        //组织本体名称
        String dimMemName = validateDataFromDB.getString("name");
        //责任组织名称
        String orgName = model.getDynamicObject("org").getString("name");

        //校验 责任组织为本体系责任组织
        if (orgName.equals(dimMemName)) {
            isSuccess = false;
            errorInfos.add(String.format(ResManager.loadKDString("%s为本体系的责任组织，不可删除", "DimFormRootDelOpValidator_5", "tmc-fpm-formplugin", new Object[0]), validateDataFromDB.getString("number")));
            return Pair.of(isSuccess, errorInfos);
        }

        //判断编报组织
        String number = validateData.getString("number");
        // Unlike the organisation check, number and name here come from the form data, while the
        // message still uses the stored number.
        String name = validateData.getString("name");
        // All three conditions must hold before the parent is loaded: for example a number
        // "Com-001", a name ending in the localized summary suffix, and a parent id such as 42; a
        // root member with parent id 0 skips the check.
        if (number.startsWith("Com-") &&
                name.endsWith(ResManager.loadKDString("（汇总）","DimFormRootDelOpValidator_1","tmc-fpm-formplugin",new Object[0]))
                && 0 != parentId) {
            DynamicObject parentDimMem = TmcDataServiceHelper.loadSingle(parentId, EntityMetadataCache.getDataEntityType(getMatedataName()));
            // The deletion is refused only while the parent still has issum set, so clearing that
            // flag on the parent is what lets the member go.
            if (parentDimMem.getBoolean("issum")){
                isSuccess = false;
                errorInfos.add(String.format(ResManager.loadKDString("删除失败,%s编报组织为汇总层级组织联动生成的用于编报本级资金计划的成员，请通过关闭上级组织成员的“是否汇总节点” 参数来实现该编报组织的移除","DimFormRootDelOpValidator_2","tmc-fpm-formplugin",new Object[0]), validateDataFromDB.getString("number")));
            }
        }

        return Pair.of(isSuccess, errorInfos);
    }
}
