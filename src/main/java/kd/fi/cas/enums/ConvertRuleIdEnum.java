/*
 * Ids of the preset conversion rules (botp) from payment bills to receipt bills that the cash
 * module picks out or leaves out by id.
 */
package kd.fi.cas.enums;

public enum ConvertRuleIdEnum {

    // 资金上划付款单生成收款单
    RULE_TRANSUP_PAY_REC("cas_paybill_recbill_transup"),
    // 付款单自动重记生成收款单
    AUTO_RENOTE_PAY_REV("cas_paybill_recbill_renote"),
    // 收付协同：付款单生成收款单
    RULE_PAY_TO_REC_COORDINATION("cas_paybill_recbill_coordination");

    private final String ruleId;

    ConvertRuleIdEnum(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
