/*
 * Sources of a balance in the balance model: the cashier's journals or the bank-enterprise balances
 * the bank reports.
 */
package kd.fi.cas.business.balancemodel.log.enums;

public enum BalanceType {

    JOURNAL(1),     // 日记账
    BEI(2);          // 银企

    private final int value;

    BalanceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按值取枚举, 无对应值时为 null */
    public static BalanceType getEnum(int value) {
        for (BalanceType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
