/*
 * Checks whether receivable / payable settlement records (ap_settlerecord, ar_settlerecord) hold a
 * cash bill: on the main side (header mainbilltype, mainbillid) or on the assistant side (entry
 * rows entry.asstbilltype, entry.asstbillid). An extra filter narrows the records when given.
 */
package kd.fi.cas.arap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    private static boolean exists(String settleEntity, QFilter filter, QFilter... filters) {
        List<QFilter> all = new ArrayList<>(Arrays.asList(filters));
        if (filter != null) {
            all.add(filter);
        }
        return QueryServiceHelper.exists(settleEntity, all.toArray(new QFilter[0]));
    }
}
