/*
 * Claim status of a bank transaction detail (receredtype).
 */
package kd.fi.cas.enums;

public enum ReceredtypeEnum {

    // 已入账
    ACCOUNTED("4");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
