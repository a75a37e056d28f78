/*
 * A charge-back (退单) or delete request from the schedule module: the schedule and payment batch,
 * the payment bills and entries it paid through, the amount to take back and the reason.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class ChargeBackInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 付款计划id */
    private Long payScheId;
    /** 付款批次id */
    private Long batchPayId;
    /** 付款单id */
    private List<Long> payBillIdList;
    /** 付款单分录id */
    private List<Long> payEntryIdList;
    /** 退单金额 */
    private BigDecimal chargeBackAmt;
    /** 退单原因 */
    private String backReason;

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

    public BigDecimal getChargeBackAmt() {
        return chargeBackAmt;
    }

    public void setChargeBackAmt(BigDecimal chargeBackAmt) {
        this.chargeBackAmt = chargeBackAmt;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
