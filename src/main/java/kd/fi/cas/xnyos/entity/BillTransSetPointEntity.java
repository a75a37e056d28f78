/*
 * 互联互通：接收方的转单配置。One push of a transfer setting: the bills are converted into bills of
 * the target entity in the receiving tenant.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;

public class BillTransSetPointEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String targetBillType;

    public BillTransSetPointEntity() {
    }

    public BillTransSetPointEntity(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }
}
