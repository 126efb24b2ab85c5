package kd.tmc.fpm.common.param;

/**
 * 收支计划采集单上查来源单据的参数，来源单据可以是任意业务单据：
 * 沿用默认规则，标题取单据编号，多于一行时先展示列表。
 * 单独成类是为了让 LinkSearchSubTypeEnum 以类名区分联查类型。
 */
public class LinkSearchInoutUpSearchImpl extends DefaultLinkSearchSubParamImpl {
}
