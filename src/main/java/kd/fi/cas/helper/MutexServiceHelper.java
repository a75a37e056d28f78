/*
 * Mutual-exclusion locks of the cash module on bill ids, per entity and operation: a batch of
 * lock requests (true where this user got the lock, false where another user holds it; also for
 * one id), their release, who holds a lock, and the bills of a batch that got their lock (the
 * others become operation errors). Locks are kept for the running process; a lock taken with a lost time lapses
 * by itself after that time.
 */
package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class MutexServiceHelper {

    /** 锁 -> 持锁用户 */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    /** 锁 -> 自动失效时刻 (带失效时间加的锁) */
    private static final Map<String, Long> LAPSES = new ConcurrentHashMap<>();

    /** 加锁自动失效时间: 30 分钟 */
    private static final long LOST_TIME = 30 * 60 * 1000L;

    private static String lockKey(String id, String entity, String operation) {
        return entity + "/" + operation + "/" + id;
    }

    /** 批量加锁: id -> 是否加锁成功 */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String operation) {
        String userId = RequestContext.get().getUserId();
        Map<String, Boolean> result = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            String key = lockKey(id, entity, operation);
            Long lapse = LAPSES.get(key);
            if (lapse != null && lapse <= System.currentTimeMillis() && LAPSES.remove(key, lapse)) {
                LOCKS.remove(key);
            }
            result.put(id, LOCKS.putIfAbsent(key, userId) == null);
        }
        return result;
    }

    /** 批量释放本用户持有的锁 */
    public static void batchRelease(List<String> ids, String entity, String operation) {
        String userId = RequestContext.get().getUserId();
        for (String id : ids) {
            if (LOCKS.remove(lockKey(id, entity, operation), userId)) {
                LAPSES.remove(lockKey(id, entity, operation));
            }
        }
    }

    /** 批量释放锁组中的锁：按加锁时的实体和操作释放（锁组即操作） */
    public static void batchRelease(List<String> ids, String groupId, String entity, String operation) {
        batchRelease(ids, entity, operation);
    }

    /** 持锁信息 (userid), 未加锁时为空 */
    public static Map<String, String> getLockInfo(String id, String entity, String operation) {
        String key = lockKey(id, entity, operation);
        String userId = LOCKS.get(key);
        Long lapse = LAPSES.get(key);
        if (userId == null || (lapse != null && lapse <= System.currentTimeMillis())) {
            return Collections.emptyMap();
        }
        Map<String, String> info = new HashMap<>(2);
        info.put("userid", userId);
        return info;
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

    /** 加锁: 是否加锁成功 */
    public static boolean request(String id, String entity, String operation) {
        return Boolean.TRUE.equals(batchRequest(Collections.singletonList(id), entity, operation).get(id));
    }

    /** 释放本用户持有的锁 */
    public static void release(String id, String entity, String operation) {
        batchRelease(Collections.singletonList(id), entity, operation);
    }

    /** 批量加锁, 锁在失效时间后自动释放 */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entity, String operation) {
        Map<String, Boolean> result = batchRequest(ids, entity, operation);
        long lapse = System.currentTimeMillis() + LOST_TIME;
        result.forEach((id, locked) -> {
            if (locked) {
                LAPSES.put(lockKey(id, entity, operation), lapse);
            }
        });
        return result;
    }
}
