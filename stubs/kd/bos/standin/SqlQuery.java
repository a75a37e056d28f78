/*
 * Stand-in for the host platform's SQL access to its tables: the shape
 * "select c1, c2 from t_x where a = ? and b = 'v'" runs on the store's entity x (table name without
 * "t_", lower case), a column fname standing for field name (fid for id). The rows keep the column
 * names the statement selects.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public final class SqlQuery {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?");

    private SqlQuery() {
    }

    public static DataSet select(String sql, Object[] params) {
        Matcher m = SELECT.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("the stand-in does not run: " + sql);
        }
        List<String> columns = new ArrayList<>();
        List<String> fields = new ArrayList<>();
        for (String column : m.group(1).split(",")) {
            columns.add(column.trim());
            fields.add(field(column.trim()));
        }
        List<QFilter> filters = new ArrayList<>();
        int p = 0;
        if (m.group(3) != null) {
            for (String cond : m.group(3).split("(?i)\\s+and\\s+")) {
                String[] sides = cond.split("=");
                String right = sides[1].trim();
                // a quoted literal stands as it is; "?" takes the next parameter
                Object value = right.length() > 1 && right.startsWith("'") && right.endsWith("'")
                        ? right.substring(1, right.length() - 1) : params[p++];
                filters.add(new QFilter(field(sides[0].trim()), "=", value));
            }
        }
        String entity = m.group(2).toLowerCase(Locale.ROOT).replaceFirst("^t_", "");
        Query q = Query.run(entity, String.join(",", fields), filters.toArray(new QFilter[0]), null, -1);
        return MemDataSet.of(columns, q.getRows());
    }

    private static String field(String column) {
        String c = column.toLowerCase(Locale.ROOT);
        return c.startsWith("f") ? c.substring(1) : c;
    }
}
