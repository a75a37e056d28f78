/*
 * Tests a saved condition (CRCondition: an expression over a bill's fields) against a bill: the
 * fields the expression reads are copied from the bill into a plain object of the bill's entity,
 * following references and taking an entry's first row, and the expression is evaluated on it by
 * the host's formula engine. A blank condition matches every bill.
 */
package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.formula.FormulaEvaluator;

public class ConditionFactory {

    private CRCondition condition;
    private String entityName;

    public void init(CRCondition condition, String entityName) {
        this.condition = condition;
        this.entityName = entityName;
    }

    /** 条件引用的字段 (dotted paths such as settletype.number) */
    public List<String> getAllFields(CRCondition condition) {
        String expression = condition == null ? null : condition.getExpression();
        return StringUtils.isEmpty(expression) ? new ArrayList<>() : FormulaEvaluator.variables(expression);
    }

    /** 只含条件字段的平面对象: each field path keeps its value on the bill. */
    public DynamicObject convertToPlainObject(DynamicObject bill, List<String> fields) {
        DynamicObject plain = new DynamicObject(new DynamicObjectType(entityName));
        for (String field : fields) {
            plain.set(field, valueOf(bill, field.split("\\.")));
        }
        return plain;
    }

    /** 是否满足条件 */
    public boolean isMatchCondition(DynamicObject plain) {
        String expression = condition == null ? null : condition.getExpression();
        if (StringUtils.isEmpty(expression)) {
            return true;
        }
        Map<String, Object> values = new HashMap<>();
        for (String field : getAllFields(condition)) {
            values.put(field, plain.get(field));
        }
        return Boolean.TRUE.equals(FormulaEvaluator.evaluate(expression, values));
    }

    private static Object valueOf(DynamicObject obj, String[] path) {
        Object value = obj;
        for (String name : path) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                value = rows.isEmpty() ? null : rows.get(0);
            }
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }
}
