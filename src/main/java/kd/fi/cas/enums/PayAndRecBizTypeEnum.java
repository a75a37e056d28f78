/*
 * Business types of the payment and receiving types (bd_paymenttype / bd_receivingtype
 * "biztype") that change how the cash module treats a bill.
 */
package kd.fi.cas.enums;

public enum PayAndRecBizTypeEnum {

    // 资金上划
    FUNDS_UP("fundsup");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
