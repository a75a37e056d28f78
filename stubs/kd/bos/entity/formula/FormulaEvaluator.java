/*
 * Stand-in for the host platform's formula engine: the variables a condition expression reads, and
 * its value for given variable values (comparisons, and / or / not, in, like, is null, arithmetic).
 */
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Expr;

public class FormulaEvaluator {

    public static List<String> variables(String expression) {
        return new ArrayList<>(new LinkedHashSet<>(Expr.names(expression)));
    }

    public static Object evaluate(String expression, Map<String, Object> values) {
        return Expr.parse(expression).eval(values::get);
    }
}
