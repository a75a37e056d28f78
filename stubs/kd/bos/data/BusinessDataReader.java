/*
 * Stand-in for the host platform's business data reader: records by id from the stand-in store.
 */
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }
}
