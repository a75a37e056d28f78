/*
 * Bill status values of the cash bills (billstatus): saved, submitted, audited, paid.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each constant wraps the one-letter code stored in billstatus, from A (saved) to D (paid).
 */
public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    PAY("D");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 状态名称 */
    public static String getName(String value) {
        // Each check calls equals on the constant's code, so a null argument does not throw; for
        // example "C" returns the audited name.
        if (SAVE.value.equals(value)) {
            return ResManager.loadKDString("暂存", "BillStatusEnum_0", "fi-cas-common");
        }
        if (SUBMIT.value.equals(value)) {
            return ResManager.loadKDString("已提交", "BillStatusEnum_1", "fi-cas-common");
        }
        if (AUDIT.value.equals(value)) {
            return ResManager.loadKDString("已审核", "BillStatusEnum_2", "fi-cas-common");
        }
        if (PAY.value.equals(value)) {
            return ResManager.loadKDString("已付款", "BillStatusEnum_3", "fi-cas-common");
        }
        // Any code other than A to D, null included, gives null rather than a name.
        return null;
    }
}
