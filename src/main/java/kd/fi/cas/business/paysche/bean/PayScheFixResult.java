/*
 * The answer to one schedule fix: whether it went through, the message when it did not, and the
 * payment bill entries that were emptied and dropped.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.Set;

public class PayScheFixResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 付款计划id */
    private Long payScheId;
    /** 是否成功 */
    private boolean success;
    /** 失败信息 */
    private String message;
    /** 删除的付款单分录id */
    private Set<Long> deletedPayEntryIds;

    public Long getPayScheId() {
        return payScheId;
    }

    public void setPayScheId(Long payScheId) {
        this.payScheId = payScheId;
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

    public Set<Long> getDeletedPayEntryIds() {
        return deletedPayEntryIds;
    }

    public void setDeletedPayEntryIds(Set<Long> deletedPayEntryIds) {
        this.deletedPayEntryIds = deletedPayEntryIds;
    }
}
