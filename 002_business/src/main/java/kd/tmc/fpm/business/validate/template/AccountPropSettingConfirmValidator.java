/*
 * Checks each saved account reference-way setting so that every entry row has a consistent input
 * way. The option variable ismaintable decides whether the main-table rules or the sub-table rule
 * apply. Each entry is checked against its own fields, against whether another entry names it as
 * parent, and against the ways and flow of its account reloaded from storage. Rules that set
 * isLegal keep one message, added once after the loop, while the account-tree rules add their
 * message at once, so one entity can collect several errors.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 科目引用方式设置保存规则
 */
public class AccountPropSettingConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds account.ways to the fields loaded for the entities, on top of the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("account.ways");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Only the exact text true turns on the main-table rules, and only the exact text false
        // turns on the sub-table rule; when the variable is absent, the default string matches
        // neither.
        String isMainTable = (String) getOption().getVariables().getOrDefault("ismaintable", "fale");

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            String errorMsg = "";
            DynamicObject accountPropSetting = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = accountPropSetting.getDynamicObjectCollection("entry");
            boolean isLegal = true;

            // Counts distinct non-null sub-templates across all entries: twelve rows pointing to
            // eleven different templates break the limit of ten, while rows sharing one template
            // count once.
            List<Object> subTempList = entrys.stream().map(item -> {
                return item.get("template");
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            if (subTempList.size() > 10){
                isLegal = false;
                errorMsg = ResManager.loadKDString("保存失败，主表模板最多可关联10个子表模板，请确认后再操作", "AccountPropSettingConfirmValidator_6",
                        "tmc-fpm-formplugin");
            }

            for (DynamicObject entry : entrys) {
                // The leaf test below scans every entry for a pid equal to this entry's primary
                // key, so an entry that no other entry names as parent is a leaf; this makes the
                // loop quadratic in the entry count.
                DynamicObject account = entry.getDynamicObject("account");

                //是否叶子节点
                boolean isLeaf = !entrys.stream().filter(item -> item.get("pid").equals(entry.getPkValue())).findFirst().isPresent();

                String ways = entry.getString("ways");
                //填报方式为空
                if (EmptyUtil.isEmpty(ways)) {
                    // Each failing rule overwrites errorMsg, so when several rules fail across
                    // rows only the last message set survives.
                    isLegal = false;
                    errorMsg = ResManager.loadKDString("%s:请填写填报方式", "AccountPropSettingConfirmValidator_0",
                            "tmc-fpm-formplugin", account.getString("number"));
                }

                String formula = entry.getString("formula");
                //公式填报但适用公式为空
                if (ReportInputType.FORMULA.getNumber().equals(ways) && EmptyUtil.isEmpty(formula)) {
                    isLegal = false;
                    errorMsg = ResManager.loadKDString("%s:请填写适用公式", "AccountPropSettingConfirmValidator_1",
                            "tmc-fpm-formplugin", account.getString("number"));
                }

                // The linked sub-template is required for detail input only when the option marks
                // a main table.
                DynamicObject template = entry.getDynamicObject("template");
                //明细填报但关联子模板为空
                if (ReportInputType.DETAIL_INPUT.getNumber().equals(ways) && EmptyUtil.isEmpty(template) && isMainTable.equals("true")) {
                    isLegal = false;
                    errorMsg = ResManager.loadKDString("%s:请填写关联子模板", "AccountPropSettingConfirmValidator_2",
                            "tmc-fpm-formplugin", account.getString("number"));
                }

                //汇总项填报且公式为空且为叶子节点
                if (ReportInputType.SUMMARY.getNumber().equals(ways) && EmptyUtil.isEmpty(formula) && isLeaf) {
                    isLegal = false;
                    errorMsg = ResManager.loadKDString("%s:叶子节点不能为汇总项", "AccountPropSettingConfirmValidator_7",
                            "tmc-fpm-formplugin", account.getString("number"));
                }


                //科目流向非余额对应在科目树中的填报方式为“手工录入/明细填报”,填报方式不能为汇总项
                account = TmcDataServiceHelper.loadSingle(account.getPkValue(),
                        EntityMetadataCache.getDataEntityType(account.getDataEntityType().getName()));
                // The account is reloaded by primary key with its own entity type, so ways and
                // flow here are the account's values as stored, not the entry's input way.
                String accountWays = account.getString("ways");
                String flow = account.getString("flow");
                // On a main table, an account whose flow code is anything but A and whose stored
                // way is manual or detail input may not be set to summary in this entry; this
                // error is added straight away rather than through isLegal.
                if (isMainTable.equals("true") && !flow.equals("A")){
                    if ((accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber()) || accountWays.equals(ReportInputType.DETAIL_INPUT.getNumber()))
                            && ways.equals(ReportInputType.SUMMARY.getNumber())){
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("%s:模板为主表，科目流向非余额对应在科目树中的填报方式为“手工录入/明细填报”,填报方式不能为汇总项", "AccountPropSettingConfirmValidator_3",
                                        "tmc-fpm-formplugin", account.getString("number")));
                    }
                }

                //科目流向为余额科目对应填报方式为”手工录入“,填报方式应为手工录入、公式项或明细填报
                if (flow.equals("A") && accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber())){
                    // For a flow-A account stored as manual input, the entry passes only with
                    // manual, formula or detail input.
                    if (!ways.equals(ReportInputType.MANUAL_INPUT.getNumber()) && !ways.equals(ReportInputType.FORMULA.getNumber())
                            && !ways.equals(ReportInputType.DETAIL_INPUT.getNumber())){
                        addErrorMessage(dataEntity,
                                ResManager.loadKDString("%s:科目流向为余额科目对应填报方式为”手工录入“,填报方式应为手工录入或公式项", "AccountPropSettingConfirmValidator_4",
                                        "tmc-fpm-formplugin", account.getString("number")));
                    }
                }

                //模板为子表时,填报方式不能为明细填报
                if (isMainTable.equals("false") && ways.equals(ReportInputType.DETAIL_INPUT.getNumber())){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("%s:模板为子表，填报方式不能为明细填报", "AccountPropSettingConfirmValidator_5",
                                    "tmc-fpm-formplugin", account.getString("number")));
                }
            }

            //tip:设置错误,提示校验失败
            if (!isLegal) {
                // Adds at most one collected message per entity, after all of its rows are
                // checked.
                addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
