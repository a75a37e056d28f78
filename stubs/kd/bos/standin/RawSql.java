/*
 * Stand-in for the host platform's raw SQL on the tables this module names: a select of columns
 * (with aliases) from one mapped table, optionally "where <column> in (<values>)", read from the
 * stand-in store through the table's entity (a column is a path: header field or entry field).
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class RawSql {

    private static final Pattern SELECT = Pattern.compile(
            "(?is)\\s*select\\s+(.*?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(\\w+)\\s+in\\s*\\(([^)]*)\\))?\\s*");
    /** table -> entity, column -> path */
    private static final Map<String, Object[]> TABLES = new HashMap<>();

    static {
        table("t_cas_paymentbillentry", "cas_paybill", "fid", "id", "fentryid", "entry.id", "fseq", "entry.seq");
    }

    private RawSql() {
    }

    private static void table(String table, String entity, String... columnPaths) {
        Map<String, String> columns = new HashMap<>();
        for (int i = 0; i < columnPaths.length; i += 2) {
            columns.put(columnPaths[i], columnPaths[i + 1]);
        }
        TABLES.put(table, new Object[]{entity, columns});
    }

    @SuppressWarnings("unchecked")
    public static DataSet query(String sql) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches() || !TABLES.containsKey(m.group(2).toLowerCase())) {
            throw new IllegalArgumentException("statement not known to the stand-in: " + sql);
        }
        Object[] table = TABLES.get(m.group(2).toLowerCase());
        Map<String, String> columns = (Map<String, String>) table[1];
        List<String> select = new ArrayList<>();
        for (String item : m.group(1).split(",")) {
            String[] words = item.trim().split("\\s+(?i:as)\\s+|\\s+");
            String path = columns.get(words[0].toLowerCase());
            select.add(path + " as " + (words.length > 1 ? words[1] : words[0]));
        }
        QFilter filter = null;
        if (m.group(3) != null) {
            List<Object> values = new ArrayList<>();
            for (String v : m.group(4).split(",")) {
                String s = v.trim().replace("'", "");
                values.add(s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s);
            }
            filter = new QFilter(columns.get(m.group(3).toLowerCase()), "in", values);
        }
        Query q = Query.run((String) table[0], String.join(",", select), filter == null ? null : filter.toArray(), null, -1);
        return MemDataSet.of(q.getNames(), q.getRows());
    }
}
