/*
 * Stand-in for the host platform's entry property: a collection of rows of its item type.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return Store.entryType(getName());
    }
}
