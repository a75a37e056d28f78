/*
 * Stand-in for the host platform's expression engine: parses and evaluates the small expression
 * language that the module writes in QFilter.of and in kd.bos.algo DataSet filter / select /
 * addField: columns or dotted paths, literals, arithmetic, comparisons, and / or / not,
 * is [not] null, [not] in, like, case when, and the functions TO_CHAR, TO_DATE and DATEDIF.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Parses an expression string into a tree of Node lambdas that are evaluated later against a name
 * resolver, so one parse can be evaluated against many rows. The text is first split into tokens,
 * then read by recursive descent that consumes tokens through the pos field, with precedence from
 * lowest to highest: or, and, not, comparison, additive, multiplicative, unary and primary. Each
 * "?" placeholder takes the next entry of params in order through paramIndex. Arithmetic yields
 * null if either operand is null, and joins the two as text for "+" when either side is a String.
 * Otherwise it gives a long when both operands are integral and the operator is not division, and
 * a BigDecimal in every other case. The static helpers splitAlias, splitTopLevel and names work on
 * raw text for select lists without building a tree.
 */
public final class Expr {

    /** Parsed node: evaluates against a name resolver. */
    public interface Node {
        Object eval(Function<String, Object> names);
    }

    private final List<String> tokens;
    private final Object[] params;
    private int pos;
    private int paramIndex;

    private Expr(String text, Object[] params) {
        this.tokens = tokenize(text);
        this.params = params == null ? new Object[0] : params;
    }

    public static Node parse(String text, Object... params) {
        Expr parser = new Expr(text, params);
        Node node = parser.orExpr();
        if (parser.pos < parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "' in: " + text);
        }
        return node;
    }

    /** Splits "expr [as] alias" into {expr, alias}; alias is null when there is none. */
    public static String[] splitAlias(String item) {
        List<String> t = tokenize(item.trim());
        int n = t.size();
        if (n >= 3 && "as".equalsIgnoreCase(t.get(n - 2)) && isIdent(t.get(n - 1))) {
            return new String[]{join(t.subList(0, n - 2)), t.get(n - 1)};
        }
        if (n >= 2 && isIdent(t.get(n - 1))) {
            String prev = t.get(n - 2);
            if (isIdent(prev) || ")".equals(prev) || prev.startsWith("'") || Character.isDigit(prev.charAt(0))) {
                if (!isKeyword(prev) || "null".equalsIgnoreCase(prev)) {
                    return new String[]{join(t.subList(0, n - 1)), t.get(n - 1)};
                }
            }
        }
        return new String[]{item.trim(), null};
    }

    /** Splits a comma separated list at top level (outside parentheses and quotes). */
    public static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                parts.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start).trim();
        if (!last.isEmpty()) {
            parts.add(last);
        }
        return parts;
    }

    /** The column names an expression reads. */
    public static List<String> names(String text) {
        List<String> out = new ArrayList<>();
        List<String> t = tokenize(text);
        for (int i = 0; i < t.size(); i++) {
            String s = t.get(i);
            boolean call = i + 1 < t.size() && "(".equals(t.get(i + 1));
            if (isIdent(s) && !isKeyword(s) && !call) {
                out.add(s);
            }
        }
        return out;
    }

    private static String join(List<String> t) {
        StringBuilder sb = new StringBuilder();
        for (String s : t) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(s);
        }
        return sb.toString();
    }

    private static boolean isKeyword(String s) {
        switch (s.toLowerCase(Locale.ROOT)) {
            case "and": case "or": case "not": case "is": case "null": case "in": case "like":
            case "as": case "true": case "false": case "case": case "when": case "then": case "else": case "end":
                return true;
            default:
                return false;
        }
    }

    private static boolean isIdent(String s) {
        char c = s.charAt(0);
        return Character.isLetter(c) || c == '_';
    }

    private static List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                while (j < text.length()) {
                    if (text.charAt(j) == '\'') {
                        if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.add(text.substring(i, Math.min(j + 1, text.length())));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < text.length() && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(text.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < text.length() && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_' || text.charAt(j) == '.')) {
                    j++;
                }
                out.add(text.substring(i, j));
                i = j;
            } else {
                String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if ("==".equals(two) || "!=".equals(two) || "<>".equals(two) || "<=".equals(two) || ">=".equals(two)) {
                    out.add(two);
                    i += 2;
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            }
        }
        return out;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String s) {
        String p = peek();
        if (p != null && p.equalsIgnoreCase(s)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            throw new IllegalArgumentException("expected '" + s + "' at " + peek() + " in " + tokens);
        }
    }

    private Node orExpr() {
        Node left = andExpr();
        while (accept("or")) {
            Node l = left;
            Node r = andExpr();
            left = n -> truth(l.eval(n)) || truth(r.eval(n));
        }
        return left;
    }

    private Node andExpr() {
        Node left = notExpr();
        while (accept("and")) {
            Node l = left;
            Node r = notExpr();
            left = n -> truth(l.eval(n)) && truth(r.eval(n));
        }
        return left;
    }

    private Node notExpr() {
        if (accept("not")) {
            Node inner = notExpr();
            return n -> !truth(inner.eval(n));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String op = peek();
        if (op == null) {
            return left;
        }
        if (accept("is")) {
            boolean not = accept("not");
            expect("null");
            return n -> (left.eval(n) == null) != not;
        }
        boolean not = false;
        if ("not".equalsIgnoreCase(op) && pos + 1 < tokens.size()
                && ("in".equalsIgnoreCase(tokens.get(pos + 1)) || "like".equalsIgnoreCase(tokens.get(pos + 1)))) {
            pos++;
            not = true;
        }
        boolean negate = not;
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            if (!accept(")")) {
                do {
                    items.add(additive());
                } while (accept(","));
                expect(")");
            }
            return n -> {
                Object v = left.eval(n);
                if (v == null) {
                    return negate;
                }
                boolean found = false;
                for (Node item : items) {
                    Object iv = item.eval(n);
                    if (iv instanceof Iterable) {
                        for (Object o : (Iterable<?>) iv) {
                            found |= Values.equal(v, o);
                        }
                    } else {
                        found |= Values.equal(v, iv);
                    }
                }
                return found != negate;
            };
        }
        if (accept("like")) {
            Node pattern = additive();
            return n -> {
                Object v = left.eval(n);
                Object p = pattern.eval(n);
                return v != null && p != null && Values.like(v.toString(), p.toString()) != negate;
            };
        }
        switch (op) {
            case "=": case "==": case "!=": case "<>": case "<": case "<=": case ">": case ">=":
                pos++;
                // "= null" reads as "is null" (and "!= null" as "is not null"), as the filters ask
                boolean unequal = "!=".equals(op) || "<>".equals(op);
                if ((unequal || op.startsWith("=")) && accept("null")) {
                    return n -> (left.eval(n) == null) != unequal;
                }
                Node right = additive();
                return n -> Values.compare(left.eval(n), op, right.eval(n));
            default:
                return left;
        }
    }

    private Node additive() {
        Node left = multiplicative();
        while (true) {
            String op = peek();
            if ("+".equals(op) || "-".equals(op)) {
                pos++;
                Node l = left;
                Node r = multiplicative();
                left = n -> arith(l.eval(n), op, r.eval(n));
            } else {
                return left;
            }
        }
    }

    private Node multiplicative() {
        Node left = unary();
        while (true) {
            String op = peek();
            if ("*".equals(op) || "/".equals(op)) {
                pos++;
                Node l = left;
                Node r = unary();
                left = n -> arith(l.eval(n), op, r.eval(n));
            } else {
                return left;
            }
        }
    }

    private Node unary() {
        if (accept("-")) {
            Node inner = unary();
            return n -> arith(0, "-", inner.eval(n));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("unexpected end of expression");
        }
        pos++;
        if ("(".equals(t)) {
            Node inner = orExpr();
            expect(")");
            return inner;
        }
        if ("case".equalsIgnoreCase(t)) {
            return caseWhen();
        }
        if ("?".equals(t)) {
            Object value = params[paramIndex++];
            return n -> value;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return n -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object num = t.contains(".") ? new BigDecimal(t) : (Object) Integer.valueOf(t);
            return n -> num;
        }
        if ("null".equalsIgnoreCase(t)) {
            return n -> null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            Boolean b = Boolean.valueOf(t.toLowerCase(Locale.ROOT));
            return n -> b;
        }
        if (accept("(")) {
            List<Node> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(orExpr());
                } while (accept(","));
                expect(")");
            }
            return function(t.toUpperCase(Locale.ROOT), args);
        }
        return n -> n.apply(t);
    }

    /** case when c1 then v1 [when ...] [else v] end: the value of the first true condition. */
    private Node caseWhen() {
        List<Node[]> branches = new ArrayList<>();
        while (accept("when")) {
            Node cond = orExpr();
            expect("then");
            branches.add(new Node[]{cond, orExpr()});
        }
        Node otherwise = accept("else") ? orExpr() : n -> null;
        expect("end");
        return n -> {
            for (Node[] b : branches) {
                if (truth(b[0].eval(n))) {
                    return b[1].eval(n);
                }
            }
            return otherwise.eval(n);
        };
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "TO_CHAR":
                return n -> {
                    Object v = args.get(0).eval(n);
                    if (v == null) {
                        return null;
                    }
                    if (v instanceof Date) {
                        return new SimpleDateFormat(String.valueOf(args.get(1).eval(n))).format((Date) v);
                    }
                    return v.toString();
                };
            case "TO_DATE":
                return n -> {
                    Object v = args.get(0).eval(n);
                    if (v == null || v instanceof Date) {
                        return v;
                    }
                    try {
                        return new SimpleDateFormat(String.valueOf(args.get(1).eval(n))).parse(v.toString());
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                };
            case "DATEDIF":
                return n -> {
                    Object a = args.get(0).eval(n);
                    Object b = args.get(1).eval(n);
                    if (!(a instanceof Date) || !(b instanceof Date)) {
                        return null;
                    }
                    long millis = ((Date) b).getTime() - ((Date) a).getTime();
                    return TimeUnit.MILLISECONDS.toDays(millis);
                };
            default:
                throw new IllegalArgumentException("function not supported by the stand-in: " + name);
        }
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && !"0".equals(v.toString()) && !"false".equalsIgnoreCase(v.toString());
    }

    private static Object arith(Object a, String op, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return a.toString() + b;
        }
        BigDecimal x = Values.toDecimal(a);
        BigDecimal y = Values.toDecimal(b);
        BigDecimal r;
        switch (op) {
            case "+": r = x.add(y); break;
            case "-": r = x.subtract(y); break;
            case "*": r = x.multiply(y); break;
            default: r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros(); break;
        }
        boolean integral = Values.isIntegral(a) && Values.isIntegral(b) && !"/".equals(op);
        return integral ? (Object) r.longValue() : r;
    }
}
