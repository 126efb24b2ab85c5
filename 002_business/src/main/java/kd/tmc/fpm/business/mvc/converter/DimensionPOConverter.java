/*
 * Builds dimension-model objects from stored records: a plan system with its report period types,
 * a main dimension whose member tree comes from the converter MemberConverterFactory picks for its
 * type, detail dimensions taken from entry rows, and dimension-member mappings. Most methods only
 * read the objects passed in. convertToDimMemberMapping is the exception: when any of its rows
 * asks for sub-levels, it loads every record of the mapped base-data entity once and walks the
 * parent links through getAllSubId to expand each such row into its descendants. No state is kept
 * between calls.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;

public class DimensionPOConverter {

    /**
     * The dimension list is attached as given. The report period types come from the
     * "applyrereportentry" rows, one per row in row order. The org, currency and rate-type
     * references are read without a null check, so each must be present.
     */
    public static FundPlanSystem convertToSystem(DynamicObject system, List<Dimension> dimList){
        FundPlanSystem systemInfo = new FundPlanSystem();
        systemInfo.setId(system.getLong("id"));
        systemInfo.setName(system.getString("name"));
        systemInfo.setNumber(system.getString("number"));
        systemInfo.setOrgId(system.getDynamicObject("org").getLong("id"));
        systemInfo.setCurrencyId(system.getDynamicObject("currency").getLong("id"));
        systemInfo.setExchangeRateId(system.getDynamicObject("ratetype").getLong("id"));
        systemInfo.setEnable(system.getBoolean("enable"));

        systemInfo.setDimList(dimList);

        DynamicObjectCollection entryEntity = system.getDynamicObjectCollection("applyrereportentry");
        List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {

            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");

            // A type is enabled only when the status string is exactly "enable"; any other value,
            // null included, disables it.
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            // The pk is cast to Long, so an entry or report-type pk of any other type throws
            // ClassCastException.
            reportPeriodType.setId((Long)entry.getPkValue());

            reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));
            String detailType = reportPeriodPO.getString("orgreporttype");

            // An empty detail type gives a null detail period type instead of being passed to
            // getByNumber.
            if(!EmptyUtil.isEmpty(detailType)){
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            } else {
                reportPeriodType.setDetailPeriodType(null);
            }
            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));

            reportPeriodTypeList.add(reportPeriodType);
        }
        systemInfo.setReportTypeList(reportPeriodTypeList);
        return systemInfo;
    }

    /**
     * The dimension type parsed from "basedata" must be set before the factory call, because it
     * selects which converter builds the member tree from memberList. A main dimension is always
     * marked must-input.
     */
    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> memberList){
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setName(mainDimension.getString("name"));
        dimension.setNumber(mainDimension.getString("number"));
        long sysId = mainDimension.getDynamicObject("bodysystem").getLong("id");
        dimension.setSystemId(sysId);
        dimension.setDimType(DimensionType.getDimsionByNumber(mainDimension.getString("basedata")));

        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(dimension.getDimType());

        List<DimMember> memberTreeList = memberConverter.convertToMemberTree(memberList);

        dimension.setMemberList(memberTreeList);

        dimension.setMustInput(true);

        return dimension;
    }
    /**
     * The array elements are passed to the single-row overload, so they are treated as
     * detail-dimension entry rows, one Dimension per row in array order, each taking its system id
     * from its own "bodysys.id".
     */
    public static List<Dimension> convertToDetailDimension(DynamicObject[] detailDimensionArr){
        List<Dimension> detailDimList = new ArrayList<>(detailDimensionArr.length);
        for (DynamicObject detailDimension : detailDimensionArr) {
            detailDimList.add(convertToDetailDimension(detailDimension));
        }
        return detailDimList;
    }

    /**
     * Scans the header's entry rows for the one whose id equals detailDimId, so detailDimId 5
     * against rows 3 and 5 converts row 5; no match gives null, and a null detailDimId throws
     * NullPointerException at equals.
     */
    public static Dimension convertToDetailDimension(DynamicObject detailDimension, Long detailDimId){

        long sysId = detailDimension.getDynamicObject("bodysys").getLong("id");
        DynamicObjectCollection entryList = detailDimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryList) {
            long entryId = entry.getLong("id");
            if (detailDimId.equals(entryId)){
                Dimension dimension = convertToDetailDimension(entry);
                // The header's system id overwrites whatever the row held under "bodysys.id".
                dimension.setSystemId(sysId);
                return dimension;
            }
        }
        return null;
    }


    /**
     * Both the number and the detail dimension type come from the same "detaildimtype" code, and
     * the dimension type is always DETAILDIM.
     */
    private static Dimension convertToDetailDimension(DynamicObject detailDimEntry){

        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("fieldname"));
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);

        // Only ENUM members get a value list, split on commas, so "A,B,C" gives [A, B, C], with
        // any spaces kept; a null option would throw NullPointerException.
        if(memberType == MemberType.ENUM){
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }

        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }


    /**
     * Produces one MappingInfo per entry row, plus one more for each descendant of the row's
     * base-data record when the row's range is SUBLEVEL.
     */
    public static DimMemberMapping convertToDimMemberMapping(DynamicObject dynamicObject){

        DimMemberMapping dimMemberMapping = new DimMemberMapping();
        dimMemberMapping.setId(dynamicObject.getLong("id"));
        dimMemberMapping.setNumber(dynamicObject.getString("number"));
        dimMemberMapping.setName(dynamicObject.getString("name"));
        dimMemberMapping.setMainEntityType(dynamicObject.getDynamicObject("bizbasedata").getString("number"));
        dimMemberMapping.setDimId(dynamicObject.getLong(String.join(".","dimension","id")));

        dimMemberMapping.setAssistEntity(dynamicObject.getBoolean("useassistbasedata"));
        // The assist entity type is read only when the assist flag is set, so the
        // "assistbizbasedata" reference is needed only then.
        if(dynamicObject.getBoolean("useassistbasedata")){
            dimMemberMapping.setAssistEntityType(dynamicObject.getDynamicObject("assistbizbasedata").getString("number"));
        }
        DynamicObjectCollection entryInfoColl = dynamicObject.getDynamicObjectCollection("entryentity");
        List<MappingInfo> mappingInfos = new ArrayList<>(entryInfoColl.size());
        // The entity tree is loaded once when any row needs sub-levels, no matter how many rows
        // do.
        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        DynamicObject[] allBizDataArr = null;
        String parentIdProp = "";
        if(needSubLevel){
            // An empty object of the main entity type is created only to inspect its metadata;
            // "parent" wins when both properties exist, and when neither does allBizDataArr stays
            // null and SUBLEVEL rows map only their own id.
            DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(dimMemberMapping.getMainEntityType());
            IDataEntityProperty parent = mainObj.getDynamicObjectType().getProperties().get("parent");
            IDataEntityProperty parentId = mainObj.getDynamicObjectType().getProperties().get("parentid");
            if(parent != null){
                // Loads every record of the entity with an empty filter array, keeping only the id
                // and the parent field needed for the walk.
                allBizDataArr = TmcDataServiceHelper.load(dimMemberMapping.getMainEntityType(),"id,parent", new QFilter[0]);
                parentIdProp = "parent";
            } else if(parentId != null){
                allBizDataArr = TmcDataServiceHelper.load(dimMemberMapping.getMainEntityType(),"id,parentid", new QFilter[0]);
                parentIdProp = "parentid";
            }
        }
        for (DynamicObject entryInfo : entryInfoColl) {
            String bizRange = entryInfo.getString("bizbdrange");
            long mainId = entryInfo.getLong("bizbasedatadetailid");
            List<Long> mainIdList = new ArrayList<>(16);
            // The row's own id comes first, with its descendants appended after it by getAllSubId.
            mainIdList.add(mainId);
            if(BizBDRangeEnum.SUBLEVEL.getValue().equals(bizRange) && allBizDataArr != null){
                getAllSubId(Arrays.asList(allBizDataArr), mainId, mainIdList, parentIdProp);
            }
            // Every id shares the row's assist id and member id, so a SUBLEVEL row for record 10
            // with children 11 and 12 yields three MappingInfo entries pointing at one member.
            for (Long currMainId : mainIdList) {
                MappingInfo mappingInfo = new MappingInfo();
                mappingInfo.setMainId(currMainId);
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".","dimmember","id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }
    /**
     * Picks the records whose parent field matches currId, comparing a referenced object's id or
     * else the raw field value, then appends their ids and recurses into each child. The full list
     * is scanned once per visited node.
     */
    private static void getAllSubId(List<DynamicObject> dataArr, Long currId, List<Long> resultList, String parentIdProp){
        List<DynamicObject> subObjList = dataArr.stream().filter(item -> {
            Object o = item.get(parentIdProp);
            if (o instanceof DynamicObject) {
                return currId.equals(((DynamicObject)o).getLong("id"));
            }
            return currId.equals(item.get(parentIdProp));
        }).collect(Collectors.toList());
        // Recursion stops at a record with no children.
        if(!CollectionUtils.isEmpty(subObjList)){
            List<Long> subIdList = subObjList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
            resultList.addAll(subIdList);
            for(Long currSubId : subIdList){
                getAllSubId(dataArr,currSubId, resultList,parentIdProp);
            }
        }
    }

}
