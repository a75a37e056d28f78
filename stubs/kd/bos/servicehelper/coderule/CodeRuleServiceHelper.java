/*
 * Stand-in for the host platform's coding-rule service: a number per entity from the entity's
 * own sequence (ENTITY-000001, ENTITY-000002, ...), as a plain rule would give.
 */
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject dataEntity, String orgId) {
        long seq = SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entity.toUpperCase(Locale.ROOT), seq);
    }
}
