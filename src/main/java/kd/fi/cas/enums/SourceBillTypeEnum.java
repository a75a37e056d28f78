/*
 * Source bill types of a journal entry (sourcebilltype): the entity a journal was booked from.
 */
package kd.fi.cas.enums;

public enum SourceBillTypeEnum {

    VOUCHER("gl_voucher");  // 凭证

    private final String value;

    SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
