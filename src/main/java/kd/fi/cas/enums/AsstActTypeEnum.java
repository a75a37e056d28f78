/*
 * Counterparty types of the cash bills (payeetype / payertype): the entity the payee or payer id
 * belongs to, and its display name.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum AsstActTypeEnum {

    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer"),
    COMPANY("bos_org"),
    // 职员
    EMPLOYEE("bos_user"),
    // 其他
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** 往来类型名称 */
    public String getName() {
        switch (this) {
            case SUPPLIER:
                return ResManager.loadKDString("供应商", "AsstActTypeEnum_0", "fi-cas-common");
            case CUSTOMER:
                return ResManager.loadKDString("客户", "AsstActTypeEnum_1", "fi-cas-common");
            case COMPANY:
                return ResManager.loadKDString("公司", "AsstActTypeEnum_2", "fi-cas-common");
            case EMPLOYEE:
                return ResManager.loadKDString("职员", "AsstActTypeEnum_3", "fi-cas-common");
            default:
                return ResManager.loadKDString("其他", "AsstActTypeEnum_4", "fi-cas-common");
        }
    }

    /** 往来类型名称 of a type value; "" for an unknown value. */
    public static String getName(String value) {
        for (AsstActTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type.getName();
            }
        }
        return "";
    }
}
