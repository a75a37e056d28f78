/*
 * Stand-in for the host platform's query filter: (property, operator, value) leaves, or an
 * expression from QFilter.of, joined by and / or. The stand-in evaluates it on stored records:
 * dotted paths go through references and entry rows (an entry that the query does not bind
 * matches when any of its rows does). "and" binds tighter than "or", as in SQL. A property that
 * is a number ("1" = 1) is that number, as in SQL.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Expr;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] params;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
        this.expression = null;
        this.params = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.params = params;
    }

    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter out = expression != null ? new QFilter(expression, params) : new QFilter(property, cp, value);
        for (Object[] nest : nests) {
            out.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return out;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The paths this filter (and its nested ones) reads. */
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        if (expression != null) {
            out.addAll(Expr.names(expression));
        } else {
            out.add(property);
        }
        nests.forEach(n -> out.addAll(((QFilter) n[1]).paths()));
        return out;
    }

    /** Stand-in evaluation on a stored record with the bound entry rows. */
    public boolean test(DynamicObject record, Map<String, DynamicObject> bound) {
        boolean result = false;
        boolean group = testSelf(record, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record, bound);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                result = result || group;
                group = next;
            }
        }
        return result || group;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject record, Map<String, DynamicObject> bound) {
        if (expression != null) {
            if (expression.trim().replace(" ", "").equals("1=1")) {
                return true;
            }
            Object r = Expr.parse(expression, params).eval(name -> {
                List<Object> vs = Store.resolve(record, name, bound);
                return vs.isEmpty() ? null : vs.get(0);
            });
            return Boolean.TRUE.equals(r);
        }
        if (property.matches("\\d+")) {
            return leaf(Long.valueOf(property));
        }
        for (Object v : Store.resolve(record, property, bound)) {
            if (leaf(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean leaf(Object v) {
        switch (cp) {
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return v != null && items().stream().anyMatch(i -> Values.equal(v, i));
            case "not in":
                return v == null || items().stream().noneMatch(i -> Values.equal(v, i));
            default:
                if (value instanceof Collection || (value != null && value.getClass().isArray())) {
                    boolean any = items().stream().anyMatch(i -> Values.equal(v, i));
                    return "=".equals(cp) ? any : !any;
                }
                return Values.compare(v, cp, value);
        }
    }

    private List<Object> items() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> out = new ArrayList<>();
            for (long l : (long[]) value) {
                out.add(l);
            }
            return out;
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    /** The filter as JSON text: property, compare and value, or the expression, and the nested ones. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(serialized());
    }

    private Map<String, Object> serialized() {
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        if (expression != null) {
            out.put("expression", expression);
        } else {
            out.put("property", property);
            out.put("cp", cp);
            out.put("value", value);
        }
        List<Object> nested = new ArrayList<>();
        for (Object[] nest : nests) {
            Map<String, Object> n = ((QFilter) nest[1]).serialized();
            n.put("op", nest[0]);
            nested.add(n);
        }
        if (!nested.isEmpty()) {
            out.put("nests", nested);
        }
        return out;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression : property + " " + cp + " " + value);
        nests.forEach(n -> sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')'));
        return sb.toString();
    }
}
