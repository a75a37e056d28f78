/*
 * Parameters that an operation hands to its operation services (the operate option's variables,
 * such as thisRecOptype or the returned data of a manual entry), read by name.
 */
package kd.fi.cas.params;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ParamMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> params = new HashMap<>();

    public Object get(String key) {
        return params.get(key);
    }

    /** 全部参数: the live map, so the operation puts its variables here. */
    public Map<String, Object> getParams() {
        return params;
    }
}
