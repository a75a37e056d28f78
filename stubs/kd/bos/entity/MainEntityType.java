/*
 * Stand-in for the host platform's main entity type (the type of a bill or base-data entity): its
 * display name (the stand-in's is the entity name) and its fields by name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The database route of the entity; the stand-in has one store. */
    public String getDBRouteKey() {
        return "cas";
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }
}
