/*
 * Bill numbers of the cash module from the host's coding-rule service; when the service gives no
 * number, the caller's default number is used.
 */
package kd.fi.cas.helper;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.fi.cas.util.EmptyUtil;

public class CodeRuleHelper {

    /** 按编码规则生成单据编号 */
    public static String generateNumber(String entityKey, DynamicObject dataEntity, String orgId, String defaultNumber) {
        ICodeRuleService service = ServiceFactory.getService(ICodeRuleService.class);
        String number = service == null ? null : service.getNumber(entityKey, dataEntity, orgId);
        return EmptyUtil.isBlank(number) ? defaultNumber : number;
    }
}
