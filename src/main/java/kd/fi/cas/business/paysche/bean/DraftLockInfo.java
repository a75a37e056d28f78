/*
 * A lock request of one bill for the draft amounts it uses: the bill's entity, number and id and
 * one sub-request per draft; or the drafts to lock or release as a whole (lockBillIdList).
 */
package kd.fi.cas.business.paysche.bean;

import java.util.ArrayList;
import java.util.List;

public class DraftLockInfo {

    /** 业务单据类型 */
    private String sourceBillType;
    /** 业务单据编号 */
    private String bizBillNo;
    /** 业务单据id */
    private long sourceBillId;
    /** 票据锁定明细 */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();
    /** 锁定/解锁的票据id */
    private List<Long> lockBillIdList = new ArrayList<>();

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }
}
