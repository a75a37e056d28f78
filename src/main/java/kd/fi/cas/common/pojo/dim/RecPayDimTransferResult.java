/*
 * The answer of the dimension-transfer service for one core bill: whether it succeeded and why
 * not, the merged receipt/payment dimension id, the dimension field keys, and the field values
 * (base-data ids) per core bill entry id, grouped by the core entry they come from.
 */
package kd.fi.cas.common.pojo.dim;

import java.util.List;
import java.util.Map;

public class RecPayDimTransferResult {

    private boolean success;
    private String msg;
    /** 合并维度id */
    private Long recPayDimensionId;
    /** 维度字段标识 */
    private List<String> dimFieldKeys;
    /** 分录标识 -> 核心单据分录id -> 字段标识 -> 基础资料id */
    private Map<String, Map<Long, Map<String, Long>>> entryValue;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getRecPayDimensionId() {
        return recPayDimensionId;
    }

    public void setRecPayDimensionId(Long recPayDimensionId) {
        this.recPayDimensionId = recPayDimensionId;
    }

    public List<String> getDimFieldKeys() {
        return dimFieldKeys;
    }

    public void setDimFieldKeys(List<String> dimFieldKeys) {
        this.dimFieldKeys = dimFieldKeys;
    }

    public Map<String, Map<Long, Map<String, Long>>> getEntryValue() {
        return entryValue;
    }

    public void setEntryValue(Map<String, Map<Long, Map<String, Long>>> entryValue) {
        this.entryValue = entryValue;
    }
}
