/*
 * Stand-in for the host platform's data mutex: an exclusive lock per record id, entity and
 * operation, held in memory until released. A lock that is already held is refused.
 */
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    public boolean require(String dataObjId, String entityKey, String operationKey) {
        return HELD.add(key(dataObjId, entityKey, operationKey));
    }

    public boolean release(String dataObjId, String entityKey, String operationKey) {
        return HELD.remove(key(dataObjId, entityKey, operationKey));
    }

    private static String key(String dataObjId, String entityKey, String operationKey) {
        return entityKey + "/" + operationKey + "/" + dataObjId;
    }
}
