/*
 * Checks the operate option variables before fixed income/expense bills are generated from
 * scheduled plan templates. The day-range variable must be present and parse as an integer. Then
 * either the given template id list must parse as longs, or, when none was given, the enabled
 * templates among the batch are looked up and their ids are written back into the option for later
 * steps to use. Failures are reported on every entity in the batch.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CronPlanCollectGenerateBillValidate extends AbstractTmcBizOppValidator {
	private static final Log LOGGER = LogFactory.getLog(CronPlanCollectGenerateBillValidate.class);

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		OperateOption option = this.getOption();

		//拿到传进来的变量值
		String days = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS");

		// A missing days value fails the whole batch and ends validation, so the template checks
		// never run.
		if(StringUtils.isEmpty(days)){
			for (ExtendedDataEntity entity: dataEntity){
				super.addErrorMessage(entity, ResManager.loadKDString("传入生成固定收支的日期范围不能为空", "CronPlanCollectGenerateBillValidate_0", "tmc-fpm-bussiness"));
			}
			return;
		}
		try {
			int day = Integer.parseInt(days);
			// Accepted values are 1 through 998; for example, "0" or "999" gets this error.
			// Validation then goes on to the template checks, because this branch does not return.
			if (day<1||day>998){
				for (ExtendedDataEntity entity: dataEntity){
					super.addErrorMessage(entity, ResManager.loadKDString("传入生成固定收支的日期范围必须为(0-999)整数", "CronPlanCollectGenerateBillValidate_1", "tmc-fpm-bussiness"));
				}
			}
		} catch (Exception e) {
			// A non-numeric value such as "abc" makes parseInt throw, which lands here and ends
			// validation.
			LOGGER.error(e);
			for (ExtendedDataEntity entity: dataEntity){
				super.addErrorMessage(entity, ResManager.loadKDString("传入生成固定收支的日期范围必须为整数", "CronPlanCollectGenerateBillValidate_2", "tmc-fpm-bussiness"));
			}
			return ;
		}


		String variableValue = option.getVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID");

		if(StringUtils.isEmpty(variableValue)){
			String selectFields = String.join(",", "id", "enable");
			// Loads only id and enable for the templates whose primary keys are the bills in this
			// batch.
			QFilter qFilter = new QFilter("id", "in", Arrays.stream(dataEntity).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toSet()));
			DynamicObject[] load = TmcDataServiceHelper.load("fpm_cronplanmaintain", selectFields, new QFilter[]{qFilter});
			//拿到可以执行的定时任务模板的id
			String collect = Arrays.stream(load)
					.filter(dy -> dy.getBoolean("enable"))
					.map(DataEntityBase::getPkValue)
					.filter(EmptyUtil::isNoEmpty)
					.map(String::valueOf)
					.collect(Collectors.joining(","));
			// Stores the enabled ids, for example "101,102", in the shared option so later
			// generation reads the same list.
			option.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", collect);
			for (ExtendedDataEntity entity:dataEntity){
				String billNo = entity.getBillNo();
				// Ids are compared as strings. If no template is enabled, the joined value is
				// empty and splitting gives a single empty string, so every entity gets this
				// error.
				if(!Arrays.asList(collect.split(",")).contains(String.valueOf(entity.getBillPkId()))){
					super.addErrorMessage(entity, ResManager.loadKDString("模板:%s不可用", "CronPlanCollectGenerateBillValidate_3", "tmc-fpm-bussiness", billNo));
				}
			}
			return ;
		}
		String[] split = variableValue.split(",");
		try {
			 // Each piece must parse as a long; for example, "101, 102" fails on the leading
			 // space. The parsed list is not used further.
			 Arrays.stream(split)
					.map(Long::valueOf).collect(Collectors.toList());
		} catch (Exception e) {
			LOGGER.error(e);
			for (ExtendedDataEntity entity:dataEntity){
				super.addErrorMessage(entity, ResManager.loadKDString("传入生成固定收支的模板id必须为以逗号分隔的整型字符串", "CronPlanCollectGenerateBillValidate_4", "tmc-fpm-bussiness"));
			}
			return ;
		}
	}
}
