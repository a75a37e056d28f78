/*
 * Stand-in for the host platform's algo engine: an in-memory DataSet with filter, select,
 * addField, groupBy().sum().finish(), join / leftJoin().on().select().finish(), union and copy.
 * Expressions go through the stand-in's expression evaluator; a closed set can't be read.
 */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Holds a RowMeta and a list of row arrays, and answers filter, select, addField, union and copy
 * by building a new MemDataSet with a new list instead of changing this one, though the row arrays
 * themselves may be shared. Expressions are parsed by Expr and evaluated per row, with column
 * names resolved through the RowMeta. groupBy and join return builders that only record their
 * keys, sums, join conditions and fields, and compute nothing until finish(). Sets built through
 * of take each column's type from its first non-null value. After close, every row access throws,
 * while hasNext/next share one cursor and iterator() walks the rows independently of it.
 */
public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;
    private boolean closed;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set whose column types are taken from the first non-null value of each column. */
    public static MemDataSet of(List<String> names, List<Object[]> rows) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType type = DataType.AnyType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = DataType.of(row[i]);
                    break;
                }
            }
            fields[i] = new Field(names.get(i), type);
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    private List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("the data set is closed");
        }
        return rows;
    }

    private Function<String, Object> names(RowMeta m, Object[] row) {
        return name -> row[m.getFieldIndex(name)];
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public DataSet filter(String expression) {
        Expr.Node node = Expr.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            if (Boolean.TRUE.equals(node.eval(names(meta, row)))) {
                out.add(row);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet select(String fields) {
        return select(Expr.splitTopLevel(fields).toArray(new String[0]));
    }

    @Override
    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<Expr.Node> nodes = new ArrayList<>();
        for (String item : fields) {
            String[] parts = Expr.splitAlias(item);
            int own = meta.getFieldIndex(parts[0], true);
            names.add(parts[1] != null ? parts[1] : own >= 0 ? meta.getField(own).getName() : parts[0]);
            nodes.add(Expr.parse(parts[0]));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] r = new Object[nodes.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = nodes.get(i).eval(names(meta, row));
            }
            out.add(r);
        }
        return of(names, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<String> items = new ArrayList<>(Arrays.asList(meta.getFieldNames()));
        items.add(expression + " as " + alias);
        return select(items.toArray(new String[0]));
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Joining((MemDataSet) other, false);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Joining((MemDataSet) other, true);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows());
        out.addAll(((MemDataSet) other).rows());
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows()));
    }

    @Override
    public boolean isEmpty() {
        return rows().isEmpty();
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows().iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows().size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    /** groupBy(...).sum(...).finish(): groups in first-seen order. */
    private final class Grouping implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        Grouping(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        @Override
        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] row : rows()) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(Values.plain(row[meta.getFieldIndex(k)]));
                }
                Object[] acc = groups.computeIfAbsent(key, k -> {
                    Object[] a = new Object[keys.length + sums.size()];
                    for (int i = 0; i < keys.length; i++) {
                        a[i] = k.get(i);
                    }
                    return a;
                });
                for (int i = 0; i < sums.size(); i++) {
                    Object v = row[meta.getFieldIndex(sums.get(i))];
                    acc[keys.length + i] = add(acc[keys.length + i], v);
                }
            }
            List<String> names = new ArrayList<>();
            for (String k : keys) {
                names.add(meta.getField(meta.getFieldIndex(k)).getName());
            }
            for (String s : sums) {
                names.add(meta.getField(meta.getFieldIndex(s)).getName());
            }
            return of(names, new ArrayList<>(groups.values()));
        }

        private Object add(Object acc, Object v) {
            if (v == null) {
                return acc;
            }
            if (acc == null) {
                return Values.isIntegral(v) ? (Object) ((Number) v).longValue() : Values.toDecimal(v);
            }
            if (Values.isIntegral(acc) && Values.isIntegral(v)) {
                return ((Number) acc).longValue() + ((Number) v).longValue();
            }
            return Values.toDecimal(acc).add(Values.toDecimal(v));
        }
    }

    /** join / leftJoin(...).on(...).select(...).finish(). */
    private final class Joining implements JoinDataSet {
        private final MemDataSet right;
        private final boolean left;
        private final List<String[]> ons = new ArrayList<>();
        private String[] leftFields;
        private String[] rightFields;
        private String[] fields;

        Joining(MemDataSet right, boolean left) {
            this.right = right;
            this.left = left;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            ons.add(new String[]{leftField, rightField});
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            RowMeta lm = meta;
            RowMeta rm = right.meta;
            List<String> names = new ArrayList<>();
            List<Function<Object[][], Object>> getters = new ArrayList<>();
            if (fields == null && leftFields == null) {
                leftFields = lm.getFieldNames();
                rightFields = rm.getFieldNames();
            }
            if (fields != null) {
                for (String item : fields) {
                    String[] parts = Expr.splitAlias(item);
                    Expr.Node node = Expr.parse(parts[0]);
                    int own = lm.getFieldIndex(parts[0], true);
                    if (own < 0) {
                        own = rm.getFieldIndex(parts[0], true);
                    }
                    names.add(parts[1] != null ? parts[1] : parts[0]);
                    getters.add(pair -> node.eval(name -> {
                        int li = lm.getFieldIndex(name, true);
                        if (li >= 0) {
                            return pair[0][li];
                        }
                        return pair[1] == null ? null : pair[1][rm.getFieldIndex(name)];
                    }));
                }
            } else {
                addSide(names, getters, leftFields, lm, 0);
                addSide(names, getters, rightFields, rm, 1);
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows()) {
                boolean matched = false;
                for (Object[] r : right.rows()) {
                    if (matches(l, r)) {
                        matched = true;
                        out.add(project(getters, l, r));
                    }
                }
                if (!matched && left) {
                    out.add(project(getters, l, null));
                }
            }
            return of(names, out);
        }

        private void addSide(List<String> names, List<Function<Object[][], Object>> getters, String[] items, RowMeta m,
                             int side) {
            if (items == null) {
                return;
            }
            for (String item : items) {
                String[] parts = Expr.splitAlias(item);
                Expr.Node node = Expr.parse(parts[0]);
                names.add(parts[1] != null ? parts[1] : parts[0]);
                getters.add(pair -> pair[side] == null ? null : node.eval(names(m, pair[side])));
            }
        }

        private boolean matches(Object[] l, Object[] r) {
            for (String[] on : ons) {
                if (!Values.equal(l[meta.getFieldIndex(on[0])], r[right.meta.getFieldIndex(on[1])])) {
                    return false;
                }
            }
            return true;
        }

        private Object[] project(List<Function<Object[][], Object>> getters, Object[] l, Object[] r) {
            Object[][] pair = {l, r};
            Object[] out = new Object[getters.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = getters.get(i).apply(pair);
            }
            return out;
        }
    }

    /** One row of a MemDataSet. */
    static final class MemRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            return Values.toLong(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Long l = Values.toLong(get(field));
            return l == null ? null : l.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.toDecimal(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Values.toBoolean(get(field));
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }
    }
}
