/*
 * Pushes source bills through BotpLinkCreator and reduces each push result to one target bill per
 * source entry id. A target bill with rows from several source entries is split into clones, so
 * each keeps only the rows of its own entry. Subclasses call one of the doPush overloads and read
 * the map that comes back.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.paysche.push.BotpLinkCreator;

public abstract class PushAction extends AbstractActionChain {
    /**
     * Source bills whose filtered result is empty are left out of the map, so callers must allow
     * for a missing key. An empty or null input returns an empty map without pushing.
     */
    protected Map<Long,Map<String,DynamicObject>> doPush(List<DynamicObject> sourceBills) {
        if(sourceBills==null || sourceBills.isEmpty()){
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> batchPushResult = BotpLinkCreator.getInstance().push(sourceBills);
        Map<Long,Map<String,DynamicObject>> result = new HashMap<>(sourceBills.size()*2);
        for (DynamicObject sourceBill : sourceBills) {
            Long sourceBillId = sourceBill.getLong("id");
            // A source bill with no target bills in the push result is filtered as an empty list
            // and left out.
            List<DynamicObject> targetBillList = batchPushResult.getOrDefault(sourceBillId,
                    Collections.emptyList());
            Map<String,DynamicObject> singleResult =filterTargetBills(targetBillList);
            if(!singleResult.isEmpty()){
                result.put(sourceBillId,singleResult);
            }
        }
        return result;
    }

    /**
     * Unlike the batch overload, this one throws when no target bill survives filtering, so
     * callers never receive an empty map.
     */
    protected Map<String,DynamicObject> doPush(DynamicObject sourceBill) {
        //对排程单中所有数据源单据推送下推付款处理单
        List<DynamicObject> targetBillList = BotpLinkCreator.getInstance().push(sourceBill);
        Map<String,DynamicObject> result =filterTargetBills(targetBillList);
        if (result.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01", "fi-cas-business", new Object[0]));
        }
        return result;
    }

    /**
     * Maps each source entry id to a target bill that keeps only that entry's first row. For
     * example, bill T with rows (src 10, seq 1), (src 20, seq 2) and (src 10, seq 3) gives 10 to T
     * and 20 to a clone of T, and records the seq 3 row as a duplicate. Pass two trims T to the
     * seq 1 row and the clone to the seq 2 row. An entry id seen again in a later target bill
     * replaces the earlier mapping.
     */
    private Map<String,DynamicObject> filterTargetBills(List<DynamicObject> targetBillList) {
        Map<String,DynamicObject> result =new HashMap<>(16);
        //剔除相同分录id的值，补齐同一业务单据下存在不同分录的付款，需要分别下推
        Map<String,Set<DynamicObject> > removeEntryMap= new HashMap<>(16);
        Set<String> emptyEntryIds = new HashSet<>(16);
        for(DynamicObject targetBill:targetBillList){
            DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("entry");
            // 记录扫描后的entryId，重复的entry id就将entry置为空
            Set<String> entryIds = new HashSet<>(entries.size());
            boolean needColen = false;
            //目标单存在多条分录，则需要克隆单据
            if(entries.size()>1){
                needColen=true;
            }
            for(DynamicObject entry: entries){
                String entryId = entry.getString("e_sourcebillentryid");
                if (!entryIds.add(entryId)) {
                    Set<DynamicObject> removeEntry = removeEntryMap.get(entryId);
                    if(removeEntry==null){
                        removeEntry =new HashSet<>(16);
                        removeEntryMap.put(entryId,removeEntry);
                    }
                    removeEntry.add(entry);
                } else {
                    if(needColen){
                        // The first new entry id in a bill takes the bill itself, and every
                        // further id gets a clone taken before any rows are removed.
                        if(result.containsValue(targetBill)){
                            DynamicObject targetPayBill = (DynamicObject) OrmUtils.clone(targetBill, targetBill.getDataEntityType(),
                                    true, true);
                            result.put(entryId,targetPayBill);
                        }else{
                            result.put(entryId,targetBill);
                        }
                    }else{
                        result.put(entryId,targetBill);
                    }
                }
            }
        }
        for(Map.Entry<String, DynamicObject> targetPayBill :result.entrySet()){
            DynamicObject targetBill = targetPayBill.getValue();
            DynamicObjectCollection targetPayBillEntry =targetBill.getDynamicObjectCollection("entry");
            String entryId = targetPayBill.getKey();
            // Removes every row that belongs to another source entry, which is how the original
            // and its clones end up with separate rows.
            targetPayBillEntry.removeIf(o -> !entryId.equals(o.getString("e_sourcebillentryid")));
            Set<DynamicObject> removeEntry = removeEntryMap.get(entryId);
            if(removeEntry!=null && removeEntry.size()>0){
                // Duplicate rows were recorded from the original bill, so a clone does not hold
                // those objects. If removeAll removes nothing, the same rows are matched by their
                // seq value instead.
                boolean removed = targetPayBillEntry.removeAll(removeEntry);
                if(!removed){
                    Set<String> removeSeqs = removeEntry.stream().map(r -> r.getString("seq"))
                            .collect(Collectors.toSet());
                    targetPayBillEntry.removeIf(te-> removeSeqs.contains(te.getString("seq")));
                }
            }
            // A bill left with no rows is collected here and removed after the loop, because the
            // map cannot be changed while it is being iterated.
            if(targetPayBillEntry.size()==0){
                emptyEntryIds.add(entryId);
            }
        }
        if(emptyEntryIds.size()>0){
            for(String entryId:emptyEntryIds){
                result.remove(entryId);
            }
        }
        return result;
    }
}
