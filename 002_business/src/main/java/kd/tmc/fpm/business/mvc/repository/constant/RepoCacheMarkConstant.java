/*
 * Holds the string keys that name repository cache regions. They cover row, column and page
 * dimensions, plan systems and formulas by id, report templates, and page-dimension members
 * already located.
 */
package kd.tmc.fpm.business.mvc.repository.constant;

public class RepoCacheMarkConstant {
    // 维度按照主键缓存
    public static final String ROWDIM_MARK = "rowdim";
    public static final String COLDIM_MARK = "coldim";
    public static final String PAGEDIM_MARK = "pagedim";
    //特别注意使用占位符，这里如果是占位符，mark要if进行替换。key应该作为非占位符
    public static final String DATADIM_MARK = "datadim.%srow";
    public static final String ALL_DATADIMMARKKEY_KEY = "allrowkey";

    // 资金计划体系数据对象按照id缓存
    public static final String FUNDPLANSYSTEM_MARK = "fundplansystem";

    // 公式按照id缓存
    public static final String FORMULA_MANAGER_MARK = "formula.manager";

    //报表模板数据（以FpmTemplate为缓存单位）
    public static final String REPORT_TEMPLATE_MARK = "report.template";

    //已定位页面维度的缓存
    public static final String CURR_PAGEDIM_MEMBERS_MARK = "curr.pagedim.members";
}
