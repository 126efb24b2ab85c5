/*
 * Copies the entry rows of the first saved 明细预算表设置单 into fpm_detailplanfields base data. A row
 * whose fieldbd points at an existing record updates that loaded record. Any other row gets a new
 * record marked enabled and audited. Every record then takes the row's settings and its 1-based
 * position as sort, and all of them are saved together in one save operation.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 明细预算表设置单 保存时逻辑
 */
public class DetailPlanFieldSaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Only the first record in the array is read, so the array must hold at least one.
        DynamicObject data = dynamicObjects[0];
        DynamicObject model = data.getDynamicObject("bodysys");
        DynamicObjectCollection fieldInfoColl = data.getDynamicObjectCollection("entryentity");
        // With no entry rows, nothing is loaded and no save runs.
        if(fieldInfoColl.size() > 0){
            //获取基础数据中存在的数据 通过修改来维护
            List<Object> idList = fieldInfoColl.stream().filter(e -> e.get("fieldbd") != null)
                    .map(e->e.getDynamicObject("fieldbd").getPkValue()).collect(Collectors.toList());

            //分录：1.存在bd基础数据 则更新
            // 2.不存在 则新增fpm_detailplanfields数据
            DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
            // Indexes the loaded records by primary key so each row can find the record its
            // fieldbd refers to.
            Map<Object, DynamicObject> dbDataMap = Stream.of(dbDataArr)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

            // Collects one object per row, in row order, for a single batch save after the loop.
            List<DynamicObject> finalData = new ArrayList<>(fieldInfoColl.size());
            // Reassigned on every iteration, so each row's values go into its own loaded or new
            // object.
            DynamicObject newObj = null;
            for (int i = 0; i < fieldInfoColl.size(); i++) {
                DynamicObject fieldInfo = fieldInfoColl.get(i);
                Object bdObj = fieldInfo.get("fieldbd");
                if(bdObj != null){
                    //更新fpm_detailplanfields
                    newObj = dbDataMap.get(((DynamicObject)bdObj).getPkValue());
                }else{
                    // New records get creator, creation time, enable "1" and audit status; updated
                    // records keep the values they already have.
                    newObj = TmcDataServiceHelper.newDynamicObject("fpm_detailplanfields");
                    //创建信息
                    newObj.set("createtime", new Date());
                    newObj.set("creator", RequestContext.get().getUserId());
                    newObj.set("enable", "1");
                    newObj.set("status", BillStatusEnum.AUDIT.getValue());
                }
                //更新信息
                newObj.set("bodysys", model);
                newObj.set("fieldname", fieldInfo.get("fieldname"));
                newObj.set("detaildimtype", fieldInfo.get("detaildimtype"));
                newObj.set("name", fieldInfo.get("fieldshowname"));
                newObj.set("syssetpre", fieldInfo.get("syssetpre"));
                newObj.set("datatype", fieldInfo.get("datatype"));
                newObj.set("option", fieldInfo.get("option"));
                newObj.set("isshow", fieldInfo.get("isshow"));
                newObj.set("ismustinput", fieldInfo.get("ismustinput"));
                newObj.set("ismustinput", fieldInfo.get("ismustinput"));
                // Sort follows the row position, so the third row gets 3 and reordering rows
                // renumbers the stored records.
                newObj.set("sort", i + 1);
                newObj.set("modifytime", new Date());
                newObj.set("modifier", RequestContext.get().getUserId());
                finalData.add(newObj);
            }
            //保存数据
            TmcOperateServiceHelper.execOperate("save","fpm_detailplanfields",finalData.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }
}
