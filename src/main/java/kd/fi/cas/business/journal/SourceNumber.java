/*
 * The source numbers shown for a journal: its source type, the related vouchers as
 * "type number" and the source bill number (the voucher numbers for voucher journals).
 */
package kd.fi.cas.business.journal;

public class SourceNumber {

    private String sourceType;
    private String voucherNo;
    private String billno;

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
