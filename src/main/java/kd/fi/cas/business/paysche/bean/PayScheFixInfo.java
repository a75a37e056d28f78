/*
 * A fix (调整) of a payment schedule that was already pushed: the schedule, the payment bills and
 * entries that pay it, and the amount by which its payment is lowered.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class PayScheFixInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 付款计划id */
    private Long payScheId;
    /** 付款批次id */
    private Long batchPayId;
    /** 付款单id */
    private List<Long> payBillIdList;
    /** 付款单分录id */
    private List<Long> payEntryIdList;
    /** 调减金额 */
    private BigDecimal fixAmt;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
    }

    public Long getBatchPayId() {
        return batchPayId;
    }

    public void setBatchPayId(Long batchPayId) {
        this.batchPayId = batchPayId;
    }

    public List<Long> getPayBillIdList() {
        return payBillIdList;
    }

    public void setPayBillIdList(List<Long> payBillIdList) {
        this.payBillIdList = payBillIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public void setPayEntryIdList(List<Long> payEntryIdList) {
        this.payEntryIdList = payEntryIdList;
    }

    public BigDecimal getFixAmt() {
        return fixAmt;
    }

    public void setFixAmt(BigDecimal fixAmt) {
        this.fixAmt = fixAmt;
    }
}
