/*
 * Key strings for a gather log bill. The header holds the bill number, collect case, gather count
 * and global error info. An entry grid records each source bill row with its execution detail and
 * result.
 */
package kd.tmc.fpm.common.property;

import java.io.Serializable;

/**
 * Implements Serializable but declares only static fields, which serialization does not write, so
 * an instance carries no field data.
 */
public class GatherLoggerProp implements Serializable {

    /**功能元数据引用 FM_GATHERLOGGER**/
    public static final String BILLNO = "billno";
    public static final String BILLSTATUS = "billstatus";
    public static final String CREATOR = "creator";
    public static final String MODIFIER = "modifier";
    public static final String AUDITOR = "auditor";
    public static final String AUDITDATE = "auditdate";
    public static final String MODIFYTIME = "modifytime";
    public static final String CREATETIME = "createtime";
    public static final String EXECUTEDETAIL = "executedetail";
    public static final String SOURCEBILL = "sourcebill";
    //通用归集方案字段
    public static final String COLLECTCASE = "collectcase";
    //归集条数
    public static final String GATHERCOUNT = "gathercount";
    //全局异常
    public static final String ERRORINFO = "errorinfo";
    public static final String ERRORINFO_TAG = "errorinfo_tag";
    //适用组织
    public static final String APPLYORG = "applyorg";


    /**功能分录实体 fm_gatherlogger_list**/
    public static final String ENTRYENTITY ="entryentity";
    //源单标识
    public static final String ENTRY_SOURCEBILLID = "sourcebillid";
    //源单编号
    public static final String ENTRY_SOURCEBILLNUMBER = "sourcebillnumber";
    //源单分录标识
    public static final String ENTRY_SOURCEBILLEID = "sourcebilleid";
    //执行明细
    public static final String ENTRY_EXECDETAIL = "execdetail";
    /**
     * Follows the same _tag suffix pattern as ERRORINFO_TAG beside ERRORINFO.
     */
    public static final String ENTRY_EXECDETAIL_TAG = "execdetail_tag";
    //执行结果
    public static final String ENTRY_EXECUTERESULT = "executeresult";
}
