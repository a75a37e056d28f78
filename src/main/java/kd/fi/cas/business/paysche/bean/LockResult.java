/*
 * The answer to one bill's draft lock request: whether it succeeded and the draft log line id of
 * each draft id.
 */
package kd.fi.cas.business.paysche.bean;

import java.util.HashMap;
import java.util.Map;

public class LockResult {

    /** 业务单据id */
    private Long sourceBillId;
    private boolean success;
    /** 票据id -> 票据日志id */
    private Map<Long, Long> billIdLogIdMap = new HashMap<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }
}
