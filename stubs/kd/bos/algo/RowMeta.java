/*
 * Stand-in for the host platform's algo row layout; column names are looked up without regard
 * to case.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = fields.length - 1; i >= 0; i--) {
            index.put(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    /** The column index, or -1. */
    public int getFieldIndex(String name, boolean ignored) {
        Integer i = index.get(name.toLowerCase(Locale.ROOT));
        return i == null ? -1 : i;
    }

    public int getFieldIndex(String name) {
        int i = getFieldIndex(name, false);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in the data set");
        }
        return i;
    }
}
