/*
 * Stand-in for the host platform's operation options: named string variables.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OperateOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        String v = variables.get(name);
        if (v == null) {
            throw new IllegalArgumentException("no operation variable " + name);
        }
        return v;
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
