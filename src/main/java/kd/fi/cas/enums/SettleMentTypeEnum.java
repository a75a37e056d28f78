/*
 * Kinds of settlement type (bd_settlementtype.settlementtype): cash, checks, drafts, promissory
 * notes, collection, business and bank transfers, letters of credit received (credit) and opened
 * (credit open), and virtual settlement, which books no journal.
 */
package kd.fi.cas.enums;

public enum SettleMentTypeEnum {

    MONEY("0"),
    CHECK("1"),
    DRAFT("2"),
    PROMISSORY("3"),
    COLLECT("4"),
    BUSINESS("5"),
    BANK("6"),
    // 信用证（来证）
    CREDIT("7"),
    // 信用证（开证）
    CREDITOPEN("8"),
    VIRTUAL("14");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
