/*
 * The link of one pushed payment bill entry to the payment schedule it pays: what the push
 * returns to the schedule module.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;

public class PushLinkInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 付款单id */
    private Long payBillId;
    /** 付款单分录id */
    private Long payBillEntryId;
    /** 付款计划id */
    private Long payScheId;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }
}
