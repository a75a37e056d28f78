/*
 * Stand-in for the host platform's data mutex (its network lock service): a lock per group,
 * entity and record id, held by an operation, kept in memory for the one process.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

public class DataMutex implements AutoCloseable {

    private static final Map<String, String> LOCKS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    public static void reset() {
        synchronized (LOCKS) {
            LOCKS.clear();
        }
    }

    /** Takes the record's lock for the operation; false when it is held already. */
    public boolean require(String groupId, String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.putIfAbsent(key(groupId, dataObjId, entityKey), operationKey) == null;
        }
    }

    /** Frees the record's lock; false when it was not held. */
    public boolean release(String groupId, String dataObjId, String entityKey, String operationKey) {
        synchronized (LOCKS) {
            return LOCKS.remove(key(groupId, dataObjId, entityKey)) != null;
        }
    }

    private static String key(String groupId, String dataObjId, String entityKey) {
        return groupId + "/" + entityKey + "/" + dataObjId;
    }

    @Override
    public void close() {
    }
}
