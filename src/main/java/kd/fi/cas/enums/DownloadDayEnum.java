/*
 * Ranges of business dates a bank statement download covers (downloadDay): the current month, or
 * the last month, three months, half year or year counted back in months.
 */
package kd.fi.cas.enums;

public enum DownloadDayEnum {

    // 本月
    THE_MONTH("0", 0),
    // 最近一个月
    LAST_MONTH("1", 1),
    // 最近三个月
    LAST_THREE_MONTH("3", 3),
    // 最近半年
    HALF_YEAR("6", 6),
    // 最近一年
    YEAR("12", 12);

    private final String value;
    private final int months;

    DownloadDayEnum(String value, int months) {
        this.value = value;
        this.months = months;
    }

    /** 往前推的月数 */
    public int getDay() {
        return months;
    }

    /** 按编码取枚举, 未知编码为 null */
    public static DownloadDayEnum toEnum(String value) {
        for (DownloadDayEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
