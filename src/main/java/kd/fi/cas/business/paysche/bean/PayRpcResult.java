/*
 * The answer of a payment-schedule call: success and message, and for a push the payment bill and
 * entry that pay the schedule; for a charge-back or delete the payment bill entries dropped.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.Set;

public class PayRpcResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 付款计划id */
    private Long scheId;
    /** 是否成功 */
    private boolean success;
    /** 失败信息 */
    private String message;
    /** 付款单id */
    private Long payBillId;
    /** 付款单编号 */
    private String payBillNo;
    /** 付款单分录id */
    private Long payBillEntryId;
    /** 删除的付款单分录id */
    private Set<Long> deletedPayEntryIds;

    public Long getScheId() {
        return scheId;
    }

    public void setScheId(Long scheId) {
        this.scheId = scheId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getPayBillNo() {
        return payBillNo;
    }

    public void setPayBillNo(String payBillNo) {
        this.payBillNo = payBillNo;
    }

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public Set<Long> getDeletedPayEntryIds() {
        return deletedPayEntryIds;
    }

    public void setDeletedPayEntryIds(Set<Long> deletedPayEntryIds) {
        this.deletedPayEntryIds = deletedPayEntryIds;
    }
}
