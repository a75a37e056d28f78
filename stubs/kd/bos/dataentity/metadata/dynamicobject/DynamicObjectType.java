/*
 * Stand-in for the host platform's dynamic entity type. The stand-in's types are open: a type is
 * named after its entity (or entry) and learns its properties as records set them.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table alias; the stand-in names a table after its entity. */
    public String getAlias() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The property of that name; names are matched without regard to case, as in the host. */
    public synchronized IDataEntityProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        if (p == null) {
            for (IDataEntityProperty q : properties.values()) {
                if (q.getName().equalsIgnoreCase(propName)) {
                    return q;
                }
            }
        }
        return p;
    }

    public synchronized IDataEntityProperty findProperty(String propName) {
        return getProperty(propName);
    }

    /** Records a property name the first time a record of this type uses it. */
    public synchronized void addProperty(IDataEntityProperty property) {
        properties.putIfAbsent(property.getName(), property);
    }
}
