/*
 * Pre-start timing for a report, with one constant whose number equals its name; it has no lookup
 * method.
 */
package kd.tmc.fpm.business.domain.enums;

public enum ReportPreStartType {
    /**
     * 预启动时机
     */
    PERIOD_START_BEFORE("PERIOD_START_BEFORE");

    ReportPreStartType(String number) {

        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    private String number;

}
