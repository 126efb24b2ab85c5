/*
 * Reads a report template's dimension layout and answers questions about it by location (row,
 * column or page) and level. The layout comes either from a template model or is converted from a
 * form's DynamicObject. It can report which dimension sits at a location and level, its type
 * number or name, and whether a level is present there. Type and name lookups find the layout
 * entry first and then query fpm_dimension for that one property, so each such call hits the
 * database. memberOfPosition scans locations at levels 1 and 2 for a given dimension type and
 * builds the matching field and entry names.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class DimLayoutHelper {
    /**
     * 获取布局选择维度的成员类型
     * @param location
     * @param level
     * @param dataEntity
     * @return
     */
    public static String getDimessionMemberType(DimLocation location, int level, DynamicObject dataEntity) {
        // The entity's layout is converted again on every call. See obtainMemberInfo for how the
        // type is read.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        return obtainMemberType(level, layoutInfoLst);
    }

    /**
     * 获取布局选择维度的成员类型
     * @param location
     * @param level
     * @param template
     * @return
     */
    public static String getDimessionMemberType(DimLocation location, int level, ReportTemplate template) {
        // template must be non-null. A null layout gives an empty list and therefore a null
        // result.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,template.getDimLayout());
        return obtainMemberType(level, layoutInfoLst);
    }

    /**
     * 获取布局选择的维度ID
     * @param location
     * @param level
     * @param dataEntity
     * @return
     */
    public static Long getDimessionId(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        // Returns 0 rather than null when no entry sits at that level. If a level repeats, the
        // first entry wins.
        Long dimessionId = 0L;
        for(TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            int currentLevel = layoutInfo.getLevel();
            if(level == currentLevel){
                dimessionId = layoutInfo.getDimensionId();
                break;
            }
        }
        return dimessionId;
    }

    /** 根据位置获取布局信息
     * @param location
     * @param dataEntity
     * @return
     */
    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, DynamicObject dataEntity) {
        TemplateLayout templateLayout = TemplateVOConverter.convertDimLayoutInfo(dataEntity);
        return getLayoutInfoByLocation(location,templateLayout);
    }

    /** 根据位置获取布局信息
     * @param location
     * @param templateLayout
     * @return
     */
    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, TemplateLayout templateLayout) {
        // Results are copied into a new list, so callers can change it without touching the
        // layout. A null layout, or a location matching none of the three numbers, gives an empty
        // list. Locations are compared by number, not by identity.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(0);
        if(templateLayout != null) {
            if(DimLocation.ROW.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getRowLayout());
            } else if(DimLocation.COL.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getColLayout());
            } else if(DimLocation.PAGE.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getPageLayout());
            }
        }
        return layoutInfoLst;
    }

    /**
     * 成员所处的位置以及级次
     * @param dataEntity
     * @param positionMember
     * @param dimMember
     * @return 属性名和分录名
     */
    public static Pair<String,String> memberOfPosition(DynamicObject dataEntity, String dimMember, DimsionEnums positionMember){
        String attrName = null;
        // Default entry name only. pair stays null unless a match is found, so this default is
        // never returned on its own.
        String entryName = "colentryentity";
        DimLocation[] locations = DimLocation.values();
        // Only levels 1 and 2 are checked in each location.
        int[] levels = {1,2};
        Pair<String,String> pair = null;
        Out:
        for(DimLocation dimLocation : locations) {
            if(null != attrName) {
                break Out;
            }
            for(int level : levels) {
                // Each call converts the layout again and, when a dimension sits at that level,
                // queries its number. The scan can therefore issue one query per location and
                // level it checks.
                String dimessionType = DimLayoutHelper.getDimessionMemberType(dimLocation,level,dataEntity);
                if(positionMember.getNumber().equals(dimessionType)) {
                    // dimMember is a format pattern that receives the level, then the lower-cased
                    // location number. For example, the pattern "f%d_%s" with level 2 and location
                    // number "AB" gives "f2_ab".
                    attrName = String.format(dimMember,level,dimLocation.getNumber().toLowerCase());
                    // Any location that is neither column nor row is treated as the page entry.
                    entryName = DimLocation.COL.getNumber().equals(dimLocation.getNumber()) ? "colentryentity"
                            : DimLocation.ROW.getNumber().equals(dimLocation.getNumber()) ? "rowentryentity"
                            : "pagedimentry";
                    pair = new MutablePair(attrName,entryName);
                    break Out;
                }
            }
        }
        return pair;
    }


    /**
     * 判断布局在指定位置是否包含指定级次的维度
     * @return
     */
    public static boolean isIncludeDimOfLvNum(DynamicObject dataEntity, DimLocation location, Integer level) {
        boolean include = false;
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        for(TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            // compareTo matches boxed Integers by value, so level must be non-null.
            if(layoutInfo.getLevel().compareTo(level) == 0) {
                include = true;
                break;
            }
        }
        return include;
    }


    /**
     * 判断报表模版在指定位置是否包含指定级次的维度
     * @return
     */
    public static boolean isIncludeDimOfLvNum(ReportTemplate template, DimLocation location, Integer level) {
        boolean include = false;
        // Same check as the DynamicObject overload, but it reads the template's layout model
        // directly without conversion.
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,template.getDimLayout());
        for(TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            if(layoutInfo.getLevel().compareTo(level) == 0) {
                include = true;
                break;
            }
        }
        return include;
    }


    /**
     * 获取布局选择的维度名称
     * @param location
     * @param level
     * @param dataEntity
     * @return
     */
    public static String getDimessionName(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        return obtainMemberName(level, layoutInfoLst);
    }

    /**
     * 获取布局选择的维度成员类型
     * @param level
     * @param layoutInfoLst
     * @return
     */
    private static String obtainMemberType(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        // Returns the dimension's number, which memberOfPosition compares with a DimsionEnums
        // number.
        return obtainMemberInfo(level, layoutInfoLst, "number");
    }

    /**
     * 获取布局选择的维度成员名称
     * @param level
     * @param layoutInfoLst
     * @return
     */
    private static String obtainMemberName(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        return obtainMemberInfo(level, layoutInfoLst, "name");
    }

    /**
     * 通过查询获取维度的基本信息
     * @param level
     * @param layoutInfoLst
     * @param memberProp
     * @return
     */
    private static String obtainMemberInfo(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst, String memberProp) {
        TemplateLayout.LayoutInfo seekLayoutInfo = null;
        for(TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            // The first entry at the requested level is used, and later ones at that level are
            // ignored.
            int currentLevel = layoutInfo.getLevel();
            if(level == currentLevel){
                seekLayoutInfo = layoutInfo;
                break;
            }
        }

        // If no entry exists at that level, the result is null without any query. Otherwise the
        // dimension is read from fpm_dimension by id, selecting only the requested property.
        return Optional.ofNullable(seekLayoutInfo).map(o -> {
            DynamicObject dc = QueryServiceHelper.queryOne("fpm_dimension", memberProp,
                    new QFilter[]{new QFilter("id", "=", o.getDimensionId())});
            return dc.getString(memberProp);
        }).orElseGet(() -> null);
    }

}
