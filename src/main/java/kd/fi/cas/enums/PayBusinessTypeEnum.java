/*
 * Business types of cash payment bills (businesstype): cash deposited into the bank, or cash drawn
 * from it.
 */
package kd.fi.cas.enums;

public enum PayBusinessTypeEnum {

    CASHIN("cashin"),
    CASHOUT("cashout"),
    /** 钱包充值 */
    WALLETUP("walletup");

    private final String value;

    PayBusinessTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
