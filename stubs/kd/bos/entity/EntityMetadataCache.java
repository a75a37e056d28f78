/*
 * Stand-in for the host platform's metadata cache: the stand-in store's type of an entity.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    /** The entity's type for loading some of its properties (the stand-in loads them all). */
    public static DynamicObjectType getSubDataEntityType(String entity, List<String> properties) {
        return Store.type(entity);
    }
}
