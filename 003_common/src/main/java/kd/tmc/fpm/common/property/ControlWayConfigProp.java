/*
 * Declares separators, button and operation keys, head and entry keys, two upper-case context
 * keys, and COPY_PROP_MAP. COPY_PROP_MAP is an unmodifiable table built once at class load that
 * lists keys to copy in two groups. The list stored under an empty-string key holds five keys. The
 * list stored under treeentryentity holds four.
 */
package kd.tmc.fpm.common.property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.property.TmcBaseDataProp;

public class ControlWayConfigProp extends TmcBaseDataProp {
    /**
     * Comma and hash are different characters, so text joined with one is not split by the other.
     */
    public static final String FIELD_SEPARATOR = ",";
    public static final String VALUE_SEPARATOR = "#";

    // OPERATOR
    public static final String OPERATOR_SAVE = "save";

    // BTN
    public static final String EXPAND_ALL = "expandall";
    public static final String CLOSE_ALL = "closeall";
    /**
     * The _DES keys add a des suffix to expandall and closeall, giving a second pair of keys
     * distinct from the first.
     */
    public static final String EXPAND_ALL_DES = "expandalldes";
    public static final String CLOSE_ALL_DES = "closealldes";

    public static final String BODY_SYS = "bodysys";
    public static final String REPORT_TYPE = "reporttype";
    public static final String PERIOD_STRATEGY = "periodstrategy";
    public static final String UNAVAILABLE_WARN = "unavailablewarn";
    public static final String CONTROL_WARN_NODE = "controlwarnnode";

    public static final String TREE_ENTRY_ENTITY = "treeentryentity";
    public static final String ENTRY_TOOLBAR_BATCH_SET = "batchset";
    public static final String ENTRY_TOOLBAR_CLEAN = "clean";

    public static final String ENTRY_ID = "id";
    public static final String ENTRY_PID = "pid";

    public static final String ENTRY_SUBJECT_NUMBER = "entry_subjectnumber";
    public static final String ENTRY_SUBJECT_NAME = "entry_subjectname";
    public static final String ENTRY_SUBJECT_LEVEL = "entry_subjectlevel";
    public static final String ENTRY_SUBJECT_FLOW = "entry_subjectflow";

    public static final String ENTRY_CONTROL_INTENSITY = "entry_controlintensity";
    public static final String ENTRY_CONTROL_COEFFICIENT = "entry_controlcoefficient";
    public static final String ENTRY_DETAIL_CONTROL = "entry_detailcontrol";
    public static final String ENTRY_DETAIL_CONTROL_BASIS = "entry_detailcontrolbasis";

    public static final String ENTRY_TOOLBAR_ADD_ROW = "btn_add";
    public static final String ENTRY_TOOLBAR_DELETE_ROW = "btn_del";

    public static final String ENTRY_ENTITY= "entryentity";
    public static final String ENTRY_REPORT_ORG = "entry_reportorg";
    public static final String ENTRY_REPORT_ORG_NAME = "entry_reportorgname";
    public static final String ENTRY_REPORT_ORG_RANGE = "entry_reportorgrange";

    /**
     * This value and COPY_ID are the constants' own names in upper case, unlike the lower-case
     * field keys.
     */
    public static final String CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY = "CONTROL_WAY_CONFIG_BODY_SYS_ID_KEY";
    public static final String MULTI_BASE_DATA_FIELD_ID = "fbasedataid";

    public static final String COPY_ID = "COPY_ID";

    //复制时需要复制的字段
    public static final Map<String, List<String>> COPY_PROP_MAP;

    static {
        // Capacities of 4 and 8 exceed the two map entries and the five or four list items, so
        // filling causes no resize.
        Map<String, List<String>> map = new HashMap<>(4);
        List<String> billProp = new ArrayList<>(8);
        billProp.add(REPORT_TYPE);
        billProp.add(PERIOD_STRATEGY);
        billProp.add(UNAVAILABLE_WARN);
        billProp.add(CONTROL_WARN_NODE);
        // comment has no constant of its own and is added as a literal.
        billProp.add("comment");
        // This first list is stored under an empty-string key, apart from the TREE_ENTRY_ENTITY
        // list below.
        map.put("", billProp);
        List<String> subjectEntryProp = new ArrayList<>(8);
        subjectEntryProp.add(ENTRY_CONTROL_INTENSITY);
        subjectEntryProp.add(ENTRY_CONTROL_COEFFICIENT);
        subjectEntryProp.add(ENTRY_DETAIL_CONTROL);
        subjectEntryProp.add(ENTRY_DETAIL_CONTROL_BASIS);
        map.put(TREE_ENTRY_ENTITY, subjectEntryProp);
        // After wrapping, put or remove on COPY_PROP_MAP throws UnsupportedOperationException.
        COPY_PROP_MAP = Collections.unmodifiableMap(map);
    }
}
