/*
 * Stand-in for the host platform's SQL access to its tables: the shape
 * "select c1, c2 from t_x where a = ? and b = 'v'" runs on the store's entity x (table name without
 * "t_", lower case), a column fname standing for field name (fid for id). The rows keep the column
 * names the statement selects. Also: "c as alias" items (rows keyed by the alias), the entry table
 * t_cas_paymentbillentry (fid: the bill's id, fentryid: the entry row's id, fseq: its seq, of
 * cas_paybill's entry) and a condition "c in (v1, v2)" with the values written in the statement.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class SqlQuery {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?");

    private static final Pattern IN = Pattern.compile("(?is)\\s*(\\w+)\\s+in\\s*\\((.*)\\)\\s*");
    /** entry table -> entity, entry */
    private static final Map<String, String[]> ENTRY_TABLES = new HashMap<>();

    static {
        ENTRY_TABLES.put("t_cas_paymentbillentry", new String[]{"cas_paybill", "entry"});
    }

    private SqlQuery() {
    }

    public static DataSet select(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("the stand-in does not run: " + sql);
        }
        List<String> columns = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        String table = m.group(2).toLowerCase(Locale.ROOT);
        String entry = ENTRY_TABLES.containsKey(table) ? ENTRY_TABLES.get(table)[1] : null;
        for (String column : m.group(1).split(",")) {
            String[] alias = column.trim().split("(?i)\\s+as\\s+");
            columns.add(alias[alias.length - 1].trim());
            fields.add(field(alias[0].trim(), entry));
        }
        List<QFilter> filters = new ArrayList<>();
        int p = 0;
        if (m.group(3) != null) {
            for (String cond : m.group(3).split("(?i)\\s+and\\s+")) {
                Matcher in = IN.matcher(cond);
                if (in.matches()) {
                    List<Object> values = new ArrayList<>();
                    for (String v : in.group(2).split(",")) {
                        values.add(Long.valueOf(v.trim()));
                    }
                    filters.add(new QFilter(field(in.group(1), entry), "in", values));
                    continue;
                }
                String[] sides = cond.split("=");
                String right = sides[1].trim();
                // a quoted literal stands as it is; "?" takes the next parameter
                Object value = right.length() > 1 && right.startsWith("'") && right.endsWith("'")
                        ? right.substring(1, right.length() - 1) : params[p++];
                filters.add(new QFilter(field(sides[0].trim(), entry), "=", value));
            }
        }
        String entity = entry != null ? ENTRY_TABLES.get(table)[0] : Sql.entity(table);
        Query q = Query.run(entity, String.join(",", fields), filters.toArray(new QFilter[0]), null, -1);
        return MemDataSet.of(columns, q.getRows());
    }

    private static String field(String column, String entry) {
        String f = Sql.field(column);
        if (entry == null || "id".equals(f)) {
            return f;
        }
        return entry + "." + ("entryid".equals(f) ? "id" : f);
    }
}
