/*
 * Counterparty types of the cash bills (payeetype / payertype): the entity the payee or payer id
 * belongs to.
 */
package kd.fi.cas.enums;

public enum AsstActTypeEnum {

    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    COMPANY("bos_org"),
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
