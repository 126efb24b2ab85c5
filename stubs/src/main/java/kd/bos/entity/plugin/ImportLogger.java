/*
 * 平台引入日志 ImportLogger 的替身：引入插件按数据所在行记下信息，并可把该行标为失败；
 * 引入框架据此跳过失败行并报告。
 * Stand-in for the platform's import logger: import plug-ins record messages by source row and
 * may mark that row as failed; the import framework skips and reports failed rows.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 引入日志。
 */
public class ImportLogger {

    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();

    private final Set<Integer> failedRows = new LinkedHashSet<>();

    private Integer currentRow;

    /**
     * 记下第 rowIndex 行的一条信息，返回本日志以便接着调 fail()。
     */
    public ImportLogger log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        currentRow = rowIndex;
        return this;
    }

    /**
     * 把最近记信息的那一行标为失败。
     */
    public ImportLogger fail() {
        if (currentRow != null) {
            failedRows.add(currentRow);
        }
        return this;
    }

    /**
     * 各行记下的信息，按行号。
     */
    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    /**
     * 标为失败的行号。
     */
    public Set<Integer> getFailedRows() {
        return failedRows;
    }
}
