/*
 * Stand-in for the host platform's database for raw SQL: the statement shapes the module writes,
 * acted on the stand-in store. "update t_x_y set fa = v[, fb = w] where fid in (...) | fid = ?"
 * changes the records of entity x_y (table t_x_y, column fa -> field a), values are literals or
 * ? parameters; the writes join the open transaction.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class Sql {

    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*(=|in)\\s*(.+?)\\s*;?\\s*");

    private Sql() {
    }

    /** Runs the statement; the number of records changed. */
    public static int execute(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("statement not supported by the stand-in: " + sql);
        }
        String entity = entity(m.group(1));
        int[] next = {0};
        List<Object[]> sets = new ArrayList<>();
        for (String assignment : Expr.splitTopLevel(m.group(2))) {
            String[] kv = assignment.split("=", 2);
            sets.add(new Object[]{field(kv[0].trim()), value(kv[1].trim(), params, next)});
        }
        String where = m.group(4).trim();
        if (where.startsWith("(") && where.endsWith(")")) {
            where = where.substring(1, where.length() - 1);
        }
        int count = 0;
        for (String idText : Expr.splitTopLevel(where)) {
            Object id = value(idText.trim(), params, next);
            DynamicObject record = Store.get(entity, id);
            if (record == null) {
                continue;
            }
            for (Object[] set : sets) {
                record.rawValues().put((String) set[0], set[1]);
            }
            Store.save(record);
            count++;
        }
        return count;
    }

    /** Table t_cas_bankstatement -> entity cas_bankstatement. */
    static String entity(String table) {
        String t = table.toLowerCase(Locale.ROOT);
        return t.startsWith("t_") ? t.substring(2) : t;
    }

    /** Column fischeck -> field ischeck. */
    static String field(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.startsWith("f") ? c.substring(1) : c;
    }

    private static Object value(String text, Object[] params, int[] next) {
        if ("?".equals(text)) {
            return params[next[0]++];
        }
        if (text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1).replace("''", "'");
        }
        return text.contains(".") ? (Object) new java.math.BigDecimal(text) : (Object) Long.valueOf(text);
    }
}
