/*
 * Fills empty fields in each imported row's JSON data in place, using a map from property name to
 * default value. The first loop handles each map entry in turn. The marker currentOrg or
 * currentUser loads the login org or user and writes a number reference to it. Any other default
 * is written as a constant, and properties listed in propToPropSet are skipped. A second loop then
 * fills each propToPropSet property by copying the value of the property that its map entry names,
 * so it can copy a value the first loop has just set.
 */
package kd.tmc.fpm.opplugin.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 设置默认值
 **/
public class ImportSetDefaultHelper {

    /**
     * Marker default values: instead of writing a constant, setDefault looks up the login org or
     * login user.
     */
    public static final String CURRENT_ORG = "currentOrg";
    public static final String CURRENT_USER = "currentUser";
    public static final String RMB = "CNY";
    public static final String ORG_ENTITY_NUMBER = "bos_org";
    public static final String USER_ENTITY_NUMBER = "bos_user";


    public static void setDefault(List<ImportBillData> billDatas,Map<String,Object> propDefaultValMap,Set<String> propToPropSet) {
        Iterator<ImportBillData> iterator = billDatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject jsonObject = billData.getData();
            // Holds loaded org or user records keyed by property. It is created anew for each row,
            // so nothing is shared between rows.
            Map<String, DynamicObject> defaultValMap = new HashMap<>(8);
            for(Map.Entry<String,Object> entry : propDefaultValMap.entrySet()){
                String prop = entry.getKey();
                Object value = jsonObject.get(prop);
                Object defaultVal = entry.getValue();
                // A default that is not a String falls back to the property name. The switch then
                // matches a marker only if the property itself is named currentOrg or currentUser;
                // otherwise the default branch writes the object as a constant.
                String defaultValue = String.class.isInstance(defaultVal) ? (String) defaultVal : prop;
                switch (defaultValue) {
                    case CURRENT_ORG://取登录用户所属组织
                        if(EmptyUtil.isEmpty(value)){
                            // Only the number field is loaded, and the value written is an object
                            // {importprop: number, number: <org number>}, which names number as
                            // the field to match on.
                            DynamicObject currentOrg = defaultValMap.computeIfAbsent(prop, key -> TmcDataServiceHelper.loadSingle(RequestContext.get().getOrgId(),
                                    ORG_ENTITY_NUMBER, new StringBuilder("number").toString()));
                            JSONObject currentOrgObj = new JSONObject();
                            currentOrgObj.put("importprop","number");
                            currentOrgObj.put("number",currentOrg.getString("number"));
                            jsonObject.put(prop,currentOrgObj);
                        }
                        break;
                    case CURRENT_USER:
                        if(EmptyUtil.isEmpty(value)){
                            DynamicObject currentUser = defaultValMap.computeIfAbsent(prop, key -> TmcDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(),
                                    USER_ENTITY_NUMBER, new StringBuilder("number").toString()));
                            JSONObject currentUserObj = new JSONObject();
                            currentUserObj.put("importprop","number");
                            currentUserObj.put("number",currentUser.getString("number"));
                            jsonObject.put(prop,currentUserObj);
                        }
                        break;
                    default://常量
                        // Copy-from properties are left to the second loop, which runs after
                        // constants and org/user defaults are in place.
                        if(propToPropSet.contains(prop)){
                            break;
                        }
                        // A filled cell is never overwritten, and an empty default writes nothing.
                        if(EmptyUtil.isEmpty(value) && EmptyUtil.isNoEmpty(defaultVal)){
                            jsonObject.put(prop,defaultVal);
                        }
                }
            }
            for(String prop : propToPropSet){
                Object value = jsonObject.get(prop);
                if(EmptyUtil.isEmpty(value)){
                    // The map value here is another property's name. With {payorg: currentOrg,
                    // recorg: payorg} and recorg in the set, an empty recorg receives the same
                    // object that the first loop wrote into payorg.
                    String mappedProp = (String)propDefaultValMap.get(prop);
                    Object defaultVal = jsonObject.get(mappedProp);
                    if(EmptyUtil.isNoEmpty(defaultVal)){
                        jsonObject.put(prop,defaultVal);
                    }
                }
            }
        }
    }
}
