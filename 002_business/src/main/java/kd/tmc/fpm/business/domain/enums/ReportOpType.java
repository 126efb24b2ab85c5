/*
 * Mode for running a report: executed with data written to it, or used as a service without
 * writing. It has no lookup by number.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 描述：报表服务执行报表相关操作的类型
 */
public enum ReportOpType {
    OP("op"),//op:执行报表，数据会写入报表
    SERVICE("service");//service:报表作为服务存储，存在报表脚本引用调用时不会去写入报表
    private String number;

    ReportOpType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
