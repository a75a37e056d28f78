/*
 * The source bill of a booked voucher: the bill's entity (source name), its id and the voucher
 * id, so the bill's book date can follow the voucher's journals.
 */
package kd.fi.cas.business.journal.callback;

public class VoucherSourceBillInfo {

    private final String sourceName;
    private final Long sourceBillId;
    private final Long voucherId;

    public VoucherSourceBillInfo(String sourceName, Long sourceBillId, Long voucherId) {
        this.sourceName = sourceName;
        this.sourceBillId = sourceBillId;
        this.voucherId = voucherId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public Long getVoucherId() {
        return voucherId;
    }
}
