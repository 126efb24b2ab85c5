/*
 * Cleans and checks each imported subject member row, saves the rows that pass, then flags saved
 * members that have children. In beforeSave, setDefaultValue fills system, dimension, org, status,
 * flags, ways, flow and audit fields, turns dots in numbers into dashes and swaps the parent
 * number for a parent id map. checkImportType then compares each row with existing data according
 * to the importtype option. It must run second because it reads the cleaned number and the parent
 * id map. After the base save, afterImportOp sets isleaf to false on each saved member that some
 * fpm_member row names as its parent.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * <p>名称：科目成员导入插件</p>
 * <p>得到导入所有数据之后处理</p>
 */
public class MemberManagerSubjectImport extends BatchImportPlugin {

    /**
     * Values of the importtype option. Only OVERRIDE and OVERRIDE_NEW are tested; any other value
     * takes the add-new branch of checkImportType.
     */
    protected static final String NEW = "new";
    protected static final String OVERRIDE = "override";//存在则覆盖
    protected static final String OVERRIDE_NEW = "overridenew";//存在则覆盖,不存在则新增
    
    // 默认唯一标识字段
    private static final List<String> defaultKeyFields = new ArrayList<String>(){
        private static final long serialVersionUID = 1L;
        {
            // A key set built on the bodysystem column. The user's chosen key fields pass when
            // they hold both entries of this set or both entries of defaultKeyFields1, plus any
            // extra fields.
            add("bodysystem");
            add("number");
        }
    };

    // 默认唯一标识字段
    private static final List<String> defaultKeyFields1 = new ArrayList<String>(){
        private static final long serialVersionUID = 1L;
        {
            // The second key set, for files that name the system column bodysysmanage;
            // setDefaultValue copies the system map into both keys so either set can match.
            add("bodysysmanage");
            add("number");
        }
    };

    /**
     * Rows that fail defaulting or key checks are logged under their start row and removed through
     * the iterator, so the base save only receives rows that passed. An exception without a
     * message is logged by its type.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {

        // The base class runs first, so the rows it drops never reach the defaulting and checking
        // steps.
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            try {
                Map<String, Object> importData = setDefaultValue(data);
                // Throwing from either call stops the rest of that row's work, and the finally
                // block then drops the row.
                checkImportType(importData, ctx.getOption());
            } catch (Exception e) {
                // Some exceptions carry no message, and without this the row would not be removed;
                // toString at least gives the exception type.
                message = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : e.toString();
            } finally {

                if (StringUtils.isNotEmpty(message)) {
                    logger.log(rowdata.getStartIndex(), message).fail();
                    it.remove();
                }
            }

        }

    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult apiResult = super.save(rowdatas, logger);
        // Each entry is expected to be a map holding the saved member's "id"; afterImportOp reads
        // only that key.
        List<Map<String, Object>> datas = (ArrayList<Map<String, Object>>)apiResult.getData();
        //将有下级成员为非末级
        afterImportOp(datas);
        return apiResult;
    }

    /**
     * 导入成功后处理
     * @param datas
     */
    private void afterImportOp(List<Map<String, Object>> datas) {

        List<DynamicObject> needSaveDynamicObjectLists = new ArrayList<>(0);
        // A member imported without children but given a child in the same batch is caught here,
        // because the check runs after the whole batch is saved.
        List<Object> pkIds = datas.stream().map(item->item.get("id")).collect(Collectors.toList());
        pkIds.forEach(pkId->{
            //查询是否是末级,若不是末级成员，将末级置false
            if (QueryServiceHelper.exists("fpm_member", new QFilter[]{new QFilter("parent.id", "=",pkId)})) {
                // The full object is loaded rather than queried, so the save writes the complete
                // member with only isleaf changed.
                DynamicObject needSaveDynamicObjects = TmcDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("fpm_member"));
                needSaveDynamicObjects.set("isleaf", Boolean.FALSE);
                needSaveDynamicObjectLists.add(needSaveDynamicObjects);
            }
        });
        // This skips the save call when no saved member has children.
        if (needSaveDynamicObjectLists.size() > 0) {
            SaveServiceHelper.save(needSaveDynamicObjectLists.toArray(new DynamicObject[0]));
        }
        
    }

    /**
     * In override modes it finds the existing member by the chosen key fields and refuses a parent
     * change when a plan template uses that member. In add-new mode it rejects a number already
     * present in the system. It throws KDBizException to fail the row.
     */
    private void checkImportType(Map<String, Object> data, Map<String, Object> options) {
        Object importType =  options.get("importtype");
        //1.本次引入类型为覆盖时，按唯一值查找已有成员，关联了模板时不允许修改上级
        //2.本次引入类型为新增，编码已存在则报错
        if (OVERRIDE.equals(String.valueOf(importType)) 
                || OVERRIDE_NEW.equals(String.valueOf(importType))) {

            // KeyFields is the comma-separated list of fields chosen as the unique key for
            // replacement.
            Object keyFields = options.get("KeyFields");
            String fields = String.valueOf(keyFields);
            List<String> overrideField = new ArrayList<String>(1);
            //选择的数据替换字段
            List<String> existDefKeyFields = new ArrayList<String>(1);
            if (StringUtils.isNotEmpty(fields)) {
                String[] field = fields.split(",");
                overrideField = Arrays.asList(field).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                existDefKeyFields = Arrays.asList(field).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            } 
            // Example: the choice "bodysysmanage,number" gives 2 chosen fields, but adding the
            // first set gives 3 distinct fields, so the check retries. Removing the first set
            // leaves [bodysysmanage], and adding the second set gives 2 distinct fields, so the
            // choice passes. The choice "name" alone gives 3 distinct fields against 1 chosen in
            // both tries, so it throws.
            existDefKeyFields.addAll(defaultKeyFields);
            existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
            if (existDefKeyFields.size() != overrideField.size()){
                existDefKeyFields.removeAll(defaultKeyFields);
                existDefKeyFields.addAll(defaultKeyFields1);
                existDefKeyFields = existDefKeyFields.stream().distinct().collect(Collectors.toList());
                if (existDefKeyFields.size() != overrideField.size()){
                    throw new KDBizException(ResManager.loadKDString("数据替换规则的唯一值中应包含体系、维度类型、编码","MemberManagerSubjectImport_1", "tmc-fpm-formplugin",new Object[0]));
                }
            }
            //构造查询比对唯一值条件
            List<QFilter> filters = new ArrayList<QFilter>(overrideField.size());
            // A base-data cell is a map whose "importprop" names the property used to match. The
            // value sits under that property's name, so the filter reads "bodysystem.<prop> =
            // value".
            Map<String, Object> bodysystemMap = (Map<String, Object>)data.get("bodysystem");
            //体系
            filters.add(new QFilter(String.join(".", "bodysystem", bodysystemMap.get("importprop").toString())
                    , "=", bodysystemMap.get(bodysystemMap.get("importprop"))));
            //维度类型
            filters.add(new QFilter("dimtype", "=",DimsionEnums.SUBJECT.getNumber()));
            // Map cells are matched through their import property and string cells directly. Cells
            // of any other type add no condition.
            for (String field : overrideField) {
                Object fieldObject = data.get(field);
                if (fieldObject instanceof Map<?,?>) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(new QFilter(String.join(".", field, fieldMap.get("importprop").toString()), "=", fieldMap.get(fieldMap.get("importprop"))));
                } else if (fieldObject instanceof String) {
                    String fieldString = fieldObject.toString();
                    filters.add(new QFilter(field, "=", fieldString));
                }
            }
            if (!filters.isEmpty()) {
                // The lookup runs against fpm_membersubject with only the id, system, parent and
                // status fields loaded.
                DynamicObject findMem = BusinessDataServiceHelper.loadSingle("fpm_membersubject", "id,bodysystem,parent,status", filters.toArray(new QFilter[0]));
                // 成员保存或修改时(非新增时)判断是否以关联模板,且上级是否修改，若修改，则报错；
                if (findMem != null) {
                    // A template counts as using the member when it belongs to the member's system
                    // and lists the member's id among its template members.
                    QFilter tQFilter = new QFilter("model", "=", findMem.getLong("bodysystem.id"));
                    tQFilter.and("dimsettingentry.plantemplatemember.fbasedataid", "in", new Object[]{findMem.getPkValue()});
                    if (QueryServiceHelper.exists("fpm_template", new QFilter[]{tQFilter})) {
                        DynamicObject parentFromDb = findMem.getDynamicObject("parent");
                        // By now setDefaultValue has replaced the parent cell with a map holding
                        // only "id", or with null, so the ids compare directly.
                        Map<String,Object> parentMap = (Map<String, Object>)data.get("parent");
                        // 原上级与导入上级一方为空、一方不为空时报错
                        if ((parentFromDb != null && parentMap == null) || (parentFromDb == null && parentMap != null) ) {
                            throw new KDBizException(ResManager.loadKDString("如果科目关联了资金计划模板，则不允许修改上级科目","MemberManagerSubjectImport_4", "tmc-fpm-formplugin",new Object[0]));
                        }
                        // 源数据与addnew保存上级数据不相等时，排除空的情况，不相等报错
                        if (!(parentFromDb == null && parentMap == null)
                                && (parentMap != null && parentFromDb.getLong("id") != Long.parseLong(parentMap.get("id").toString()))) {
                            throw new KDBizException(ResManager.loadKDString("如果科目关联了资金计划模板，则不允许修改上级科目","MemberManagerSubjectImport_4","tmc-fpm-formplugin",new Object[0]));
                        }
                    }
                    // The existing member is saved with the save status at once, before the base
                    // save writes the imported row.
                    findMem.set("status", BillStatusEnum.SAVE.getValue());
                    SaveServiceHelper.save(new DynamicObject[]{findMem});
                } else if (OVERRIDE.equals(String.valueOf(importType))) {
                    throw new KDBizException(ResManager.loadKDString("更新的数据不存在","MemberManagerSubjectImport_5", "tmc-fpm-formplugin",new Object[0]));
                }
            }
        } else {
            // In add-new mode the key is fixed: system, subject dimension type and the number
            // already changed from dots to dashes.
            List<QFilter> filters = new ArrayList<QFilter>(3);
            Map<String, Object> bodysystemMap = (Map<String, Object>)data.get("bodysystem");
            //体系
            filters.add(new QFilter(String.join(".", "bodysystem", bodysystemMap.get("importprop").toString())
                    , "=", bodysystemMap.get(bodysystemMap.get("importprop"))));
            //维度类型
            filters.add(new QFilter("dimtype", "=",DimsionEnums.SUBJECT.getNumber()));
            filters.add(new QFilter("number","=",data.get("number").toString()));
            if (QueryServiceHelper.exists("fpm_member", filters.toArray(new QFilter[0]))) {
                throw new KDBizException(ResManager.loadKDString("引入失败，本次新增%s科目编码在体系内已存在，请确认后再次操作!","MemberManagerSubjectImport_6", "tmc-fpm-formplugin",data.get("number").toString()));
            }
        }
    }


    /**
     * 设置导入数据的默认值
     * 科目表，默认体系维度，组织、创建人、创建日期等字段由体系及全局上下文信息去取
     * 状态为已审核
     * 科目全称默认取科目名称
     * 流向默认为余额
     * @param importData
     */
    private Map<String, Object> setDefaultValue(Map<String, Object> importData) {
        //体系
        Map<String, Object> bodysystem = (Map<String, Object>)importData.get("bodysystem");
        // Either column may carry the system; whichever is present is copied into the other key.
        Map<String, Object> bodysysmanage = (Map<String, Object>)importData.get("bodysysmanage");
        if (bodysystem == null && bodysysmanage != null){
            bodysystem = bodysysmanage;
            importData.put("bodysystem",bodysysmanage);
        }else if (bodysystem == null){
            throw new KDBizException(ResManager.loadKDString("体系为必要字段，请填写正确的体系","MemberManagerSubjectImport_0", "tmc-fpm-formplugin",new Object[0]));
        }else{
            importData.put("bodysysmanage",bodysystem);
        }
        //维度类型:固定科目的编码
        String dimtype = DimsionEnums.SUBJECT.getNumber();
        importData.put("dimtype",dimtype);
        // This list is cleared and reused later for the parent lookup.
        List<QFilter> qFilters = new ArrayList<QFilter>(2);
        //体系
        qFilters.add(new QFilter(String.join(".", "bodysystem", bodysystem.get("importprop").toString())
                , "=", bodysystem.get(bodysystem.get("importprop"))));
        qFilters.add(new QFilter("basedata","=",dimtype));
        //查询维度id
        DynamicObject dimension = QueryServiceHelper.queryOne("fpm_dimension", "id,number,name", qFilters.toArray(new QFilter[0]));
        if (null != dimension) {
            Map<String, Object> mapDimension = new HashMap<String,Object>();
            mapDimension.put("id",dimension.getLong("id"));
            importData.put("dimension",mapDimension);
            // This lookup matches the import property directly on fpm_bodysysmanage, with no
            // "bodysystem." prefix. The row gets an org only when a record is found.
            DynamicObject bodySysManager = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,number,org", new QFilter[]{new QFilter(bodysystem.get("importprop").toString()
                    , "=", bodysystem.get(bodysystem.get("importprop")))});
            if (bodySysManager != null) {
                Map<String, Object> mapOrg = new HashMap<String,Object>();
                mapOrg.put("id", bodySysManager.getLong("org"));
                importData.put("org", mapOrg);
            }
            //序号
            importData.put("serial",System.nanoTime());
            importData.put("status",BillStatusEnum.AUDIT.getValue());//默认为已审核
            Object defVal = importData.get("enable");
            if (defVal == null) {
                importData.put("enable",1);//启用
            }
            defVal = importData.get("level");//默认层次
            if (defVal == null) {
                importData.put("level",1);
            }
            defVal = importData.get("isleaf");//默认末级
            if (defVal ==null) {
                importData.put("isleaf",true);
            }
            //增加规则描述默认清空
            importData.remove("formulavalue");
            importData.remove("formula");
            // isleaf was defaulted to true above, so a row with no ways gets manual input unless
            // the file marks it as not a leaf; non-leaf rows get summary.
            defVal = importData.get("ways");//取值方式
            if (defVal == null) {
                if (Boolean.parseBoolean((importData.get("isleaf")).toString())) {
                    importData.put("ways",WaysEnum.MANUAL_INPUT.getValue());
                }
                else {
                    importData.put("ways",WaysEnum.SUMMARY_ITEM.getValue());
                }
            } else if (!WaysEnum.FORMULA_TERM.getValue().equals(defVal)) {
                importData.put("formulavalue",null);
                importData.put("formula",null);
            }
                
            
            defVal = importData.get("flow");
            if (defVal == null) {
                importData.put("flow",FlowEnum.BALANCE.getValue());//余额
            } else {
                //校验当选择期末时关联科目必填
                //开始或结束标志
                Object beginorendmark =importData.get("beginorendmark");
                // The end-term check runs only when the file gives a flow. A defaulted balance
                // flow skips it.
                if (beginorendmark != null && BeginOrEndMarkEnum.END_TERM.getValue().equals(beginorendmark.toString())) {
                    if (importData.get("linksubject") == null) {
                        throw new KDBizException(ResManager.loadKDString("当选择选择期末时，需要填写关联期初科目","MemberManagerSubjectImport_2", "tmc-fpm-formplugin",new Object[0]));
                    }
                }
            }
            defVal = importData.get("number");//科目编码替换编码规范
            // Example: "1001.01" becomes "1001-01". A row with no number throws
            // NullPointerException here, and beforeSave logs that row by the exception type.
            importData.put("number",defVal.toString().replace(".","-"));
            defVal = importData.get("longnumber");
            if (defVal == null) {
                importData.put("longnumber",importData.get("number"));
            }
            defVal = importData.get("fullname");
            if (defVal == null) {
                importData.put("fullname",importData.get("name"));
            }
            Map<String, Object> parent = (Map<String, Object>)importData.get("parent");
            //上级科目非空处理
            if (parent != null) {
                qFilters.clear();
                //体系
                qFilters.add(new QFilter(String.join(".", "bodysystem", bodysystem.get("importprop").toString())
                        , "=", bodysystem.get(bodysystem.get("importprop"))));
                qFilters.add(new QFilter("dimtype", "=",DimsionEnums.SUBJECT.getNumber()));
                // The parent number is matched after the same dot replacement as the member's
                // own number.
                qFilters.add(new QFilter("number","=",parent.get("number").toString().replace(".","-")));
                // Leaving out the member's own number stops a row from naming itself as parent.
                qFilters.add(new QFilter("number","!=",importData.get("number").toString()));
                DynamicObject parentMem = QueryServiceHelper.queryOne("fpm_member", "id", qFilters.toArray(new QFilter[0]));
                if (parentMem == null) {
                    throw new KDBizException(ResManager.loadKDString("引入失败，上级科目%s填写不正确，请确认后再次操作!","MemberManagerSubjectImport_3", "tmc-fpm-formplugin",parent.get("number").toString()));
                }
                Map<String, Object> mapParent = new HashMap<String,Object>();
                mapParent.put("id",parentMem.getLong("id"));
                // The parent cell becomes an id map, which the base save stores and
                // checkImportType compares.
                importData.put("parent",mapParent);
            }
            else {
                 importData.put("parent",null);
            }
            // One Date instance serves as both creation and modification time.
            Date bizDate = new Date();
            importData.put("createtime",bizDate);
            importData.put("modifytime",bizDate);
            Map<String, String> mapUser = new HashMap<String,String>();
            mapUser.put("id",RequestContext.get().getUserId());
            importData.put("creator", mapUser);
            importData.put("modifier", mapUser);
            importData.put("sourceid",0);
            importData.put("sourceparentid",0);
        }
        else {
            // A system with no subject dimension is reported with the same message as a missing
            // system.
            throw new KDBizException(ResManager.loadKDString("体系为必要字段，请填写正确的体系","MemberManagerSubjectImport_0", "tmc-fpm-formplugin",new Object[0]));
        }
        return importData;
    }
}
