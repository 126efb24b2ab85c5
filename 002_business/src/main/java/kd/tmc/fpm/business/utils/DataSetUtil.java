/*
 * Helpers for kd.bos.algo DataSet: closing several data sets at once, and building a
 * comma-separated select list from a data set's row meta, optionally aliasing dotted field names.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSetUtil {
    private static Log logger = LogFactory.getLog(DataSetUtil.class);

    public static final String COLUMN_SEPARATOR = ",";
    public static final String ALIAS_SEPARATOR = ".";

    public static void closeDataSet(DataSet... dataSets) {
        // A null array returns at once and null elements are skipped. A failing close is logged,
        // so the remaining data sets still get closed.
        if (Objects.isNull(dataSets)) return;
        for (DataSet dataSet : dataSets) {
            if (!Objects.isNull(dataSet)) {
                try {
                    dataSet.close();
                } catch (Exception e) {
                    logger.error(e);
                } finally {
                    if (Objects.nonNull(dataSet)) {
                        dataSet = null;
                    }
                }
            }
        }
    }

    public static String getSelectFields(DataSet dataSet, String... filters) {
        return getSelectFieldsIfConvertAlias(dataSet, false, filters);
    }

    public static String getSelectFieldsIfConvertAlias(DataSet dataSet, boolean convertAlias, String... filters) {
        Field[] fields = dataSet.getRowMeta().getFields();
        // Filters drop fields by exact name; with null filters nothing is dropped. Output keeps
        // row-meta order, e.g. fields id and org.name, filter id, aliasing on: "org.name orgname".
        Set<String> filterSet = Objects.isNull(filters) ? new HashSet<>(2) : Arrays.stream(filters).collect(Collectors.toSet());
        List<String> collect = Arrays.stream(fields).map(Field::getName).filter(name -> !filterSet.contains(name))
                .map(name -> convertAlias ? getSelectFieldAlias(name) : name).collect(Collectors.toList());
        return String.join(COLUMN_SEPARATOR, collect);
    }

    public static String getSelectFieldAlias(String name) {
        return getSelectFieldAlias(name, true);
    }

    public static String getSelectFieldAlias(String name, boolean isSelect) {
        if (!name.contains(ALIAS_SEPARATOR))
            return name;
        else {
            // String.replace is literal, so every dot goes: "a.b.c" gives "a.b.c abc" for a select
            // and "abc" otherwise.
            String alias = name.replace(ALIAS_SEPARATOR, "");
            return isSelect ? name + " " + alias : alias;
        }
    }
}
