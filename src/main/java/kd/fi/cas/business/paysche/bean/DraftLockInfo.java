/*
 * Draft bills to lock or release for one source bill, as the draft module's lock service takes them.
 */
package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DraftLockInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 来源单据类型 */
    private String sourceBillType;
    /** 来源单据id */
    private long sourceBillId;
    /** 锁定的票据id */
    private List<Long> lockBillIdList = new ArrayList<>();

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }
}
