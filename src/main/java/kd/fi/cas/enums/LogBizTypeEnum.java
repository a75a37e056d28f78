/*
 * Trade kind of a draft log line when a bill locks draft amounts.
 */
package kd.fi.cas.enums;

public enum LogBizTypeEnum {

    // 背书
    ENDORSE("endorse");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
