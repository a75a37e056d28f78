/*
 * Stand-in for the host platform's database: one in-memory store keyed by entity name, with the
 * id generator, the undo log that transactions roll back, the path resolution that queries and
 * filters use (dotted paths through references and entry rows) and a reset for tests.
 */
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

public final class Store {

    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();
    private static final List<Runnable> AFTER_COMMIT = new ArrayList<>();
    /** Entities the host reads from another entity's table: the draft F7 list shows the receivable drafts. */
    private static final Map<String, String> SHARED_TABLES = Map.of("cdm_payandrecdraft_f7", "cdm_receivablebill");
    private static final Map<String, Map<String, LinkedHashMap<Object, DynamicObject>>> TENANT_TABLES = new HashMap<>();
    /** How many tenant switches deep the current tables are: a transaction covers its own tenant only. */
    private static int tenantDepth;
    private static final Map<String, String> REFUSED = new HashMap<>();

    /** One open transaction: what to undo, and whether it joins its parent. */
    public static final class Frame {
        private final boolean joined;
        private final int tenantDepth = Store.tenantDepth;
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;

        Frame(boolean joined) {
            this.joined = joined;
        }
    }

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        FRAMES.clear();
        AFTER_COMMIT.clear();
        TENANT_TABLES.clear();
        tenantDepth = 0;
        Tenants.reset();
        REFUSED.clear();
    }

    /** Keeps the current tables under one tenant's name and takes up another tenant's (see Tenants). */
    static synchronized void switchTenant(String from, String to, boolean entering) {
        tenantDepth += entering ? 1 : -1;
        TENANT_TABLES.put(from, new HashMap<>(TABLES));
        TABLES.clear();
        Map<String, LinkedHashMap<Object, DynamicObject>> tables = TENANT_TABLES.remove(to);
        if (tables != null) {
            TABLES.putAll(tables);
        }
    }

    /** Refuses every later write to the entity with that reason, as a failing database would. */
    public static synchronized void refuseWrites(String entity, String reason) {
        REFUSED.put(entity, reason);
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized MainEntityType type(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            TYPES.put(entity, type);
            Schema.declare(type);
        }
        return type;
    }

    public static DynamicObjectType entryType(String entry) {
        return type(entry);
    }

    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(type(entity));
        obj.set("id", 0L);
        return obj;
    }

    static Object key(Object id) {
        id = Values.plain(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && !((String) id).isEmpty() && ((String) id).chars().allMatch(Character::isDigit)) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    private static boolean isEmptyId(Object id) {
        id = Values.plain(id);
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id);
    }

    /** Inserts or replaces the record by id; new records and entry rows get ids, rows get seq. */
    public static synchronized void save(DynamicObject obj) {
        if (REFUSED.containsKey(obj.getDataEntityType().getName())) {
            throw new KDBizException(REFUSED.get(obj.getDataEntityType().getName()));
        }
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId());
        }
        assignEntryIds(obj);
        String entity = obj.getDataEntityType().getName();
        LinkedHashMap<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Object k = key(obj.getPkValue());
        // a loaded record keeps the stored values it was loaded without (a load by select list)
        DynamicObject whole = obj;
        if (obj.getDataEntityState().getFromDatabase() && table.containsKey(k)) {
            whole = copy(table.get(k));
            whole.rawValues().putAll(obj.rawValues());
        }
        DynamicObject before = table.put(k, freeze(whole, 0));
        logUndo(entity, k, before);
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (Object v : obj.rawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (isEmptyId(row.getPkValue())) {
                        row.set("id", nextId());
                    }
                    if (!row.rawValues().containsKey("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignEntryIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return false;
        }
        Object k = key(id);
        DynamicObject before = table.remove(k);
        if (before != null) {
            logUndo(entity, k, before);
        }
        return before != null;
    }

    /** Writes the values the object holds onto the stored record of its id (inserts when none). */
    public static synchronized void update(DynamicObject obj) {
        DynamicObject stored = peek(obj.getDataEntityType().getName(), obj.getPkValue());
        if (stored == null) {
            save(obj);
            return;
        }
        DynamicObject merged = copy(stored);
        obj.rawValues().forEach((name, v) -> merged.rawValues().put(name, v));
        save(merged);
    }

    /** The names of the entities that hold records. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** A copy of the stored record, or null; it is marked as read from the database. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject stored = peek(entity, id);
        return stored == null ? null : loaded(copy(stored));
    }

    /** Marks a copy of a stored record as read from the database. */
    public static DynamicObject loaded(DynamicObject copy) {
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** The stored record itself, for reading only. */
    public static synchronized DynamicObject peek(String entity, Object id) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(SHARED_TABLES.getOrDefault(entity, entity));
        return table == null || id == null ? null : table.get(key(id));
    }

    /** The stored records of an entity, for reading only. */
    public static synchronized List<DynamicObject> records(String entity) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(SHARED_TABLES.getOrDefault(entity, entity));
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** A deep copy; references stay references. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject out = new DynamicObject(src.getDataEntityType());
        src.rawValues().forEach((name, v) -> out.rawValues().put(name, copyValue(v)));
        return out;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), src.getPropertyName());
            src.forEach(row -> rows.add(copy(row)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** The stored form: referenced records become entity + id. */
    private static DynamicObject freeze(DynamicObject src, int depth) {
        DynamicObject out = new DynamicObject(src.getDataEntityType());
        src.rawValues().forEach((name, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection s = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(s.getDynamicObjectType(), s.getPropertyName());
                s.forEach(row -> rows.add(freeze(row, depth)));
                out.rawValues().put(name, rows);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject snapshot = depth < 3 ? freeze(ref, depth + 1) : null;
                out.rawValues().put(name, new Ref(ref.getDataEntityType().getName(), ref.getPkValue(), snapshot));
            } else {
                out.rawValues().put(name, copyValue(v));
            }
        });
        return out;
    }

    // ---- paths -------------------------------------------------------------------------------

    /**
     * The values a dotted path reaches from a stored record. An entry bound in {@code bound}
     * (by its path prefix) gives its one row; an unbound entry gives every row's value.
     */
    public static List<Object> resolve(DynamicObject record, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(record, path.split("\\."), 0, "", bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
                             List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        String here = prefix.isEmpty() ? seg : prefix + "." + seg;
        Object v = obj.rawValues().get(seg);
        if (v == null && !obj.rawValues().containsKey(seg)) {
            // property names are matched without regard to case, as the host's metadata does
            for (Map.Entry<String, Object> e : obj.rawValues().entrySet()) {
                if (e.getKey().equalsIgnoreCase(seg)) {
                    v = e.getValue();
                    break;
                }
            }
        }
        if (v == null && !obj.rawValues().containsKey(seg) && seg.endsWith("_id")) {
            v = Values.plain(obj.rawValues().get(seg.substring(0, seg.length() - 3)));
        }
        if (v == null && "id".equals(seg)) {
            v = obj.getPkValue();
        }
        boolean last = i == segs.length - 1;
        if (v instanceof DynamicObjectCollection) {
            if (last) {
                out.add(((DynamicObjectCollection) v).size());
                return;
            }
            if (bound != null && bound.containsKey(here)) {
                walk(bound.get(here), segs, i + 1, here, bound, out);
            } else {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (rows.isEmpty()) {
                    out.add(null);
                }
                for (DynamicObject row : rows) {
                    walk(row, segs, i + 1, here, bound, out);
                }
            }
            return;
        }
        if (last) {
            out.add(v instanceof Ref || v instanceof DynamicObject ? Values.plain(v) : v);
            return;
        }
        DynamicObject next;
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            next = peek(ref.getEntity(), ref.getId());
            if (next == null) {
                next = ref.resolve();
            }
        } else if (v instanceof DynamicObject) {
            next = (DynamicObject) v;
        } else {
            next = null;
        }
        walk(next, segs, i + 1, here, bound, out);
    }

    /** The entry path prefixes a dotted path passes through on a record. */
    public static List<String> entryPrefixes(DynamicObject record, String path) {
        List<String> out = new ArrayList<>();
        String[] segs = path.split("\\.");
        DynamicObject obj = record;
        String prefix = "";
        for (int i = 0; i < segs.length - 1 && obj != null; i++) {
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
            Object v = obj.rawValues().get(segs[i]);
            if (v instanceof DynamicObjectCollection) {
                out.add(prefix);
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                obj = rows.isEmpty() ? new DynamicObject(rows.getDynamicObjectType()) : rows.get(0);
            } else {
                obj = null;
            }
        }
        return out;
    }

    /** Every combination of entry rows for the given prefixes (one null row for an empty entry). */
    public static List<Map<String, DynamicObject>> bindings(DynamicObject record, List<String> prefixes) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String prefix : prefixes) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : out) {
                int dot = prefix.lastIndexOf('.');
                DynamicObject owner = dot < 0 ? record : b.get(prefix.substring(0, dot));
                Object v = owner == null ? null : owner.rawValues().get(prefix.substring(dot + 1));
                List<DynamicObject> rows = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : new ArrayList<>();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(prefix, null);
                    next.add(nb);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(prefix, row);
                    next.add(nb);
                }
            }
            out = next;
        }
        return out;
    }

    // ---- transactions ------------------------------------------------------------------------

    public static synchronized Frame begin(boolean joinParent) {
        Frame frame = new Frame(joinParent && !FRAMES.isEmpty() && FRAMES.peek().tenantDepth == tenantDepth);
        FRAMES.push(frame);
        return frame;
    }

    public static synchronized boolean inTx() {
        return !FRAMES.isEmpty();
    }

    /** The outermost open transaction (null: none): what commit-time actions wait for. */
    public static synchronized Frame outermost() {
        return FRAMES.peekLast();
    }

    public static synchronized void markRollback(Frame frame) {
        frame.rollback = true;
    }

    /** Ends a frame: undoes its writes when marked, else hands them to the joined parent. */
    public static void end(Frame frame) {
        List<Runnable> toRun = new ArrayList<>();
        synchronized (Store.class) {
            if (!FRAMES.remove(frame)) {
                return;
            }
            Frame parent = FRAMES.peek();
            if (frame.rollback) {
                for (int i = frame.undo.size() - 1; i >= 0; i--) {
                    Object[] u = frame.undo.get(i);
                    LinkedHashMap<Object, DynamicObject> table = TABLES.computeIfAbsent((String) u[0], k -> new LinkedHashMap<>());
                    if (u[2] == null) {
                        table.remove(u[1]);
                    } else {
                        table.put(u[1], (DynamicObject) u[2]);
                    }
                }
                if (frame.joined && parent != null) {
                    parent.rollback = true;
                }
                if (FRAMES.isEmpty()) {
                    AFTER_COMMIT.clear();
                }
            } else if (frame.joined && parent != null) {
                parent.undo.addAll(frame.undo);
            }
            if (FRAMES.isEmpty()) {
                toRun.addAll(AFTER_COMMIT);
                AFTER_COMMIT.clear();
            }
        }
        toRun.forEach(Runnable::run);
    }

    /** Runs the action when the outermost transaction commits, or at once when there is none. */
    public static void afterCommit(Runnable action) {
        synchronized (Store.class) {
            if (!FRAMES.isEmpty()) {
                AFTER_COMMIT.add(action);
                return;
            }
        }
        action.run();
    }

    private static void logUndo(String entity, Object key, DynamicObject before) {
        Frame top = FRAMES.peek();
        if (top != null && top.tenantDepth == tenantDepth) {
            top.undo.add(new Object[]{entity, key, before});
        }
    }
}
