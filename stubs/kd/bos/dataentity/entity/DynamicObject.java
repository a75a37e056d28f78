/*
 * Stand-in for the host platform's dynamic object: a record of an entity (or an entry row, or a
 * query row) whose values are read and written by property name. Getters give the host's defaults
 * for unset values; an entry collection is created on first access; a reference read from the
 * store is resolved when it is first read; "org.id" reads through a reference.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.standin.Ref;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A record of the type that holds only its primary key. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        values.put("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    /** The raw values, references unresolved: for the stand-in's store. */
    public Map<String, Object> rawValues() {
        return values;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    /** The name a value is kept under: property names are matched without regard to case. */
    private String canon(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        IDataEntityProperty p = type.getProperty(name);
        return p != null ? p.getName() : name;
    }

    public Object get(String name) {
        name = canon(name);
        Object v = values.get(name);
        if (v instanceof Ref) {
            v = ((Ref) v).resolve();
            values.put(name, v);
            return v;
        }
        if (v == null && !values.containsKey(name) && name.indexOf('.') > 0) {
            // a dotted name reads through the referenced object ("settletype.settlementtype")
            Object head = get(name.substring(0, name.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        if (v == null && !values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref != null) {
                return Values.plain(ref);
            }
        }
        return v;
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(String name, Object value) {
        name = canon(name);
        IDataEntityProperty declared = type.getProperty(name);
        if (declared instanceof BasedataProp && (value instanceof Number || value instanceof String)) {
            // an id set on a reference property is kept as a reference to that record
            Object id = Values.plain(value);
            boolean empty = id instanceof Number ? ((Number) id).longValue() == 0L : id.toString().isEmpty();
            values.put(name, empty ? null : new Ref(((BasedataProp) declared).getBaseEntityId(), id, null));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            if (rows.getPropertyName() == null || !name.equals(rows.getPropertyName())) {
                DynamicObjectCollection named = new DynamicObjectCollection(Store.entryType(name), name, rows);
                value = named;
            }
        }
        if (name.endsWith("_id") && !values.containsKey(name)) {
            String refName = name.substring(0, name.length() - 3);
            Object ref = values.get(refName);
            if (ref == null && type.getProperty(refName) instanceof BasedataProp) {
                // an id set under "x_id" on a declared, still empty reference makes the reference
                set(refName, value);
                return;
            }
            if (ref instanceof DynamicObject || ref instanceof Ref) {
                String entity = ref instanceof Ref ? ((Ref) ref).getEntity()
                        : ((DynamicObject) ref).getDataEntityType().getName();
                values.put(refName, value == null ? null : new Ref(entity, value, null));
                return;
            }
        }
        type.addProperty(value instanceof DynamicObjectCollection ? new EntryProp(name) : new DynamicProperty(name));
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return values.containsKey(canon(name)) ? null : "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = Values.toDecimal(get(name));
        return d == null ? BigDecimal.ZERO : d;
    }

    public long getLong(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Long l = Values.toLong(get(name));
        return l == null ? 0 : l.intValue();
    }

    public boolean getBoolean(String name) {
        Boolean b = Values.toBoolean(get(name));
        return b != null && b;
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** A multi-language value; a plain text reads as the text of every locale. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = canon(name);
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.entryType(name), name);
            type.addProperty(new EntryProp(name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
