/*
 * Data locks (网络互斥) of bills through the host's data mutex.
 */
package kd.fi.cas.helper;

import java.util.List;

import kd.bos.mutex.DataMutex;

public class MutexServiceHelper {

    /** 批量释放锁 */
    public static void batchRelease(List<String> ids, String groupId, String entityKey, String operationKey) {
        try (DataMutex mutex = DataMutex.create()) {
            for (String id : ids) {
                mutex.release(groupId, id, entityKey, operationKey);
            }
        }
    }
}
