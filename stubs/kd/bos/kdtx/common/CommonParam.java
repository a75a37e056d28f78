/*
 * Stand-in for the host platform's eventual-consistency parameter: named values handed to a
 * registered service.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Map<String, Object> getAll() {
        return values;
    }
}
