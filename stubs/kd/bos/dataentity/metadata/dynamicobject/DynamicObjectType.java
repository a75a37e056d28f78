/*
 * Stand-in for the host platform's dynamic entity type. The stand-in's types are open: a type is
 * named after its entity (or entry) and learns its properties as records set them, or declares
 * them from the entity's schema file; property names are matched regardless of case.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, String> lowerNames = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getExtendName() {
        return name;
    }

    public synchronized List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public synchronized IDataEntityProperty getProperty(String propName) {
        return properties.get(canonical(propName));
    }

    public synchronized IDataEntityProperty findProperty(String propName) {
        return properties.get(canonical(propName));
    }

    /** Records a property name the first time a record of this type uses it. */
    public synchronized void addProperty(IDataEntityProperty property) {
        properties.putIfAbsent(property.getName(), property);
        lowerNames.putIfAbsent(property.getName().toLowerCase(Locale.ROOT), property.getName());
    }

    /** The host reads property names regardless of case: the name this type knows for it. */
    public synchronized String canonical(String propName) {
        if (propName == null || properties.containsKey(propName)) {
            return propName;
        }
        String known = lowerNames.get(propName.toLowerCase(Locale.ROOT));
        return known == null ? propName : known;
    }
}
