/*
 * Publishes templates by setting releasestatus to "1" on copies freshly loaded from fpm_template
 * and saving those copies. The operation's data entities are given the same value so that later
 * steps of the same operation see it.
 */
package kd.tmc.fpm.business.opservice.template;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 模板发布服务：把通过发布校验的模板置为已发布
 */
public class TemplateReleaseService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TemplateReleaseService.class);

    /**
     * 在库中的模板上只改发布状态（操作数据包可能带着界面上未保存的修改）并保存，操作数据包同步置为已发布。
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Ids with no stored template load nothing and are therefore not saved.
        Object[] ids = Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray();
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("fpm_template"));
        for (DynamicObject dbData : dbDataArr) {
            dbData.set("releasestatus", "1");
        }
        for (DynamicObject dataEntity : dataEntities) {
            // The data entities are updated but not saved; only the loaded copies reach the
            // database.
            dataEntity.set("releasestatus", "1");
        }
        TmcDataServiceHelper.save(dbDataArr);
        // Logs the ids of every data entity passed in.
        LOGGER.info(String.format("模板发布：%s", Arrays.toString(ids)));
    }
}
