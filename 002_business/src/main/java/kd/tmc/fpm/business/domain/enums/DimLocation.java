/*
 * Row, column and page positions, coded "row", "col" and "page", the dimtype values used in
 * template layout rows.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度在模板布局中的位置：行维、列维、页面维
 * 编码与 kd.tmc.fpm.common.enums.RowColType 的取值一致
 */
public enum DimLocation {

    /**
     * 行维
     */
    ROW("row"),
    /**
     * 列维
     */
    COL("col"),
    /**
     * 页面维
     */
    PAGE("page");

    private String number;

    DimLocation(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Compares codes without regard to case, so "ROW" and "row" both give ROW. Null or unknown
     * input returns null, so callers must check for null.
     */
    public static DimLocation getByNumber(String number) {
        for (DimLocation location : values()) {
            if (location.getNumber().equalsIgnoreCase(number)) {
                return location;
            }
        }
        return null;
    }
}
