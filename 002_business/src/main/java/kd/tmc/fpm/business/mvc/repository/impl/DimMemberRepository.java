/*
 * Loads period dimension members for a fund plan system in two queries. The first fetches ids
 * filtered by system, dimension type and date range, and the second fully loads those ids. The
 * period-dimension converter then turns each record into a PeriodMember, and the list is sorted by
 * start date.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.converter.MemberConverterFactory;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 维度成员仓储实现，只作数据提取
 */
public class DimMemberRepository implements IDimMemberRepository {

    /**
     * 加载体系下期间完全落在 [beginDate, endDate] 内的期间成员，按开始日期升序；只转换成员本身，不建立上下级关系
     */
    @Override
    public List<PeriodMember> loadReportPeriodMemberByDate(long modelId, Date beginDate, Date endDate) {
        String metadata = DimsionEnums.PERIOD.getMetadata();
        // The filters are combined, so only periods lying wholly inside the range qualify. A month
        // that starts inside the range but ends after endDate is excluded.
        QFilter[] filters = new QFilter[]{
                new QFilter("bodysystem", "=", modelId),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("startdate", ">=", beginDate),
                new QFilter("enddate", "<=", endDate)};
        // This query orders by startdate, but the re-sort at the end restores start-date order
        // regardless of the order the second load returns.
        DynamicObject[] memberIdArr = TmcDataServiceHelper.load(metadata, "id", filters, "startdate");
        // When no period matches, the method returns an unmodifiable empty list rather than null.
        if (memberIdArr == null || memberIdArr.length == 0) {
            return Collections.emptyList();
        }
        // 先查id再按成员实体整单加载，转换器需要的字段（上级、编报类型等）才齐全
        Object[] memberIds = Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memberIds, EntityMetadataCache.getDataEntityType(metadata));

        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodMemberList = new ArrayList<>(memberArr.length);
        for (DynamicObject memberPO : memberArr) {
            DimMember member = memberConverter.convertToMember(memberPO);
            // The cast holds because the period converter creates PeriodMember instances.
            periodMemberList.add((PeriodMember) member);
        }
        periodMemberList.sort(Comparator.comparing(PeriodMember::getStartDate, Comparator.nullsFirst(Comparator.naturalOrder())));
        return periodMemberList;
    }
}
