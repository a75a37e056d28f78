/*
 * Stand-in for the host platform's code-rule service: a bill number from the code rule of the
 * entity, a stand-in store record of bos_coderule (entity, prefix, seq = the last number given,
 * length = digits); each number takes the next seq. An entity without a rule gives null.
 */
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {

    public static synchronized String getNumber(String entity, DynamicObject bill, String orgId) {
        List<DynamicObject> rules = Query.find("bos_coderule", new QFilter[]{new QFilter("entity", "=", entity)});
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = Store.copy(rules.get(0));
        long seq = rule.getLong("seq") + 1;
        rule.set("seq", seq);
        Store.save(rule);
        int length = Math.max(rule.getInt("length"), 1);
        return rule.getString("prefix") + String.format("%0" + length + "d", seq);
    }
}
