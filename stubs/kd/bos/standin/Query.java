/*
 * Stand-in for the host platform's ORM query: selects from the store's records of one entity.
 * Select items are dotted paths or expressions with an alias ("org.number as orgNumber",
 * "org.number orgNumber", "1 as cnt"); selecting entry fields gives one row per entry row; then
 * the filters, "order by" items and top.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Builds each record's rows by binding it to every combination of entry rows that its select paths
 * reach, shortest prefix first. It tests the filters once per binding. It then sorts stably on the
 * order keys, where an order item that names a select alias reuses that column and any other item
 * is resolved on the record. Top is applied after the sort.
 */
public final class Query {

    private final List<String> names = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    private Query() {
    }

    public List<String> getNames() {
        return names;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** The stored records of the entity that pass all filters (entries: any row). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : Store.records(entity)) {
            if (QFilter.testAll(filters, record, null)) {
                out.add(record);
            }
        }
        return out;
    }

    public static Query run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Query q = new Query();
        List<Expr.Node> nodes = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : Expr.splitTopLevel(select == null || select.trim().isEmpty() ? "id" : select)) {
            String[] parts = Expr.splitAlias(item);
            q.names.add(parts[1] != null ? parts[1] : parts[0]);
            nodes.add(Expr.parse(parts[0]));
            paths.addAll(Expr.names(parts[0]));
        }
        List<Object[]> order = new ArrayList<>();
        for (String item : orderBy == null ? new ArrayList<String>() : Expr.splitTopLevel(orderBy)) {
            String[] words = item.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            order.add(new Object[]{words[0], desc});
        }
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject record : Store.records(entity)) {
            Set<String> prefixes = new LinkedHashSet<>();
            for (String path : paths) {
                prefixes.addAll(Store.entryPrefixes(record, path));
            }
            List<String> sorted = new ArrayList<>(prefixes);
            sorted.sort(Comparator.comparingInt(String::length));
            for (Map<String, DynamicObject> bound : Store.bindings(record, sorted)) {
                if (!QFilter.testAll(filters, record, bound)) {
                    continue;
                }
                Object[] row = new Object[nodes.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = nodes.get(i).eval(name -> first(Store.resolve(record, name, bound)));
                }
                Object[] keys = new Object[order.size()];
                for (int i = 0; i < keys.length; i++) {
                    String key = (String) order.get(i)[0];
                    int col = q.names.indexOf(key);
                    keys[i] = col >= 0 ? row[col] : first(Store.resolve(record, key, bound));
                }
                keyed.add(new Object[]{row, keys});
            }
        }
        keyed.sort((a, b) -> {
            Object[] ka = (Object[]) a[1];
            Object[] kb = (Object[]) b[1];
            for (int i = 0; i < ka.length; i++) {
                Integer c = Values.cmp(ka[i], kb[i]);
                int r = c == null ? (ka[i] == null ? (kb[i] == null ? 0 : -1) : 1) : c;
                if (r != 0) {
                    return (Boolean) order.get(i)[1] ? -r : r;
                }
            }
            return 0;
        });
        for (Object[] k : keyed) {
            if (top > 0 && q.rows.size() >= top) {
                break;
            }
            q.rows.add((Object[]) k[0]);
        }
        return q;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
