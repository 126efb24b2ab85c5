/*
 * Checks, before intelligent gathering runs, that the organizations in each entity's org range
 * have an enabled gathering scheme for that entity's source bill. For each entity it loads the
 * enabled fpm_smartcollect rows for the bill and converts them to scheme models. Unless some
 * scheme has no apply orgs, it flags each range org that no scheme lists. Flagged orgs are
 * combined into a single warning. An error is added only when no unflagged org remains in the
 * range.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * @Description 执行智能采集校验
 *
 */
public class StartIntelligentGatherValidator extends AbstractTmcBizOppValidator {

    /**
     * These are field paths: the head reference to the source bill, the org range collection, and
     * the id and name read from each org row.
     */
    private static final String HEAD_SOURCEBILL = "sourcebill";
    private static final String HEAD_ORGRANGE = "orgrange";
    private static final String HEAD_FBASEDATAID_ID = "fbasedataid.id";
    private static final String HEAD_FBASEDATAID_NAME = "fbasedataid.name";

    @Override
    public List<String> getSelector() {
        List<String> seletor = super.getSelector();
        seletor.add(HEAD_SOURCEBILL);
        seletor.add(HEAD_ORGRANGE);
        return seletor;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The source bill's number is used both as the filter value and as the entity type key
            // whose localized display name appears in the messages.
            String sourceBill = dataEntity.getDynamicObject(HEAD_SOURCEBILL).getString("number");
            String billName = MetadataServiceHelper.getDataEntityType(sourceBill).getDisplayName().getLocaleValue();
            QFilter filter = new QFilter("enable", "=", "1");
            filter.and(new QFilter("sourcebill", "=", sourceBill));
            DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", String.format("%s,%s", "name", "id"), new QFilter[]{filter});
            // Null rows are dropped and the ids are collected into a set before being passed to
            // the conversion helper.
            Set<Long> schemeIds = Arrays.stream(smartCollectPlans).filter(Objects::nonNull).map(smartColPlan -> smartColPlan.getLong("id")).collect(Collectors.toSet());
            List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(schemeIds);
            // 方案中应用组织为空表示适用所有组织
            Optional<IntelligentGatherScheme> any = schemes.stream().filter(Objects::nonNull).filter(scheme -> scheme.getApplyOrgs().isEmpty()).findAny();
            DynamicObjectCollection orgDys = dataEntity.getDynamicObjectCollection(HEAD_ORGRANGE);
            List<String> checkOrgMsgs = new ArrayList<>(10);
            // Holds the ids of orgs that failed the coverage check; the filter below reuses it.
            Set<Long> removeOrgIds = new HashSet<>(orgDys.size());
            // 不存在应用组织为空的智能采集方案时，对执行范围中每个组织进行判断
            if (!any.isPresent()) {
                // The union of apply org ids across all schemes; an org passes if any scheme lists
                // it.
                Set<Long> schemeInOrgs = schemes.stream().filter(Objects::nonNull).map(scheme -> scheme.getApplyOrgs()).flatMap(Collection::stream).map(org -> org.getOrgId()).collect(Collectors.toSet());
                for (DynamicObject orgDy: orgDys) {
                    long orgId = orgDy.getLong(HEAD_FBASEDATAID_ID);
                    if (!schemeInOrgs.contains(orgId)) {
                        String orgName = orgDy.getString(HEAD_FBASEDATAID_NAME);
                        String checkMsg =  ResManager.loadKDString("执行失败，找不到组织【%s】对应【%s】单据下“可用”状态的智能采集方案，请确认。", "StartIntelligentGatherValidator_01", "tmc-fpm-business", orgName,billName);
                        checkOrgMsgs.add(checkMsg);
                        removeOrgIds.add(orgId);
                    }
                }

            }

            if (EmptyUtil.isNoEmpty(checkOrgMsgs)) {
                // Each uncovered org contributes one message, so two uncovered orgs give a
                // two-line warning separated by ";\n".
                String tipMsg = checkOrgMsgs.stream().collect(Collectors.joining(";\n"));
                this.addWarningMessage(extendedDataEntity, tipMsg);
            }
            // Set.add returns true only for ids not yet present, so this keeps the range orgs that
            // were not flagged, each once, and adds them to the set as a side effect. For example,
            // with range {1, 2} and org 2 flagged, orgs is {1}.
            Set<Long> orgs = orgDys.stream().filter(Objects::nonNull).map(o -> o.getLong(HEAD_FBASEDATAID_ID)).filter(orgId -> removeOrgIds.add(orgId)).collect(Collectors.toSet());
            // This error fires when every range org was flagged or when the range itself is empty.
            if (EmptyUtil.isEmpty(orgs)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有找到您所选适用组织的可用智能采集方案", "StartIntelligentGatherValidator_02", "tmc-fpm-business"));
            }
        }
    }
}
