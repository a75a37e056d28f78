/*
 * Record codes of the rows of an automatic matching result (cas_autocalresult entry "record"):
 * which kind of document a row stands for, and the entity its billid belongs to.
 */
package kd.fi.cas.enums;

public enum AutoMatchBillTypeEnum {

    // 交易明细
    TransDetail("0", "bei_transdetail_cas"),
    // 收款单
    RECBILL("1", "cas_recbill"),
    // 付款单
    PAYBILL("2", "cas_paybill"),
    // 代发单
    AGENTPAYBILL("3", "cas_agentpaybill"),
    // 资金上划单
    TRANSUP("4", "fca_transupbill"),
    // 资金下拨单
    TRANSDOWN("5", "fca_transdownbill"),
    // 结算中心付款处理单
    SETTLECENTERPAY("6", "ifm_settlecenterpaybill"),
    // 外币兑换单
    EXCHANGEBILL("7", "cas_exchangebill");

    private final String value;
    private final String billEntity;

    AutoMatchBillTypeEnum(String value, String billEntity) {
        this.value = value;
        this.billEntity = billEntity;
    }

    public String getValue() {
        return value;
    }

    public String getBillEntity() {
        return billEntity;
    }

    /** The type of a record code, or null for an unknown code. */
    public static AutoMatchBillTypeEnum getByValue(String value) {
        for (AutoMatchBillTypeEnum type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
