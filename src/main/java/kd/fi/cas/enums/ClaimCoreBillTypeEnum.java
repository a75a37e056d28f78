/*
 * Core business bill types a receipt entry can point to (e_corebilltype).
 */
package kd.fi.cas.enums;

public enum ClaimCoreBillTypeEnum {

    // 销售合同
    SALCONTRACT("conm_salcontract"),
    // 销售订单
    SALORDER("sm_salorder"),
    // 财务应收单
    FINARBILL("ar_finarbill");

    private final String value;

    ClaimCoreBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
