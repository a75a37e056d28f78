/*
 * Kinds of settlement type (bd_settlementtype.settlementtype): cash, checks, drafts, promissory
 * notes, collection, business and bank transfers, and virtual settlement, which books no journal.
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
    VIRTUAL("14");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
