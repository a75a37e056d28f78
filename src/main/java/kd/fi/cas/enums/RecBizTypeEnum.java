/*
 * Business types of the receiving types (bd_receivingtype "biztype") that change how the cash
 * module treats a receipt entry.
 */
package kd.fi.cas.enums;

public enum RecBizTypeEnum {

    // 代理收款
    AGENT_RECEIVING("agentreceiving");

    private final String value;

    RecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
