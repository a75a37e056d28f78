/*
 * Locks on records through the host's data mutex, so two runs never work on one bill at once:
 * a batch request gives each id whether its lock was taken; only the taken ones are released.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;

public class MutexServiceHelper {

    /** 加锁自动失效时间: 30 分钟 */
    private static final long LOST_TIME = 30 * 60 * 1000L;

    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        return request(ids, entityKey, operationKey, 0L);
    }

    /** 加锁, 锁在失效时间后自动释放 */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entityKey, String operationKey) {
        return request(ids, entityKey, operationKey, LOST_TIME);
    }

    private static Map<String, Boolean> request(List<String> ids, String entityKey, String operationKey, long lostTime) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        for (String id : ids) {
            out.put(id, DataMutex.require(entityKey, operationKey, id, lostTime));
        }
        return out;
    }

    public static void batchRelease(List<String> ids, String entityKey, String operationKey) {
        for (String id : ids) {
            DataMutex.release(entityKey, operationKey, id);
        }
    }
}
