/*
 * Trade status of a draft log line when a bill locks draft amounts.
 */
package kd.fi.cas.enums;

public enum LogBizStatusEnum {

    // 处理中
    PROCESS("process");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
