/*
 * Types of a counterparty (payertype / payeetype): the entity its id belongs to.
 */
package kd.fi.cas.enums;

public enum AsstActTypeEnum {

    // 内部单位
    COMPANY("bos_org"),
    // 供应商
    SUPPLIER("bd_supplier"),
    // 客户
    CUSTOMER("bd_customer"),
    // 职员
    EMPLOYEE("bos_user");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
