/*
 * Account categories of a balance query: all accounts, cash accounts, bank accounts (journal),
 * and bank-enterprise balances of bank accounts.
 */
package kd.fi.cas.enums;

public enum CategoryEnum {

    ALL(0),     // 全部
    CASH(1),    // 现金
    BANK(2),    // 银行
    BEI(3);      // 银企

    private final int value;

    CategoryEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按值取枚举, 无对应值时为 null */
    public static CategoryEnum getEnum(int value) {
        for (CategoryEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
