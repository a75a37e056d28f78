/*
 * How a bank transaction detail was claimed (receredway).
 */
package kd.fi.cas.enums;

public enum ReceredWayEnum {

    // 规则认领
    RULE("1"),
    // 手工认领
    HAND("2"),
    // 手工合并认领
    HANDMERGE("3"),
    // 认领
    CLAIM("4"),
    // 自动匹配
    AUTOMATCH("5"),
    // 反向匹配
    REVERSEMATCH("6");

    private final String value;

    ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
