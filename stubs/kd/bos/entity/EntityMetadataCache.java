/*
 * Stand-in for the host platform's metadata cache: the stand-in store's type of an entity.
 */
package kd.bos.entity;

import kd.bos.standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
