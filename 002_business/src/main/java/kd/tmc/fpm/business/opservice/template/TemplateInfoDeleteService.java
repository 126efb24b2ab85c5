/*
 * Before templates are deleted, detaches each sub-template being deleted from every main template
 * whose subject entries reference it. process picks the selected rows whose ismaintable flag is
 * false. It queries fpm_template for main templates with an entry pointing at one of their ids,
 * then reloads those with the full entity type. For each deleted sub-template it clears the
 * matching entries, switches them to manual input, recomputes the main template's subtemplatecount
 * and saves the affected main templates. getSelector must supply ismaintable, since process reads
 * it from the incoming objects.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 模板删除服务
 */
public class TemplateInfoDeleteService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds ismaintable to the fields loaded for the operation; without it getBoolean in
        // process could not tell main templates from sub-templates.
        List<String> selector = super.getSelector();
        selector.add("ismaintable");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        //取出子模板
        List<DynamicObject> subTableList = Arrays.stream(dynamicObjects).filter(item -> !item.getBoolean("ismaintable")).collect(Collectors.toList());
        //获取子模板ID
        List<Object> subTableIdList = subTableList.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        //通过子模板的ID筛挑选分录值等于这些子模板Id值的主模板
        List<Object> qFilterList = new ArrayList<>(1);
        // Filters on the subtemplate field of subjecttentry rows, so a main template qualifies
        // when any one of its entries references one of the sub-templates being deleted.
        QFilter qFilter = new QFilter("subjecttentry.subtemplate", "in", subTableIdList);
        qFilterList.add(qFilter);
        //读取筛挑出来的主模板
        DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_template", "id",
                qFilterList.toArray(new QFilter[0]));
        //获取主模板ID,通过新加载一份完整的主模板数据
        List<Object> mainTableIdList = Arrays.stream(mainTableArr).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // The first load fetched only ids; reloading by id with the full fpm_template type brings
        // in the entries and subtemplatecount that are edited and saved below.
        mainTableArr = TmcDataServiceHelper.load(mainTableIdList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_template"));

        //清除主模板中对被删除子模板的引用
        for (DynamicObject dy : dynamicObjects) {
            //获取当前子模板的ID
            Object pkValue = dy.getPkValue();
            //判断当前动态实体是否是子模板
            if (!dy.getBoolean("ismaintable")) {
                //过滤出当前子模板存在于主模板中的实体对象
                List<DynamicObject> mainTableList = Arrays.stream(mainTableArr).filter(item -> {
                    //取出这个主模板分录中引用的子模板id集
                    List<Long> refIds = item.getDynamicObjectCollection("subjecttentry").stream().filter(subjectItem -> subjectItem.get("subtemplate") != null).map(subjectItem -> subjectItem.getLong("subtemplate.id")).collect(Collectors.toList());
                    //判断当前引用的集合是否包含当前需要删除的子模板id
                    return refIds.contains(pkValue);
                }).collect(Collectors.toList());
                //判断过滤集合是否为空(无关联主模板)
                if (!CollectionUtils.isEmpty(mainTableList)) {
                    for (DynamicObject mainTable : mainTableList) {
                        DynamicObjectCollection subjectColl = mainTable.getDynamicObjectCollection("subjecttentry");
                        //获取当前即将删除的子模板引用在主模板时的分录关系集合
                        List<DynamicObject> currSubSubjectList = subjectColl.stream().filter(item -> item.get("subtemplate") != null).filter(item -> pkValue.equals(item.getLong("subtemplate.id"))).collect(Collectors.toList());
                        //修改关联的多行分录属性值
                        for (DynamicObject currSubSubject : currSubSubjectList) {
                            currSubSubject.set("subtemplate", null);
                            currSubSubject.set("reportways", WaysEnum.MANUAL_INPUT.getValue());
                        }
                        //重新计算关联子模板的个数
                        Set<Long> templateIdList = subjectColl.stream().filter(item -> item.get("subtemplate") != null).map(item -> item.getLong("subtemplate.id")).collect(Collectors.toSet());
                        // Counts the distinct sub-templates still referenced after clearing, so
                        // repeated references count once: entries pointing at A, A and B, with A
                        // being deleted, leave {B}, giving 1.
                        mainTable.set("subtemplatecount", templateIdList.size());
                    }
                    //保存数据
                    SaveServiceHelper.save(mainTableList.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
