/*
 * Bill numbers of the cash module from the host's coding-rule service: the number the rule of the
 * entity gives for the bill, or the default number when the rule gives none.
 */
package kd.fi.cas.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.fi.cas.util.EmptyUtil;

public class CodeRuleHelper {

    /**
     * 按编码规则生成单据编号
     */
    public static String generateNumber(String entityKey, DynamicObject dataEntity, String orgId, String defaultNumber) {
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
        String number = codeRuleService.getNumber(entityKey, dataEntity, orgId);
        return EmptyUtil.isBlank(number) ? defaultNumber : number;
    }
}
