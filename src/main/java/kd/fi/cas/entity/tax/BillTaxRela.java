/*
 * Links an entry of another saved receipt bill to the business bill entry it points to, and to
 * the split tax record saved for that receipt entry.
 */
package kd.fi.cas.entity.tax;

import kd.bos.dataentity.entity.DynamicObject;

public class BillTaxRela {

    /** 收款单id */
    private final long billId;
    /** 收款单分录id */
    private final long billEntryId;
    /** 业务单据类型 */
    private final String relaBillType;
    /** 业务单据分录id */
    private final long relaBillEntryId;
    /** 收款单分录的分摊记录 */
    private DynamicObject taxRecord;

    public BillTaxRela(long billId, long billEntryId, String relaBillType, long relaBillEntryId) {
        this.billId = billId;
        this.billEntryId = billEntryId;
        this.relaBillType = relaBillType;
        this.relaBillEntryId = relaBillEntryId;
    }

    public long getBillId() {
        return billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public String getRelaBillType() {
        return relaBillType;
    }

    public long getRelaBillEntryId() {
        return relaBillEntryId;
    }

    public DynamicObject getTaxRecord() {
        return taxRecord;
    }

    public void setTaxRecord(DynamicObject taxRecord) {
        this.taxRecord = taxRecord;
    }
}
