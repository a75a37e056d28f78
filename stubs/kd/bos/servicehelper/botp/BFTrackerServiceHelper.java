/*
 * Stand-in for the host platform's bill-flow tracker (the links between source and target bills
 * of a conversion in one tenant). The links are records of the stand-in entity botp_billtracker
 * (sentity, sbillid, tentity, tbillid) in the tenant's store.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BFTrackerServiceHelper {

    private static final String TRACKER = "botp_billtracker";

    /** The target bills of the source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        List<Long> sIds = Arrays.asList(ids);
        QFilter filter = new QFilter("sentity", "=", entity).and("sbillid", "in", sIds);
        for (DynamicObject row : QueryServiceHelper.query(TRACKER, "tentity,tbillid", filter.toArray())) {
            out.computeIfAbsent(row.getString("tentity"), k -> new HashSet<>()).add(row.getLong("tbillid"));
        }
        return out;
    }

    /** The source bills of the target bills, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        QFilter filter = new QFilter("tentity", "=", entity).and("tbillid", "in", Arrays.asList(ids));
        for (DynamicObject row : QueryServiceHelper.query(TRACKER, "sentity,sbillid", filter.toArray())) {
            out.computeIfAbsent(row.getString("sentity"), k -> new HashSet<>()).add(row.getLong("sbillid"));
        }
        return out;
    }

    /** Links the source bills to the target bill. */
    public static void saveRelation(String sEntity, Set<Long> sIds, String tEntity, long tId) {
        for (Long sId : sIds) {
            DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
            link.set("sentity", sEntity);
            link.set("sbillid", sId);
            link.set("tentity", tEntity);
            link.set("tbillid", tId);
            SaveServiceHelper.save(new DynamicObject[]{link});
        }
    }
}
