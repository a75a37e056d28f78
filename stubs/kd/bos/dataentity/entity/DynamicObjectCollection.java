/*
 * Stand-in for the host platform's collection of dynamic objects: the rows of an entry, or the
 * rows a query gives.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final String propertyName;

    public DynamicObjectCollection() {
        this(new DynamicObjectType("collection"), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this(type, parent, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this.type = type;
        this.propertyName = parent instanceof String ? (String) parent : type.getName();
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
