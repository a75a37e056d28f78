/*
 * What a balance query asks for: the opening balance, the closing balance, the cumulative debit
 * and credit amounts, or both balances.
 */
package kd.fi.cas.business.balancemodel.service.balance;

public enum BalanceQueryType {

    BEGIN(1),       // 期初
    END(2),         // 期末
    ACCUMULATE(3),  // 累计发生额
    BALANCE(4);      // 余额(期初和期末)

    private final int value;

    BalanceQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按值取枚举, 无对应值时为 null */
    public static BalanceQueryType getEnum(int value) {
        for (BalanceQueryType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
