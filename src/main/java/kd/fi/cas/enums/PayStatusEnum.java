/*
 * Payment status of a payment application's payment detail (entry_paystatus): unpaid, paying,
 * arranged, cancelled. "E" (re-arranged) is named by its callers as text.
 */
package kd.fi.cas.enums;

public enum PayStatusEnum {

    // 未付款
    UNPAID("A"),
    // 付款中
    PAYING("B"),
    // 已排款
    ARRANGED("D"),
    // 已取消
    CLANCEL("F");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
