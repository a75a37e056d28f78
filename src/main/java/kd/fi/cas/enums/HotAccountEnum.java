/*
 * Hot-account marks of a bill (hotaccount): the reversed original and its reversing copy.
 */
package kd.fi.cas.enums;

public enum HotAccountEnum {

    // 被冲销的原单
    HOTEDBILL("1"),
    // 冲销生成的单据
    HOTBILL("2");

    private final String value;

    HotAccountEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
