/*
 * The operations a bill writes back to its source bill with; the value is the text a stored
 * write-back task or configuration names (operation).
 */
package kd.fi.cas.business.writeback.consts;

public enum WriteBackOperateEnum {

    // 付款
    PAY("pay"),
    // 取消付款
    CANCELPAY("cancelpay"),
    // 删除
    DELETE("delete"),
    // 退票
    CHARGEBACK("chargeback"),
    // 收款
    RECEIVE("receive");

    private final String value;

    WriteBackOperateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
