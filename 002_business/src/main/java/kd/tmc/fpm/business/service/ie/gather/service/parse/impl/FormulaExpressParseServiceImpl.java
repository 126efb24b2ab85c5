/*
 * Evaluates a CRCondition against one source bill and returns the result. It builds the
 * condition's full formula from the bill's entity metadata and then runs that formula through
 * FormulaGetHandle, using the field-property map supplied to the constructor. The map is fixed for
 * each instance and must be non-empty before parse is called. Formula errors do not propagate to
 * the caller. Instead the result becomes a text message holding the expression and the stack
 * trace, so a caller receives the formula value, an empty string, or that message.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <p>procject:tmc-fpm</p>
 * <p>class:kd.tmc.fpm.business.service.ie.gather.service.parse.impl.FormulaExpressParseServiceImpl.java</p>
 * <p>description: 公式表达式解析</p>
 */

public class FormulaExpressParseServiceImpl implements ICondiExpressParse<CRCondition> {

    private static final Log logger = LogFactory.getLog(FormulaExpressParseServiceImpl.class);

    /**
     * Maps field keys to source-bill properties so the formula can read bill values; parse rejects
     * a null or empty map.
     */
    private Map<String, DynamicProperty> fldProperties;

    public FormulaExpressParseServiceImpl(Map<String, DynamicProperty> fldProperties) {
        this.fldProperties = fldProperties;
    }

    /**
     * Only the two-argument variant is implemented here; the three-argument parse keeps the
     * interface default and returns null.
     */
    @Override
    public Object  parse(DynamicObject sourceBill , CRCondition condition){
        if (sourceBill == null) {
            throw new RuntimeException(ResManager.loadKDString( "执行表达式解析的源单为空", "FormulaExpressParseServiceImpl_01",
                    "tmc-fpm-bussiness", new Object[0]));
        }


        if (condition == null) {
            throw new RuntimeException(ResManager.loadKDString( "执行表达式的解析表达式条件为空", "FormulaExpressParseServiceImpl_02",
                    "tmc-fpm-bussiness", new Object[0]));
        }

        if (fldProperties == null || fldProperties.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString( "源单字段匹配关系Map集合为空", "FormulaExpressParseServiceImpl_03",
                    "tmc-fpm-bussiness", new Object[0]));
        }

        Object value = null;
        // The entity name of the bill is the key for loading its full metadata, which the formula
        // build and the task context both need.
        String billNo = sourceBill.getDataEntityType().getName();
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNo);
        String filterStr = condition.buildFullFormula(mainEntityType);
        ISingleTaskContext taskContext = new SingleTaskContext();
        taskContext.setSrcEntityType(mainEntityType);

        if(!StringUtils.isEmpty(filterStr)) {
            try {
                FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, filterStr, Boolean.FALSE);
                value = basebillFilterHandle.GetVchFldValue (fldProperties, sourceBill,null);
            }catch (Exception e){
                // Any exception during evaluation becomes the returned value: the localized "check
                // the expression" prefix, the raw expression and the full stack trace, which is
                // also logged at error level.
                value = String.format( "%s%s => %s",
                        ResManager.loadKDString ( "请检查表达式是否错误：", "FormulaExpressParseServiceImpl_04",
                                "tmc-fpm-bussiness", new Object[]{} ),
                        condition.getExpression(), ExceptionUtils.getStackTrace( e ));
                logger.error(value.toString());
            }
        }else{
            // A condition whose built formula is empty yields an empty string rather than null,
            // and evaluation is skipped.
            value = "";
        }
        return value;
    }
}
