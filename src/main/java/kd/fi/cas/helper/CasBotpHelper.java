/*
 * Bill-flow (BOTP) of cash bills: the bills of chosen entities that given bills were pushed to
 * (down the flow, or directly into one entity); saveRelation links source bills to a target bill;
 * whether a conversion rule's run condition holds for a bill, and the push of one bill to a target
 * entity by a rule (the target bills are new and not saved; their links to the source are kept on
 * them), also of some of a bill's entry rows; the source bills a bill was pushed from; and the
 * check that a conversion from one entity to another is available (a rule in normal use) before a
 * bill relies on it.
 */
package kd.fi.cas.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.cas.util.ConditionFactory;

public class CasBotpHelper {

    /**
     * 源单id -> (目标单实体 -> 目标单id), every source id present. With direct the bills pushed
     * from the source itself; otherwise also the bills pushed on from those, down the flow. Links
     * are kept per bill, so srcEntryIds (null: whole bills) narrows nothing.
     */
    public static Map<Long, Map<String, Set<Long>>> getTargetBillIdMap(String srcEntity, List<Long> srcIds, List<Long> srcEntryIds,
                                                                    Set<String> targetEntities, boolean direct) {
        Map<Long, Map<String, Set<Long>>> out = new HashMap<>();
        for (Long srcId : srcIds) {
            Map<String, Set<Long>> targets = new HashMap<>();
            collect(srcEntity, srcId, targetEntities, direct, targets, new HashSet<>());
            out.put(srcId, targets);
        }
        return out;
    }

    private static void collect(String entity, Long id, Set<String> targetEntities, boolean direct,
                                Map<String, Set<Long>> targets, Set<String> seen) {
        if (!seen.add(entity + id)) {
            return;
        }
        BFTrackerServiceHelper.findTargetBills(entity, new Long[]{id}).forEach((targetEntity, ids) -> {
            if (targetEntities.contains(targetEntity)) {
                targets.computeIfAbsent(targetEntity, k -> new HashSet<>()).addAll(ids);
            }
            if (!direct) {
                ids.forEach(next -> collect(targetEntity, next, targetEntities, false, targets, seen));
            }
        });
    }

    /** 源单id -> 由该源单直接下推生成的目标单id（只含有目标单的源单） */
    public static Map<Long, Set<Long>> batchGetDestBillBySrcBill(String srcEntity, Long[] srcIds, String destEntity) {
        Map<Long, Set<Long>> out = new HashMap<>();
        for (Long srcId : srcIds) {
            Set<Long> targets = BFTrackerServiceHelper.findTargetBills(srcEntity, new Long[]{srcId}).get(destEntity);
            if (targets != null && !targets.isEmpty()) {
                out.put(srcId, new HashSet<>(targets));
            }
        }
        return out;
    }

    /** 保存源单与目标单的关联关系 */
    public static void saveRelation(String srcEntity, HashSet<Long> srcIds, String targetEntity, long targetId) {
        BFTrackerServiceHelper.saveRelation(srcEntity, srcIds, targetEntity, targetId);
    }

    /** 规则启用条件是否满足: a rule without a condition holds for every bill. */
    public static boolean matchDefaultRuleCondition(ConvertRuleElement rule, String entityName, DynamicObject bill) {
        ConditionFactory factory = new ConditionFactory();
        factory.init(rule.getRunCondition(), entityName);
        List<String> fields = factory.getAllFields(rule.getRunCondition());
        return factory.isMatchCondition(factory.convertToPlainObject(bill, fields));
    }

    /** 按规则下推: the target bills made from the bill. */
    public static DynamicObject[] push(DynamicObject bill, String targetEntity, String ruleId) {
        List<DynamicObject> targets = ConvertServiceHelper.push(ruleId, targetEntity, bill);
        return targets == null ? new DynamicObject[0] : targets.toArray(new DynamicObject[0]);
    }

    /** 按规则下推单据的部分分录行 (entryIds of the entry entryKey; null: every row). */
    public static DynamicObject[] push(DynamicObject bill, String entryKey, Collection<Long> entryIds, String targetEntity,
                                       String ruleId) {
        List<DynamicObject> targets = ConvertServiceHelper.push(ruleId, targetEntity, bill, entryIds);
        return targets == null ? new DynamicObject[0] : targets.toArray(new DynamicObject[0]);
    }

    /** 目标单的源单id (源单实体为 srcEntity); null when the bill has no such source. */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntity, String srcEntity) {
        return BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destBillId}).get(srcEntity);
    }

    /** 下推检查: throws the message when no rule in normal use converts srcEntity to targetEntity. */
    public static void checkPushMsg(String srcEntity, String targetEntity, String msg) {
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity);
        if (rules.stream().noneMatch(ConvertRuleElement::isNormual)) {
            throw new KDBizException(msg);
        }
    }
}
