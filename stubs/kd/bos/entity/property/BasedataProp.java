/*
 * Stand-in for the host platform's base-data (reference) property: names the entity it refers to,
 * so an id set on it is kept as a reference to that entity's record.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
