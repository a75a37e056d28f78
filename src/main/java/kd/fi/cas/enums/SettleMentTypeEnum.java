/*
 * Settlement type categories of bd_settlementtype (field settlementtype) that the cash module
 * tells apart.
 */
package kd.fi.cas.enums;

public enum SettleMentTypeEnum {

    /** 现金 */
    MONEY("0");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
