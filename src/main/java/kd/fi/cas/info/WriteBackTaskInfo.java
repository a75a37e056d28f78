/*
 * One bill to write back in a batch: its id and entity, the source entity it writes back to, and
 * the parameters the consumer reads. The payment-schedule values are those the parameters carry,
 * with the defaults the write-back service uses when an operation sets none.
 */
package kd.fi.cas.info;

import java.io.Serializable;
import java.util.Map;

public class WriteBackTaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;

    private String dataEntity;

    private String sourceEntity;

    private Map<String, Object> param;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(String dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    // 是否付款排程回写
    public Object getIsPayScheBack() {
        return paramValue("isPayScheBack", "false");
    }

    // 付款排程释放金额
    public Object getPayScheRelease() {
        return paramValue("payScheRelease", "");
    }

    // 付款排程操作类型
    public Object getPayScheOPType() {
        return paramValue("payScheOPType", "");
    }

    // 删除的付款申请单id
    public Object getDelPayApplyBillIds() {
        return paramValue("delPayApplyBillIds", "");
    }

    private Object paramValue(String key, Object defaultValue) {
        Object value = param == null ? null : param.get(key);
        return value == null ? defaultValue : value;
    }
}
