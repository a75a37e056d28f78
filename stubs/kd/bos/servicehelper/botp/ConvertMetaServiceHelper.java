/*
 * Stand-in for the host platform's conversion-rule metadata service. The rules are stand-in store
 * records of botp_convertrule (id, sourceentitynumber, targetentitynumber, type, enable = in
 * normal use, inheritpath = ids of the rules it inherits, comma-separated, condition = run
 * condition expression); raw SQL on T_BOTP_ConvertRule reads the same records.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;

public class ConvertMetaServiceHelper {

    /** The rules from the source entity to the target entity, in the order they were stored. */
    public static List<ConvertRuleElement> loadRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter filter = new QFilter("sourceentitynumber", "=", sourceEntity).and("targetentitynumber", "=", targetEntity);
        for (DynamicObject record : Query.find("botp_convertrule", filter.toArray())) {
            ConvertRuleElement rule = new ConvertRuleElement();
            rule.setId(record.getString("id"));
            rule.setSourceEntityNumber(sourceEntity);
            rule.setTargetEntityNumber(targetEntity);
            rule.setNormual(record.getBoolean("enable"));
            CRCondition condition = new CRCondition();
            condition.setExpression(record.getString("condition"));
            rule.setRunCondition(condition);
            rules.add(rule);
        }
        return rules;
    }
}
