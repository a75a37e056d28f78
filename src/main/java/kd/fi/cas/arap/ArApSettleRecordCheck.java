/*
 * Checks whether receivable / payable settlement records (ap_settlerecord, ar_settlerecord) hold a
 * cash bill: on the main side (header mainbilltype, mainbillid) or on the assistant side (entry
 * rows entry.asstbilltype, entry.asstbillid). An extra filter narrows the records when given.
 * getViewSettle gives the ids of the settlement records that hold given bills on either side; the
 * bill is matched by the value of a field of its own (appointField on the main side,
 * appointField2 on the assistant side; "id" is the bill id itself).
 */
package kd.fi.cas.arap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ArApSettleRecordCheck {

    public static boolean isExistsSettlesByMain(String settleEntity, String billType, Object[] billIds, QFilter filter) {
        return exists(settleEntity, filter, new QFilter("mainbilltype", "=", billType),
                new QFilter("mainbillid", "in", billIds));
    }

    public static boolean isExistsSettlesByAsst(String settleEntity, String billType, Object[] billIds, QFilter filter) {
        return exists(settleEntity, filter, new QFilter("entry.asstbilltype", "=", billType),
                new QFilter("entry.asstbillid", "in", billIds));
    }

    /** 查找单据关联的应收、应付结算记录 */
    public static Set<Long> getViewSettle(List<Long> billIds, String billType, String appointField, String appointField2) {
        Set<Long> settleIds = new HashSet<>();
        if (billIds == null || billIds.isEmpty()) {
            return settleIds;
        }
        Set<Object> mainValues = fieldValues(billIds, billType, appointField);
        Set<Object> asstValues = fieldValues(billIds, billType, appointField2);
        for (String settleEntity : new String[]{"ar_settlerecord", "ap_settlerecord"}) {
            collectIds(settleIds, settleEntity, new QFilter("mainbilltype", "=", billType), new QFilter("mainbillid", "in", mainValues));
            collectIds(settleIds, settleEntity, new QFilter("entry.asstbilltype", "=", billType), new QFilter("entry.asstbillid", "in", asstValues));
        }
        return settleIds;
    }

    private static Set<Object> fieldValues(List<Long> billIds, String billType, String field) {
        if ("id".equals(field)) {
            return new HashSet<>(billIds);
        }
        Set<Object> values = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(billType, field + " as value", new QFilter[]{new QFilter("id", "in", billIds)})) {
            values.add(row.getLong("value"));
        }
        return values;
    }

    private static void collectIds(Set<Long> settleIds, String settleEntity, QFilter... filters) {
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "id", filters)) {
            settleIds.add(row.getLong("id"));
        }
    }

    private static boolean exists(String settleEntity, QFilter filter, QFilter... filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        if (filter != null) {
            all.add(filter);
        }
        return QueryServiceHelper.exists(settleEntity, all.toArray(new QFilter[0]));
    }
}
