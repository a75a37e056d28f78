/*
 * Match flags of bills and bank flows (matchflag): none, some, all matched, no match needed, and
 * an error (a counterpart flow matched where none belongs).
 */
package kd.fi.cas.enums;

public enum AutoMatchFlagEnum {

    NONE("0"),
    SOME("1"),
    ALL("2"),
    NONEED("3"),
    ERROR("4");

    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
