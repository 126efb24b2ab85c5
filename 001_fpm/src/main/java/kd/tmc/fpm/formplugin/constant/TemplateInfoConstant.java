/*
 * Holds string keys that name the template source property and the show parameters for model id,
 * template id and template type.
 */
package kd.tmc.fpm.formplugin.constant;

/**
 * <p>模板单据类型属性名称
 */
public class TemplateInfoConstant {

    public static final String SOURCE = "source";
    public static final String SHOW_PARAM_NAME_MODEL_ID = "modelId";
    public static final String SHOW_PARAM_NAME_TEMPLATE_ID = "templateId";
    public static final String SHOW_PARAM_NAME_TEMPLATE_TYPE = "templateType";
}
