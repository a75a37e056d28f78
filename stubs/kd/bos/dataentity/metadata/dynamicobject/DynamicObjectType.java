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

    public String getExtendName() {
        return name;
    }

    public synchronized DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public synchronized IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public synchronized IDataEntityProperty findProperty(String propName) {
        return properties.get(propName);
    }

    /** Records a property name the first time a record of this type uses it. */
    public synchronized void addProperty(IDataEntityProperty property) {
        properties.putIfAbsent(property.getName(), property);
    }
}
