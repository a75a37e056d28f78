/*
 * Status values of bank accounts (acctstatus).
 */
package kd.fi.cas.enums;

public enum BankAcctStatusEnum {

    CLOSED("closed"),
    // 正常
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
