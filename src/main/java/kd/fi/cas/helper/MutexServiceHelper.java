/*
 * Data locks of the cash module over the host's data mutex: a batch of record ids of an entity is
 * locked for one operation and released afterwards; the ids whose lock was refused become
 * operation errors.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.mutex.DataMutex;

public class MutexServiceHelper {

    /**
     * 批量加锁: id -> 是否加锁成功
     */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityKey, String operationKey) {
        DataMutex mutex = DataMutex.create();
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            result.put(id, mutex.require(id, entityKey, operationKey));
        }
        return result;
    }

    /**
     * 批量释放锁
     */
    public static void batchRelease(List<String> ids, String entityKey, String operationKey) {
        DataMutex mutex = DataMutex.create();
        for (String id : ids) {
            mutex.release(id, entityKey, operationKey);
        }
    }

    /**
     * 加锁成功的数据id; 加锁失败的数据记入errors
     */
    public static List<String> getRequestResultList(DynamicObject[] data, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> locked = new ArrayList<>(data.length);
        for (DynamicObject obj : data) {
            String id = String.valueOf(obj.getPkValue());
            if (Boolean.TRUE.equals(request.get(id))) {
                locked.add(id);
            } else {
                String msg = String.format(ResManager.loadKDString("数据%s正在被其他操作锁定，请稍后再试。", "MutexServiceHelper_0", "fi-cas-common"), id);
                errors.add(new OperateErrorInfo(msg, obj.getPkValue()));
            }
        }
        return locked;
    }
}
