/*
 * Collects the string keys for page parameters, page-cache entries, callbacks and table bounds,
 * grouped by name prefix, so that the code that stores an entry and the code that reads it use the
 * same text. Keys match exactly. A value's spelling and case must not change while stored entries
 * or other callers still use it.
 */
package kd.tmc.fpm.common.constant;

public class ReportInfoConstant {

    public static final String PAGE_ACTIVE_REPORTID = "report_id";

    public static final String PAGECACHE_OF_BOOK = "book_pagecache";

    public static final String PAGECACHE_OF_REPORTDATAMANAGER = "reportdatamanager_cache";

    public static final String PAGECACHE_OF_REPORT = "report_cache";

    public static final String PAGECACHE_OF_SIMPLEREPORT = "simplereport_cache";

    public static final String PAGECACHE_OF_CURRMODELDATA = "currmodeldata_cache";

    public static final String PAGECACHE_OF_REPORTID = "currmodeldata_cache";

    public static final String PAGECACHE_OF_DAG = "dag_cache";

    public static final String PAGECACHE_OF_UPDATECELLINFO = "updatecellinfo_cache";

    /**
     * A separate key from PAGECACHE_OF_REPORTDATAMANAGER, differing only by the _old suffix, so
     * the two entries are kept side by side.
     */
    public static final String PAGECACHE_OF_REPORTDATAMANAGER_OLD = "reportdatamanager_cache_old";

    public static final String PAGECACHE_OF_CELLUPDATEINFO = "cellupdateinfo_cache";

    public static final String PAGECACHE_OF_FIRSTUPDATECELL = "firstupdatecell_cache";

    public static final String SPREADJS_F7WINCLOSE_CALLBACK = "spreadjs_f7winclose_callback";

    public static final String PAGECACHE_OF_CELL = "cell_pagecache";

    public static final String PAGE_MODIFYDECLARETIME = "modify_declare_time";

    public static final String PAGECACHE_OF_IDS = "ids_pagecache";

    public static final String CLOSECALLBACK_UPDATEDECALRETIME = "closecallback_decalre_time";

    /**
     * Unlike most values here, this key is camel case, so callers must match its case exactly.
     */
    public static final String PAGE_PAGETYPE = "pageType";


    public static final String CURRENTTABLE_MAXROW = "maxrow";

    public static final String CURRENTTABLE_MAXCOL = "maxcol";

    public static final String PARAM_LINKATTCH_REPORTID = "linkreportid";

    public static final String PARAM_LINKATTCH_REPORTNAME = "linkreportname";


    public static final String CALLBACK_LINKATTACH_CLOSE = "callback_linkattach_close";

    // 存储维度映射关系
    public static final String PAGE_DIM_MAPPING_CACHE = "page_dim_mapping_cache";

    //系统id缓存
    public static final String SYSTEM_ID_CACHE = "system_id_cache";

    public static final String PARAM_FROM_LINK_SEARCH_CHILD = "param_from_link_search_child";

    /**
     * 申请单是否为智能填报
     */
    public static final String PAGE_REPORT_ISSMARTVER = "ISSMARTVER";
}
