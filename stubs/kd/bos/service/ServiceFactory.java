/*
 * Stand-in for the host platform's service factory: the host's services by interface. The
 * stand-in knows the coding-rule service (numbers from a plain counter per entity).
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** Numbers "<entity>-<n>" counting per entity from 1. */
    static final ICodeRuleService CODE_RULE = (entity, data, org) ->
            entity + "-" + COUNTERS.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T) CODE_RULE;
        }
        return null;
    }
}
