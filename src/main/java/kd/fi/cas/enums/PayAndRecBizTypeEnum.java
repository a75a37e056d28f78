/*
 * Business types of the receiving and payment types (biztype) that the cash module treats apart.
 */
package kd.fi.cas.enums;

public enum PayAndRecBizTypeEnum {

    // 结算中心代收：内部公司收款待结算
    SETTLCENTER_COLLECT("108"),
    // 资金上划
    FUNDS_UP("fundsup");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
