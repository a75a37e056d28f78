/*
 * Bill numbers of the cash module from the host's code rules.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    /**
     * 按编码规则生成单据编号；没有编码规则时为空
     *
     * @param entity 单据标识
     * @param bill   单据
     * @param orgId  组织id，为空时取单据的组织
     * @param ruleId 预留
     */
    public static String generateNumber(String entity, DynamicObject bill, String orgId, String ruleId) {
        if (orgId == null && bill.getDynamicObject("org") != null) {
            orgId = String.valueOf(bill.getDynamicObject("org").getPkValue());
        }
        return CodeRuleServiceHelper.getNumber(entity, bill, orgId);
    }
}
