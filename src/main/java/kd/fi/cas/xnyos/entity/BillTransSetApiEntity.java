/*
 * 互联互通：接收方的操作配置。One operation of a transfer setting that the receiving tenant runs, through
 * its operation API, on the bills transferred there.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;

public class BillTransSetApiEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String targetBillType;
    private String opKey;

    public BillTransSetApiEntity() {
    }

    public BillTransSetApiEntity(String targetBillType, String opKey) {
        this.targetBillType = targetBillType;
        this.opKey = opKey;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
