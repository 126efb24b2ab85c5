/*
 * 平台单据类型 BillEntityType 的替身：元数据 type 为 bill 的实体，有单据编号和单据状态字段。
 * Stand-in for the platform's bill type: an entity of type "bill", with bill number and status fields.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name) {
        super(name);
    }

    /**
     * 单据编号字段的标识。
     */
    public String getBillNo() {
        String billNo = getMetadata().getString("billno");
        return billNo == null ? "billno" : billNo;
    }

    /**
     * 单据状态字段的标识。
     */
    public String getBillStatus() {
        String billStatus = getMetadata().getString("billstatus");
        return billStatus == null ? "billstatus" : billStatus;
    }
}
