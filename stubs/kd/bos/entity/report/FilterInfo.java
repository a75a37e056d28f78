/*
 * Stand-in for the host platform's report filter values: the value of each filter field by name
 * (a multi-select field gives the selected records, null when none is selected).
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.standin.Values;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> items = new HashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public Object getValue(String propName) {
        return items.get(propName);
    }

    public String getString(String propName) {
        Object v = items.get(propName);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String propName) {
        Boolean b = Values.toBoolean(items.get(propName));
        return b != null && b;
    }

    public int getInt(String propName) {
        Long l = Values.toLong(items.get(propName));
        return l == null ? 0 : l.intValue();
    }

    public Date getDate(String propName) {
        return (Date) items.get(propName);
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) items.get(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) items.get(propName);
    }
}
