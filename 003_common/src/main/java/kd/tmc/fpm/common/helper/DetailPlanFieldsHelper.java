/*
 * Builds the default field rows for a planning system's detail-plan field set, and separately
 * checks whether a dimension is still free to change. A static initializer fills a private list
 * with eight preset field definitions. Each preset is a map keyed by the same property names that
 * initData later copies onto new fpm_detailplanfields objects. The first preset also carries an
 * option text made from four counterparty entity types. initData turns the presets into sixteen
 * rows, and showChangeValidator only queries fpm_template and shares no state with the rest.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DetailPlanFieldDataTypeEnum;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description fpm_detailplanfields相关公共类
 **/
public class DetailPlanFieldsHelper {


    /**
     * Holds exactly eight preset maps in a fixed order. initData reads them by index 0 to 7, so
     * this order becomes sort values 1 to 8, and having fewer than eight entries would make
     * initData fail with an index error.
     */
    private static final List<Map<String, Object>> entryDefaultDataList = new ArrayList<>(14);
    /**
     * Pairs each counterparty entity key with its localized label. Only the labels are used here,
     * joined into the option text of the first preset.
     */
    private static final List<Pair> oppType = new ArrayList<>();


    static {

        //对方单位类型
        oppType.add(Pair.of("bd_customer", ResManager.loadKDString("客户", "DetailPlanFieldEdit_0", "tmc-fpm-formplugin")));
        oppType.add(Pair.of("bd_supplier", ResManager.loadKDString("供应商", "DetailPlanFieldEdit_1", "tmc-fpm-formplugin")));
        oppType.add(Pair.of("bos_user", ResManager.loadKDString("职员", "DetailPlanFieldEdit_2", "tmc-fpm-formplugin")));
        oppType.add(Pair.of("bos_org", ResManager.loadKDString("公司", "DetailPlanFieldEdit_3", "tmc-fpm-formplugin")));
        // The labels are resolved once, when the class is loaded, and stay fixed for every later
        // call. The join keeps insertion order, so the option text lists the four types in the
        // order they were added.
        List<String> oppTypeNameList = oppType.stream().map(i -> i.getRight() + "").collect(Collectors.toList());

        //默认分录：对方单位类型
        Map<String, Object> entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.CONNTERPARTY_TYPE.getName());
        entryData.put("name", DetailDimTypeEnum.CONNTERPARTY_TYPE.getName());
        // This is the only preset with the multi-select data type and the only one given an
        // "option" value. For the other seven, defaultDataMap.get("option") returns null and
        // initData sets a null option.
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.MUTIBASEDATA.getValue());
        entryData.put("option", String.join(",", oppTypeNameList));
        entryData.put("isshow", true);
        // Three presets are mandatory: counterparty type, counterparty name and plan amount. The
        // other five are optional, and all eight are shown.
        entryData.put("ismustinput", true);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONNTERPARTY_TYPE.getValue());
        entryDefaultDataList.add(entryData);

        // 对方单位
        entryData = new HashMap<>(7);
        entryData.put("fieldname",DetailDimTypeEnum.COUNTERPARTY_NAME.getName());
        entryData.put("name", DetailDimTypeEnum.COUNTERPARTY_NAME.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", true);
        entryData.put("detaildimtype", DetailDimTypeEnum.COUNTERPARTY_NAME.getValue());
        entryDefaultDataList.add(entryData);


        //账户类别
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.BANK_CATE.getName());
        entryData.put("name", DetailDimTypeEnum.BANK_CATE.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", false);
        entryData.put("detaildimtype", DetailDimTypeEnum.BANK_CATE.getValue());
        entryDefaultDataList.add(entryData);

        //合同号
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.CONTRACT_NO.getName());
        entryData.put("name", DetailDimTypeEnum.CONTRACT_NO.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.TEXT.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", false);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONTRACT_NO.getValue());
        entryDefaultDataList.add(entryData);

        //合同名称
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.CONTRACT_NAME.getName());
        entryData.put("name", DetailDimTypeEnum.CONTRACT_NAME.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.TEXT.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", false);
        entryData.put("detaildimtype", DetailDimTypeEnum.CONTRACT_NAME.getValue());
        entryDefaultDataList.add(entryData);

        //计划日期
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.PLAN_DATE.getName());
        entryData.put("name", DetailDimTypeEnum.PLAN_DATE.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.DATE.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput",false);
        entryData.put("detaildimtype", DetailDimTypeEnum.PLAN_DATE.getValue());
        entryDefaultDataList.add(entryData);

        //计划金额
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.PLAN_AMOUNT.getName());
        entryData.put("name", DetailDimTypeEnum.PLAN_AMOUNT.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.AMOUNT.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", true);
        entryData.put("detaildimtype", DetailDimTypeEnum.PLAN_AMOUNT.getValue());
        entryDefaultDataList.add(entryData);

        //业务伙伴
        entryData = new HashMap<>(7);
        entryData.put("fieldname", DetailDimTypeEnum.BUSINESS_PARTNER.getName());
        entryData.put("name", DetailDimTypeEnum.BUSINESS_PARTNER.getName());
        entryData.put("datatype", DetailPlanFieldDataTypeEnum.BASEDATA.getValue());
        entryData.put("isshow", true);
        entryData.put("ismustinput", false);
        entryData.put("detaildimtype", DetailDimTypeEnum.BUSINESS_PARTNER.getValue());
        entryDefaultDataList.add(entryData);
    }

    /**
     * Creates sixteen fpm_detailplanfields objects bound to the given model. Each is stamped with
     * the current user and time, enabled "1" and audited status. The loop index count gives sort =
     * count + 1, so rows are numbered 1 to 16. Rows 0 to 7 copy every property from the matching
     * preset and are flagged syssetpre true. Rows 8 to 15 get only a field name and dimension type
     * and are flagged false.
     */
    public static List<DynamicObject> initData(DynamicObject model) {
        List<DynamicObject> dataList = new ArrayList<>(15);
        int j =0;
        for (int count = 0; 16 > count; count++) {
            DynamicObject newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
            newObj.set("bodysys",model);
            newObj.set("createtime",new Date());
            newObj.set("creator", RequestContext.get().getUserId());
            newObj.set("enable","1");
            newObj.set("status", BillStatusEnum.AUDIT.getValue());
            newObj.set("sort",count + 1);
            // modifytime gets its own new Date(), so it can differ from createtime by the few
            // milliseconds between the two calls.
            newObj.set("modifytime",new Date());
            newObj.set("modifier", RequestContext.get().getUserId());
            // The split at 8 matches the size of entryDefaultDataList. Index 7 is the last preset
            // (BUSINESS_PARTNER), and index 8 is the first extra slot.
            if(count < 8){
                Map<String, Object> defaultDataMap = entryDefaultDataList.get(count);
                newObj.set("fieldname", defaultDataMap.get("fieldname"));
                newObj.set("name", defaultDataMap.get("name"));
                newObj.set("datatype", defaultDataMap.get("datatype"));
                newObj.set("option", defaultDataMap.get("option"));
                newObj.set("isshow", defaultDataMap.get("isshow"));
                newObj.set("ismustinput", defaultDataMap.get("ismustinput"));
                newObj.set("detaildimtype", defaultDataMap.get("detaildimtype"));
                newObj.set("syssetpre",true);
            }else{
                newObj.set("syssetpre",false);
                // Case labels are written as offset + 8: case 0+8 handles count 8 (EXTRA_1) and
                // case 7+8 handles count 15 (EXTRA_8). With the loop bound of 16 every extra row
                // hits a case. These rows leave name, datatype, option, isshow and ismustinput
                // unset.
                switch (count){
                    case 0+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_1.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_1.getValue());
                        break;
                    case 1+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_2.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_2.getValue());
                        break;
                    case 2+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_3.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_3.getValue());
                        break;
                    case 3+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_4.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_4.getValue());
                        break;
                    case 4+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_5.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_5.getValue());
                        break;
                    case 5+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_6.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_6.getValue());
                        break;
                    case 6+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_7.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_7.getValue());
                        break;
                    case 7+8:
                        newObj.set("fieldname",DetailDimTypeEnum.EXTRA_8.getName());
                        newObj.set("detaildimtype", DetailDimTypeEnum.EXTRA_8.getValue());
                        break;
                    default:
                }
            }
            dataList.add(newObj);
        }
        return dataList;
    }


    /**
     * @return java.lang.Boolean
     * @description 判断维度是否未被体系下的明细模板使用（且未隐藏），已使用时返回false
     */
    public static Boolean showChangeValidator(Object modelId,Object dimId){
        // All four conditions must hold for a template to match: detail template type, the given
        // model, a dimension setting entry with this dim, and that entry's ishide not equal to
        // "1". A template that uses the dimension only in hidden entries does not count. Example:
        // one visible use in one detail template gives a collection of size 1 and the method
        // returns FALSE; no such template gives size 0 and TRUE.
        DynamicObjectCollection templateIdColl =
                QueryServiceHelper.query("fpm_template", "id", new QFilter[]{
                    new QFilter("templatetype", QCP.equals, TemplateTypeEnum.DETAIL.getValue()),
                    new QFilter("model.id", QCP.equals, modelId),
                    new QFilter("dimsettingentry.dim", QCP.equals, dimId),
                    new QFilter("dimsettingentry.ishide", QCP.not_equals, "1")});
        if(templateIdColl.size() > 0){
            return  Boolean.FALSE;
        }else {
            return Boolean.TRUE;
        }
    }

}
