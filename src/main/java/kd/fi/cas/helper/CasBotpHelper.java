/*
 * Bill conversion (BOTP) of cash bills: whether a conversion rule's run condition holds for a
 * bill, and the push of one bill to a target entity by a rule (the target bills are new and not
 * saved; their links to the source are kept on them).
 */
package kd.fi.cas.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.cas.util.ConditionFactory;

public class CasBotpHelper {

    /** 规则启用条件是否满足: a rule without a condition holds for every bill. */
    public static boolean matchDefaultRuleCondition(ConvertRuleElement rule, String entityName, DynamicObject bill) {
        ConditionFactory factory = new ConditionFactory();
        factory.init(rule.getRunCondition(), entityName);
        List<String> fields = factory.getAllFields(rule.getRunCondition());
        return factory.isMatchCondition(factory.convertToPlainObject(bill, fields));
    }

    /** 按规则下推: the target bills made from the bill. */
    public static DynamicObject[] push(DynamicObject bill, String targetEntity, String ruleId) {
        List<DynamicObject> targets = ConvertServiceHelper.push(ruleId, targetEntity, bill);
        return targets == null ? new DynamicObject[0] : targets.toArray(new DynamicObject[0]);
    }
}
