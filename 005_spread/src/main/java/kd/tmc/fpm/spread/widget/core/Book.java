/*
 * Serializable holder for one Sheet; the constructor leaves it null, so getSheet returns null
 * until setSheet is called.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

/**
 * 工作簿实体：报表表格的工作表及其单元格，由数据生成器构建，绘制后缓存在页面中。
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    // 工作表
    private Sheet sheet;

    public Book() {
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
