/*
 * Holds string constants for reuse in several places: four one-character separators, a field
 * identifier, two flag values written as the text 1, a tree property name, a conversion key and an
 * entity identifier.
 */
package kd.tmc.fpm.common.constant;

/**
 * 通用常量，可在多个地方被调用
 */
public class GenericConstant {

    public static final String FIELD_SEPARATOR = ",";

    public static final String DATABASE_FIELD_SEPARATOR = ".";

    public static final String SPLIT_FIELD_SEPARATOR = "_";

    public static final String STRING_FIELD_LINK_SEPARATOR = ";";

    public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    /**
     * Compare as a string. The value is the text 1, not a number.
     */
    public static final String DATA_BASE_ENABLED = "1";

    public static final String DATA_BASE_TREE_NODE_PROP_IS_LEAF = "isleaf";

    public static final String DATA_BASE_TREE_NODE_VALUE_IS_LEAF_Y = "1";

    public static final String BOTP_DOWN_PUSH_CONVERT_SOURCE = "ConvertSource";

    public static final String BOS_USER_ENTITY_NUMBER = "bos_user";
}
