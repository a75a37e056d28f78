/*
 * Data sources of the balance report: journals, bank-enterprise balances, or bank-enterprise
 * balances for directly connected accounts and journals for the rest.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

public enum BalDataSourceEnum {

    JOURNAL(1),     // 日记账
    BEI(2),         // 银企
    DIRECTACCT(3);   // 直联账户取银企, 其余取日记账

    private final int value;

    BalDataSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按值取枚举, 无对应值时为 null */
    public static BalDataSourceEnum getEnum(int value) {
        for (BalDataSourceEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
