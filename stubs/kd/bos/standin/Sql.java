/*
 * Stand-in for the host platform's database for raw SQL: the statement shapes the module writes,
 * acted on the stand-in store. "update t_x_y set fa = v[, fb = w] where fid in (...) | fid = ?"
 * changes the records of entity x_y (table t_x_y, column fa -> field a, the field's stored name
 * matched without regard to case; t_bei_transdetail is the table of bei_transdetail_cas), values
 * are literals or ? parameters; "update t_x_yentry set ... where fentryid = ?" changes the entry
 * row of that id in a record of x_y. The writes join the open transaction.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Sql {

    private static final Pattern UPDATE = Pattern.compile(
            "(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+f(entry)?id\\s*(=|in)\\s*(.+?)\\s*;?\\s*");

    /** Tables whose entity is not named after them. */
    private static final Map<String, String> TABLES = Collections.singletonMap("t_bei_transdetail", "bei_transdetail_cas");

    private Sql() {
    }

    /** Runs the statement; the number of records changed. */
    public static int execute(String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("statement not supported by the stand-in: " + sql);
        }
        boolean entry = m.group(3) != null;
        String entity = entity(m.group(1));
        if (entry) {
            entity = entity.substring(0, entity.length() - "entry".length());
        }
        int[] next = {0};
        List<Object[]> sets = new ArrayList<>();
        for (String assignment : Expr.splitTopLevel(m.group(2))) {
            String[] kv = assignment.split("=", 2);
            sets.add(new Object[]{field(kv[0].trim()), value(kv[1].trim(), params, next)});
        }
        String where = m.group(5).trim();
        if (where.startsWith("(") && where.endsWith(")")) {
            where = where.substring(1, where.length() - 1);
        }
        int count = 0;
        for (String idText : Expr.splitTopLevel(where)) {
            Object id = value(idText.trim(), params, next);
            DynamicObject record = entry ? recordOfEntryRow(entity, id) : Store.get(entity, id);
            if (record == null) {
                continue;
            }
            DynamicObject target = entry ? entryRow(record, id) : record;
            for (Object[] set : sets) {
                put(target, (String) set[0], set[1]);
            }
            Store.save(record);
            count++;
        }
        return count;
    }

    /** Table t_cas_bankstatement -> entity cas_bankstatement. */
    static String entity(String table) {
        String t = table.toLowerCase(Locale.ROOT);
        if (TABLES.containsKey(t)) {
            return TABLES.get(t);
        }
        return t.startsWith("t_") ? t.substring(2) : t;
    }

    /** Sets the value under the name the record already keeps the field by, whatever its case. */
    private static void put(DynamicObject target, String field, Object value) {
        for (String name : target.rawValues().keySet()) {
            if (name.equalsIgnoreCase(field)) {
                target.rawValues().put(name, value);
                return;
            }
        }
        target.rawValues().put(field, value);
    }

    /** A copy of the stored record that holds the entry row of that id. */
    private static DynamicObject recordOfEntryRow(String entity, Object rowId) {
        for (DynamicObject stored : Store.records(entity)) {
            if (entryRow(stored, rowId) != null) {
                return Store.get(entity, stored.getPkValue());
            }
        }
        return null;
    }

    private static DynamicObject entryRow(DynamicObject record, Object rowId) {
        for (Object v : record.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getPkValue() != null && Store.key(row.getPkValue()).equals(Store.key(rowId))) {
                        return row;
                    }
                }
            }
        }
        return null;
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
