/*
 * What happened to a bill that the balance model is told about.
 */
package kd.fi.cas.business.balancemodel.log.enums;

public enum OperateType {

    ADD("add");     // 新增

    private final String value;

    OperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
