package kd.tmc.fpm.common.param;

/**
 * 查询关联归集日志的参数：
 * 沿用默认规则，标题取单据编号，多于一行时先展示列表。
 * 单独成类是为了让 LinkSearchSubTypeEnum 以类名区分联查类型。
 */
public class LinkSearchGatherLoggerSearchImpl extends DefaultLinkSearchSubParamImpl {
}
