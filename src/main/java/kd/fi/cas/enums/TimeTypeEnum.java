/*
 * How a balance report is cut: by a date range or by accounting periods.
 */
package kd.fi.cas.enums;

public enum TimeTypeEnum {

    BYDATE(1),      // 按日期
    BYPERIOD(2);     // 按期间

    private final int value;

    TimeTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** 按值取枚举, 无对应值时为 null */
    public static TimeTypeEnum getEnum(int value) {
        for (TimeTypeEnum item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
