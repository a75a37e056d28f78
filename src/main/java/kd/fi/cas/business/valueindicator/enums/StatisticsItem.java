/*
 * Lists the indicator items, each pairing a code with the entity that the query reads, either
 * cas_paybill or cas_recbill. Strategies use getCode both as the query key and as the indicator
 * code of every IndicatBizArgs they emit, and use getEntityName as the entity to query.
 * getItemByCode maps a stored code back to its constant.
 */
package kd.fi.cas.business.valueindicator.enums;

import kd.fi.cas.util.EmptyUtil;

public enum StatisticsItem {

    DOCS_CR_SOURCE_PAYMENT_M("docs_cr_source_payment_m", "cas_paybill"),
    DOCS_CR_SOURCE_PAYMENT_Y("docs_cr_source_payment_y", "cas_paybill"),
    DOCS_CR_SOURCE_RECEIVING_M("docs_cr_source_receiving_m", "cas_recbill"),
    DOCS_CR_SOURCE_RECEIVING_Y("docs_cr_source_receiving_y", "cas_recbill"),
    DOCS_CR_PAYMENT_M("docs_cr_payment_m", "cas_paybill"),
    DOCS_CR_PAYMENT_Y("docs_cr_payment_y", "cas_paybill"),
    DOCS_CR_RECEIVING_M("docs_cr_receiving_m", "cas_recbill"),
    DOCS_CR_RECEIVING_Y("docs_cr_receiving_y", "cas_recbill"),
    APPROVAL_TIMELINESS_PAYMENT_M("approval_timeliness_payment_m", "cas_paybill"),
    APPROVAL_TIMELINESS_PAYMENT_Y("approval_timeliness_payment_y", "cas_paybill"),
    APPROVAL_TIMELINESS_RECEIVING_M("approval_timeliness_receiving_m", "cas_recbill"),
    APPROVAL_TIMELINESS_RECEIVING_Y("approval_timeliness_receiving_y", "cas_recbill"),
    DOCS_ADD_PAYMENT_M("docs_add_payment_m", "cas_paybill"),
    DOCS_ADD_PAYMENT_Y("docs_add_payment_y", "cas_paybill"),
    DOCS_ADD_RECEIVING_M("docs_add_receiving_m", "cas_recbill"),
    DOCS_ADD_RECEIVING_Y("docs_add_receiving_y", "cas_recbill"),
    DOCS_TIMELINESS_PAYMENT_M("docs_timeliness_payment_m", "cas_paybill"),
    DOCS_TIMELINESS_PAYMENT_Y("docs_timeliness_payment_y", "cas_paybill"),
    DOCS_TIMELINESS_RECEIVING_M("docs_timeliness_receiving_m", "cas_recbill"),
    DOCS_TIMELINESS_RECEIVING_Y("docs_timeliness_receiving_y", "cas_recbill"),
    DOCS_TIMELINESS_SUPTIME_PAYMENT_M("docs_timeliness_suptime_payment_m", "cas_paybill"),
    DOCS_TIMELINESS_SUPTIME_PAYMENT_Y("docs_timeliness_suptime_payment_y", "cas_paybill"),
    DOCS_TIMELINESS_SUPTIME_RECEIVING_M("docs_timeliness_suptime_receiving_m", "cas_recbill"),
    DOCS_TIMELINESS_SUPTIME_RECEIVING_Y("docs_timeliness_suptime_receiving_y", "cas_recbill"),
    DOCS_TIMELINESS_SQ_PAYMENT_M("docs_timeliness_sq_payment_m", "cas_paybill"),
    DOCS_TIMELINESS_SQ_PAYMENT_Y("docs_timeliness_sq_payment_y", "cas_paybill"),
    DOCS_TIMELINESS_SQ_RECEIVING_M("docs_timeliness_sq_receiving_m", "cas_recbill"),
    DOCS_TIMELINESS_SQ_RECEIVING_Y("docs_timeliness_sq_receiving_y", "cas_recbill"),
    /**
     * These two codes differ from their constant names because the stored text says paymentbill,
     * so lookups must use the code and not a name built from the constant.
     */
    DOCS_COMPLIANCE_PAYMENT_M("docs_compliance_paymentbill_m", "cas_paybill"),
    DOCS_COMPLIANCE_PAYMENT_Y("docs_compliance_paymentbill_y", "cas_paybill"),
    /**
     * This code contains a capital I, and getItemByCode compares with equals, so the case must
     * match exactly.
     */
    DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_M("docs_compliance_Inconsistent_paymentbill_m", "cas_paybill"),
    DOCS_COMPLIANCE_INCONSISTENT_PAYMENT_Y("docs_compliance_Inconsistent_paymentbill_y", "cas_paybill")
    ,

    TC_RECEIVE_CLAIM_TIME_M("tc_receiveclaim_time_m", "cas_recbill"),
    TC_RECEIVE_CLAIM_TIME_Y("tc_receiveclaim_time_y", "cas_recbill"),
    TC_RECEIVE_CLAIM_PROPORTION_M("tc_receiveclaim_proportion_m", "cas_recbill"),
    TC_RECEIVE_CLAIM_PROPORTION_Y("tc_receiveclaim_proportion_y", "cas_recbill");

    StatisticsItem(String code, String entityName) {
        this.code = code;
        this.entityName = entityName;
    }

    private final String code;

    private final String entityName;

    public String getCode() {
        return code;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code equals the
     * argument; the codes listed here are distinct, so at most one matches. A code that
     * EmptyUtil.isEmpty rejects gives null, and so does an unknown code, so callers must check for
     * null. For example, "docs_add_payment_m" returns DOCS_ADD_PAYMENT_M, while
     * "DOCS_ADD_PAYMENT_M" returns null.
     */
    public static StatisticsItem getItemByCode(String code) {
        if (EmptyUtil.isEmpty(code)) {
            return null;
        }
        for (StatisticsItem item : StatisticsItem.values()) {
            if (code.equals(item.getCode())) {
                return item;
            }
        }
        return null;
    }
}
