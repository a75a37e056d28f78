/*
 * Stand-in for the host platform's metadata service: the stand-in store's type of an entity.
 */
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
