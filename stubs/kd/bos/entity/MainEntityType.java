/*
 * Stand-in for the host platform's main entity type (the type of a bill or base-data entity).
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The database route of the entity; the stand-in has one store. */
    public String getDBRouteKey() {
        return "cas";
    }
}
