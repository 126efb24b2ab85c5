/*
 * Maps each LinkSearchSubParam implementation class to one instance of it, so a class name
 * received as text can be resolved to a ready parameter object. Unmatched names fall back to
 * DEFAULT_IMPL.
 */
package kd.tmc.fpm.common.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.common.param.DefaultLinkSearchSubParamImpl;
import kd.tmc.fpm.common.param.LinkSearchApprovalImpl;
import kd.tmc.fpm.common.param.LinkSearchGatherLoggerSearchImpl;
import kd.tmc.fpm.common.param.LinkSearchInoutRecordImpl;
import kd.tmc.fpm.common.param.LinkSearchInoutUpSearchImpl;
import kd.tmc.fpm.common.param.LinkSearchReportChangeParamImpl;
import kd.tmc.fpm.common.param.LinkSearchReportPlanImpl;
import kd.tmc.fpm.common.param.LinkSearchSubParam;
import kd.tmc.fpm.common.param.LinkSearchSubReportParamImpl;

/**
 * 联查传参子类类型枚举
 */
public enum LinkSearchSubTypeEnum {
    DEFAULT_IMPL(DefaultLinkSearchSubParamImpl.class, new DefaultLinkSearchSubParamImpl()),
    LINK_SEARCH_SUB_REPORT(LinkSearchSubReportParamImpl.class, new LinkSearchSubReportParamImpl()),
    LINK_SEARCH_REPORT_CHANGE(LinkSearchReportChangeParamImpl.class, new LinkSearchReportChangeParamImpl()),
    LINK_SEARCH_INOUT_RECORD(LinkSearchInoutRecordImpl.class, new LinkSearchInoutRecordImpl()),
    LINK_SEARCH_REPORT_PLAN(LinkSearchReportPlanImpl.class, new LinkSearchReportPlanImpl()),
    LINK_SEARCH_APPROVAL(LinkSearchApprovalImpl.class, new LinkSearchApprovalImpl()),
    LINK_SEARCH_INOUT_UP_SEARCH(LinkSearchInoutUpSearchImpl.class, new LinkSearchInoutUpSearchImpl()),
    LINK_SEARCH_GATHER_LOGGER_SEARCH(LinkSearchGatherLoggerSearchImpl.class, new LinkSearchGatherLoggerSearchImpl());

    private Class<? extends LinkSearchSubParam> type;
    /**
     * Created once when the enum loads, so every getInstance call on a constant returns the same
     * object and never a fresh one.
     */
    private LinkSearchSubParam instance;

    LinkSearchSubTypeEnum(Class<? extends LinkSearchSubParam> type, LinkSearchSubParam instance) {
        this.type = type;
        this.instance = instance;
    }

    public Class<? extends LinkSearchSubParam> getType() {
        return type;
    }

    public LinkSearchSubParam getInstance() {
        return instance;
    }

    /**
     * Compares against Class.getName, the fully qualified binary name, e.g.
     * kd.tmc.fpm.common.param.LinkSearchApprovalImpl; a simple class name never matches. Any
     * unmatched name returns DEFAULT_IMPL rather than null.
     */
    public static LinkSearchSubTypeEnum getLinkSearchSubTypeEnum(String className) {
        LinkSearchSubTypeEnum[] linkSearchSubTypeEnums = values();
        for (LinkSearchSubTypeEnum linkSearchSubTypeEnum : linkSearchSubTypeEnums) {
            if (StringUtils.equals(linkSearchSubTypeEnum.getType().getName(), className)) {
                return linkSearchSubTypeEnum;
            }
        }
        return DEFAULT_IMPL;
    }
}
