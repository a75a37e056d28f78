/*
 * Which amount of a receipt bill the others are worked out from (org parameter cs117).
 */
package kd.fi.cas.enums;

public enum RecAmtTypeEnum {

    // 以应收金额为准
    RECEIVABLEAMT("1");

    private final String value;

    RecAmtTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
