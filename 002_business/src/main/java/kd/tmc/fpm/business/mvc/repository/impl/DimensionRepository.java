/*
 * Reads the structure of a fund plan system. It loads the system record, its main dimensions and
 * its detail plan-field dimensions, and hands them to DimensionPOConverter to build one
 * FundPlanSystem. Each main dimension is loaded through loadDimension, which fetches its members
 * from the metadata entity that DimsionEnums names for the dimension's basedata number. It also
 * converts dimension member mappings by id for ControlRepository's match-rule conversion, and it
 * does not support saving.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 *
 * @apiNote: 维度仓储实现，只作数据提取。
 */
public class DimensionRepository implements IDimensionRepository {

    @Override
    public FundPlanSystem loadSystem(long systemId) {
        // The stopwatch times each loading phase under its step name and prints a summary just
        // before returning.
        StopWatchWithSummary stopWatch = StopWatchWithSummary.createStarted("加载体系基础资料");

        // 查询资金计划体系基础信息
        DynamicObject systemPO = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");

        stopWatch.nextStep("加载主维度");
        // 查询维度数据
        List<Dimension> mainDimList = loadMainDimension(systemId);
        stopWatch.nextStep("加载明细计划字段");
        List<Dimension> detailDimList = loadDetailDimension(systemId);
        // Main dimensions come first, then detail dimensions, and this order is kept in the list
        // passed to the converter.
        List<Dimension> dimList = new ArrayList<>();
        dimList.addAll(mainDimList);
        dimList.addAll(detailDimList);

        stopWatch.nextStep("转换体系");
        // 转换维度模型
        FundPlanSystem system = DimensionPOConverter.convertToSystem(systemPO, dimList);
        stopWatch.printSummary();
        return system;
    }

    /**
     * 加载主维度
     *
     * @param systemId systemId
     * @return 主维度列表
     */
    private List<Dimension> loadMainDimension(long systemId) {
        List<Dimension> dimList = new ArrayList<>(5);
        // Only the id and basedata fields are read here; loadDimension then makes its own queries
        // for each dimension row.
        DynamicObject[] dimArr = TmcDataServiceHelper.load("fpm_dimension", String.join(",", "id", "basedata"),
                new QFilter[]{new QFilter("bodysystem", "=", systemId)});

        for (DynamicObject dim : dimArr) {
            // 维度类型
            String dimTypeStr = dim.getString("basedata");
            // The type is resolved from the basedata number and decides which branch loadDimension
            // takes.
            DimensionType dimType = DimensionType.getDimsionByNumber(dimTypeStr);
            Dimension dimension = loadDimension(dim.getLong("id"), dimType);
            dimList.add(dimension);
        }
        return dimList;
    }


    /**
     * 加载明细计划字段维度
     *
     * @param systemId
     * @return 明细维度列表
     */
    private List<Dimension> loadDetailDimension(long systemId) {
        DynamicObjectCollection detailDimColl = QueryServiceHelper.query("fpm_detailplanfields", "id", new QFilter[]{new QFilter("bodysys", "=", systemId)});

        //如果明细维度列表为空，返回空列表
        if (detailDimColl.size() <= 0) {
            return new ArrayList<>(1);
        }

        // The full detail records are loaded in one batch by the queried ids before conversion.
        List<Object> detailIdList = detailDimColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
        DynamicObject[] detailDimPO = TmcDataServiceHelper.load(detailIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_detailplanfields"));
        List<Dimension> detailDimList = DimensionPOConverter.convertToDetailDimension(detailDimPO);
        return detailDimList;
    }

    /**
     * 根据维度id 加载维度
     *
     * @param dimensionId
     * @param dimType
     * @return
     */
    @Override
    public Dimension loadDimension(long dimensionId, DimensionType dimType) {
        Dimension dimension;

        // For detail dimensions, dimensionId is the id of an entry row inside
        // fpm_detailplanfields. The filter on entryentity finds the parent record that contains
        // it, and the converter picks that entry out.
        if (dimType == DimensionType.DETAILDIM) {
            // 加载明细计划字段
            DynamicObject detailPlanFields = TmcDataServiceHelper.loadSingle("fpm_detailplanfields", "id, entryentity",
                    new QFilter[]{new QFilter("entryentity", "=", dimensionId)});

            dimension = DimensionPOConverter.convertToDetailDimension(detailPlanFields, dimensionId);
        } else {
            // 加载主维度
            DynamicObject mainDimension = TmcDataServiceHelper.loadSingle(dimensionId, "fpm_dimension");

            // 主维度加载子维度
            String dimensionType = mainDimension.getString("basedata");

            // The enum maps the basedata number to the metadata entity that holds members. Members
            // are matched by the same dimtype and by the system the dimension belongs to.
            DimsionEnums dimensionEnum = DimsionEnums.getDimsionByNumber(dimensionType);
            DynamicObject[] memberIdArr = TmcDataServiceHelper.load(dimensionEnum.getMetadata(),
                    "id", new QFilter[]{
                            new QFilter("dimtype", "=", dimensionType),
                            new QFilter("bodysystem", "=", mainDimension.getLong("bodysystem.id"))});

            // Member ids are queried first and then loaded as full objects, so the converter gets
            // complete member data.
            Object[] memIdArr = Arrays.stream(memberIdArr).map(DataEntityBase::getPkValue).toArray();
            DynamicObject[] memberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(dimensionEnum.getMetadata()));

            dimension = DimensionPOConverter.convertToMainDimension(mainDimension, Arrays.asList(memberArr));
        }

        return dimension;
    }

    @Override
    public Dimension saveDimension(Dimension dimension) {
        // Always throws; dimensions can only be read through this repository.
        throw new UnsupportedOperationException();
    }

    /**
     * 加载维度成员映射
     *
     * @param ids
     * @return
     */
    @Override
    public List<DimMemberMapping> loadDimMemberMapping(List<Long> ids) {
        // One mapping is produced for each loaded member object, in load order; ids that load
        // nothing add no entry.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimensionmember"));
        List<DimMemberMapping> result = new ArrayList<>(dbDataArr.length);
        for (DynamicObject dbData : dbDataArr) {
            result.add(DimensionPOConverter.convertToDimMemberMapping(dbData));
        }
        return result;
    }
}
