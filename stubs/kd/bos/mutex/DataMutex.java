/*
 * Stand-in for the host platform's data mutex: a lock on one record id under an entity and a
 * lock group, held by the requesting user until released; a lock taken with a lost time lapses
 * by itself after that time.
 */
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public final class DataMutex {

    private static final Map<String, Object[]> LOCKS = new HashMap<>();

    private DataMutex() {
    }

    /** Takes the lock if it is free or lapsed; lostMillis &lt;= 0 keeps it until released. */
    public static synchronized boolean require(String entityKey, String groupId, String dataId, long lostMillis) {
        String key = entityKey + "/" + groupId + "/" + dataId;
        Object[] held = LOCKS.get(key);
        long now = System.currentTimeMillis();
        if (held != null && ((Long) held[2] <= 0 || (Long) held[1] + (Long) held[2] > now)) {
            return false;
        }
        LOCKS.put(key, new Object[]{RequestContext.get().getCurrUserId(), now, lostMillis});
        return true;
    }

    public static synchronized boolean release(String entityKey, String groupId, String dataId) {
        return LOCKS.remove(entityKey + "/" + groupId + "/" + dataId) != null;
    }
}
