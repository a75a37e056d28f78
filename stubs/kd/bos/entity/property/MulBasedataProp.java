/*
 * Stand-in for the host platform's multi-select base-data property: rows whose fbasedataid refers
 * to a record of the base entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String baseEntityId) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return type;
    }
}
