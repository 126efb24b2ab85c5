/*
 * Holds the form, entry and field keys for the plan adjustment bill, and builds from them the
 * select lists used to load it. The head fields are fixed in one comma-joined string. The main and
 * detail entry field sets are built at class load by reflecting over this class's public constant
 * names, so those two sets follow the MAIN_ and DETAIL_ naming rule rather than the string values.
 * The adjust entry set is written out by hand, and all three sets are unmodifiable.
 */
package kd.tmc.fpm.common.property;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.property.TmcBillDataProp;

/**
 * Extends TmcBillDataProp, so getFields in the set builders below also returns that parent's
 * public fields; only names that start with main_ or detail_ after lower-casing get past the
 * filters.
 */
public class ReportPlanAdjustProp extends TmcBillDataProp{

    public static final String SPREAD = "Spread";
    public static final String SAVE = "save";
    public static final String SAVE_ADJUST_PLAN = "saveadjustplan";
    public static final String SUBMIT = "submit";
    public static final String AUDIT = "audit";
    public static final String UP_SEARCH = "upsearch";
    /**
     * PREFIX_MAIN and PREFIX_DETAIL drive the reflection filters below: a constant whose
     * lower-cased name starts with one of them lands in that entry's select set.
     */
    public static final String PREFIX_MAIN = "main_";
    public static final String PREFIX_DETAIL = "detail_";
    public static final String PREFIX_ADJUST = "adjust_";
    public static final String HEAD_REFRESH_REPORT = "refreshreport";
    public static final String HEAD_REFRESH_IMG = "refreshimg";
    public static final String CARD_ENTRY_ENTITY = "card_entryentity";
    public static final String CARD_REPORT_NAME = "cardreportname";
    public static final String CARD_REPORT_NUMBER = "cardreportnumber";
    public static final String CARD_REPORT_ID = "cardreportid";
    public static final String BODY_SYS = "bodysys";
    public static final String REPORT_ORG = "reportorg";
    public static final String REPORT_TYPE = "reporttype";
    public static final String REPORT_PERIOD = "reportperiod";
    public static final String REPORT_PLAN_ADJUST_BILL = "reportplanadjustbill";
    public static final String ADJUST_TYPE = "adjusttype";
    public static final String APPLY_DATE = "applydate";
    public static final String ORIGINAL_REPORT_IDS = "originalreportids";
    public static final String HEAD_MAIN_REPORT_ID = "mainreportid";
    public static final String HEAD_PAGE_DIMENSION_TYPE1 = "pagedimensiontype1";
    public static final String HEAD_PAGE_DIMENSION_TYPE2 = "pagedimensiontype2";
    public static final String ADJUST_REASON = "adjustreason";
    /**
     * This is the entry key, not a field; the main set builder derives main_entryentity from the
     * name MAIN_ENTRY_ENTITY and then drops it.
     */
    public static final String MAIN_ENTRY_ENTITY = "main_entryentity";
    /**
     * Every MAIN_ constant from here down must be named so that removing the underscores after
     * MAIN_ gives its value, e.g. MAIN_ORIGINAL_REPORT_ID gives main_originalreportid, because the
     * select set is built from names, not values.
     */
    public static final String MAIN_ORIGINAL_REPORT_ID = "main_originalreportid";
    public static final String MAIN_ORIGINAL_REPORT_DATA_ID = "main_originalreportdataid";
    public static final String MAIN_BODY_SYS = "main_bodysys";
    public static final String MAIN_ORG_MEM = "main_orgmem";
    public static final String MAIN_CURRENCY_MEM =  "main_currencymem";
    public static final String MAIN_PERIOD_MEM =  "main_periodmem";
    public static final String MAIN_SUBJECT_MEM =  "main_subjectmem";
    public static final String MAIN_COMPANY_MEM =  "main_companymem";
    public static final String MAIN_SETTLE_TYPE_MEM =  "main_settletypemem";
    public static final String MAIN_EXT_MEM1 =  "main_extmem1";
    public static final String MAIN_EXT_MEM2 =  "main_extmem2";
    public static final String MAIN_EXT_MEM3 =  "main_extmem3";
    public static final String MAIN_PLAN_AMT =  "main_planamt";
    public static final String MAIN_ORIGINAL_PLAN_AMT =  "main_originalplanamt";
    public static final String MAIN_LOCK_AMT =  "main_lockamt";
    public static final String MAIN_REAL_AMT =  "main_realamt";
    public static final String MAIN_CURRENT_ADJUST_AMT =  "main_currentadjustamt";
    public static final String MAIN_ADJUSTED_PLAN_AMT =  "main_adjustedplanamt";
    public static final String MAIN_ORIGIN_DATA_ROW =  "main_origindatarow";
    public static final String MAIN_ORIGIN_DATA_COL =  "main_origindatacol";
    public static final String MAIN_EFFECT_FLAG =  "main_effectflag";
    public static final String MAIN_REPORT_PERIOD =  "main_reportperiod";
    public static final String MAIN_MAINTABLE =  "main_maintable";
    public static final String MAIN_AMOUNT_UNIT =  "main_amountunit";
    /**
     * This is the entry key, not a field; the detail set builder derives detail_entryentity from
     * its name and then drops it.
     */
    public static final String DETAIL_ENTRY_ENTITY = "detail_entryentity";
    public static final String DETAIL_MAIN_DIM_DATA_ID = "detail_maindimdataid";
    public static final String DETAIL_OP_USERTYPE = "detail_opusertype";
    public static final String DETAIL_OP_USERNAME = "detail_opusername";
    public static final String DETAIL_BANK_CATE =  "detail_bankcate";
    public static final String DETAIL_BUSINESS_PARTNER =  "detail_businesspartner";
    public static final String DETAIL_CONTRACT_NO =  "detail_contractno";
    public static final String DETAIL_CONTRACT_NAME =  "detail_contractname";
    public static final String DETAIL_PLAN_DATE =  "detail_plandate";
    public static final String DETAIL_BANK_ACCOUNT =  "detail_bankaccount";
    /**
     * DETAIL_DETAIL_EXT1 lower-cases to detail_detail_ext1; the builder strips only the leading
     * detail_, leaving detail_ext1, which becomes detailext1 and so detail_detailext1, matching
     * the value.
     */
    public static final String DETAIL_DETAIL_EXT1 =  "detail_detailext1";
    public static final String DETAIL_DETAIL_EXT2 =  "detail_detailext2";
    public static final String DETAIL_DETAIL_EXT3 =  "detail_detailext3";
    public static final String DETAIL_DETAIL_EXT4 =  "detail_detailext4";
    public static final String DETAIL_DETAIL_EXT5 =  "detail_detailext5";
    public static final String DETAIL_DETAIL_EXT6 =  "detail_detailext6";
    public static final String DETAIL_DETAIL_EXT7 =  "detail_detailext7";
    public static final String DETAIL_DETAIL_EXT8 =  "detail_detailext8";
    public static final String DETAIL_REMARK = "detail_remark";
    public static final String REPORT_NAME = "reportname";
    public static final String CUSTOM_PAGE_MEMBER1 = "custompagemember1";
    public static final String CUSTOM_PAGE_MEMBER2 = "custompagemember2";
    public static final String HEAD_DETAIL_PERIOD = "detailperiod";
    public static final String ADJUST_REFERENCE = "adjustreference";
    public static final String AMOUNT_UNIT = "amountunit";
    /**
     * The adjust entry key and its fields are not picked up by reflection, so a new ADJUST_ field
     * has to be added by hand to SELECT_ADJUST_ENTRY_FIELDS.
     */
    public static final String ADJUST_ENTRY_ENTITY = "adjust_entryentity";
    public static final String ADJUST_CURRENCY = "adjust_currency";
    public static final String ADJUST_CUSTOM_PAGE1 = "adjust_custompage1";
    public static final String ADJUST_CUSTOM_PAGE2 = "adjust_custompage2";
    public static final String ADJUST_AMT_UNIT = "adjust_amtunit";
    public static final String ADJUST_ADJUST_SUM_AMT_IN = "adjust_adjustsumamtin";
    public static final String ADJUST_ADJUST_SUM_AMT_OUT = "adjust_adjustsumamtout";
    public static final String ADJUST_ADJUST_SUM_AMT_BAL = "adjust_adjustsumamtbal";
    /**
     * FIELD_SEPARATOR joins HEAD_SELECT_FIELDS. CONSTANT_SEPARATOR is the underscore the entry set
     * builders delete from constant names, so changing it changes every derived field name.
     */
    public static final String FIELD_SEPARATOR = ",";
    /**
     * Dot, the same separator that ReportProp.getBillHeadProp writes into paths such as
     * reportperiod.reporttype.
     */
    public static final String ENTRY_SEPARATOR = ".";
    public static final String CONSTANT_SEPARATOR = "_";
    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";
    public static final String CURRENTTABLE_MAXCOL_CACHE = "currenttable_maxcol_cache";
    public static final String CURRENTTABLE_MAXROW_CACHE = "currenttable_maxrow_cache";
    public static final String SYSTEM_ID_CACHE = "system_id_cache";
    public static final String ADJUSTBILL_REPORTDATA_MANAGER_CACHE = "adjustbill_reportdata_manager_cache";
    public static final String PAGECELL_CACHE = "cell_pagecache";
    public static final String SPREADJS_F7WINCLOSE_CALLBACK = "spreadjs_f7winclose_callback";
    /**
     * Mixed-case deleteRows, unlike the lower-case deleterows operation key in ReportPlanProp; the
     * two strings do not compare equal.
     */
    public static final String DELETEROWS_CONFIRMCALLBACK = "deleteRows";

    /**
     * Fifteen head fields joined into one string that starts id,billno,billstatus,creator,bodysys.
     * The first four are literals and the rest come from the constants above, so changing a
     * constant's value changes this list.
     */
    public static final String HEAD_SELECT_FIELDS = String.join(FIELD_SEPARATOR, new String[]{
            "id",
            "billno",
            "billstatus",
            "creator",
            ReportPlanAdjustProp.BODY_SYS,
            ReportPlanAdjustProp.REPORT_ORG,
            ReportPlanAdjustProp.REPORT_TYPE,
            ReportPlanAdjustProp.REPORT_PERIOD,
            ReportPlanAdjustProp.ADJUST_TYPE,
            ReportPlanAdjustProp.APPLY_DATE,
            ReportPlanAdjustProp.ORIGINAL_REPORT_IDS,
            ReportPlanAdjustProp.ADJUST_REASON,
            ReportPlanAdjustProp.HEAD_MAIN_REPORT_ID,
            ReportPlanAdjustProp.HEAD_PAGE_DIMENSION_TYPE1,
            ReportPlanAdjustProp.HEAD_PAGE_DIMENSION_TYPE2
    });
    /**
     * Trace for MAIN_ORG_MEM: the name lower-cases to main_org_mem, split on main_ gives org_mem,
     * and removing underscores gives orgmem, so the result is main_orgmem. main_entry_entity, the
     * lower-cased name of MAIN_ENTRY_ENTITY, does not equal main_entryentity, so it passes the
     * first filter and is dropped only by the second filter once it becomes main_entryentity. The
     * set has no fixed iteration order.
     */
    public static final Set<String> SELECT_MAIN_ENTRY_FIELDS = Collections.unmodifiableSet(Arrays
            .stream(ReportPlanAdjustProp.class.getFields())
            .map(Field::getName)
            .map(String::toLowerCase)
            .filter(name -> name.startsWith(PREFIX_MAIN) && !StringUtils.equals(name, MAIN_ENTRY_ENTITY))
            .map(name -> PREFIX_MAIN.concat(name.split(PREFIX_MAIN)[1].replace(CONSTANT_SEPARATOR, "")))
            .filter(name -> !StringUtils.equals(name, MAIN_ENTRY_ENTITY))
            .collect(Collectors.toSet())
    );
    /**
     * Uses the same steps as the main set, but takes the part after the prefix with substring
     * instead of split. Split on detail_ would leave an empty second part for detail_detail_ext1,
     * while substring keeps detail_ext1. DETAIL_OP_USERNAME gives detail_opusername.
     */
    public static final Set<String> SELECT_DETAIL_ENTRY_FIELDS = Collections.unmodifiableSet(Arrays
            .stream(ReportPlanAdjustProp.class.getFields())
            .map(Field::getName)
            .map(String::toLowerCase)
            .filter(name -> name.startsWith(PREFIX_DETAIL) && !StringUtils.equals(name, DETAIL_ENTRY_ENTITY))
            .map(name -> PREFIX_DETAIL.concat(name.substring(PREFIX_DETAIL.length()).replace(CONSTANT_SEPARATOR, "")))
            .filter(name -> !StringUtils.equals(name, DETAIL_ENTRY_ENTITY))
            .collect(Collectors.toSet())
    );
    /**
     * Seven adjust fields are listed by hand, and ADJUST_ENTRY_ENTITY is left out.
     */
    public static final Set<String> SELECT_ADJUST_ENTRY_FIELDS = Collections.unmodifiableSet(Arrays
            .stream(new String[]{
                    ReportPlanAdjustProp.ADJUST_CURRENCY,
                    ReportPlanAdjustProp.ADJUST_CUSTOM_PAGE1,
                    ReportPlanAdjustProp.ADJUST_CUSTOM_PAGE2,
                    ReportPlanAdjustProp.ADJUST_AMT_UNIT,
                    ReportPlanAdjustProp.ADJUST_ADJUST_SUM_AMT_IN,
                    ReportPlanAdjustProp.ADJUST_ADJUST_SUM_AMT_OUT,
                    ReportPlanAdjustProp.ADJUST_ADJUST_SUM_AMT_BAL
            })
            .collect(Collectors.toSet())
    );
}
