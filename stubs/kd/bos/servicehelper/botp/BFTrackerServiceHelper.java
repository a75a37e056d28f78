/*
 * Stand-in for the host platform's bill-flow tracker (BOTP links): the links between source and
 * target bills are records of "botp_link" in the stand-in store (sbillentity, sbillid,
 * tbillentity, tbillid); a lookup gives the bills directly pushed from given bills, or the bills
 * given bills were directly pushed from, by entity;
 * saveRelation adds the links of source bills to a target bill.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Query;

public class BFTrackerServiceHelper {

    public static final String LINK = "botp_link";

    /** The target bills of the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return find("sbill", "tbill", entity, ids);
    }

    /** The source bills of the given target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return find("tbill", "sbill", entity, ids);
    }

    /** Links the source bills to the target bill. */
    public static void saveRelation(String sEntity, Set<Long> sIds, String tEntity, long tId) {
        for (Long sId : sIds) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
            link.set("sbillentity", sEntity);
            link.set("sbillid", sId);
            link.set("tbillentity", tEntity);
            link.set("tbillid", tId);
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }

    private static Map<String, HashSet<Long>> find(String from, String to, String entity, Long[] ids) {
        QFilter filter = new QFilter(from + "entity", "=", entity).and(from + "id", "in", Arrays.asList(ids));
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (DynamicObject link : Query.find(LINK, filter.toArray())) {
            out.computeIfAbsent(link.getString(to + "entity"), k -> new HashSet<>()).add(link.getLong(to + "id"));
        }
        return out;
    }
}
