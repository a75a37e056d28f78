/*
 * Source bill type (sbilltype) of the change bills: the bill type number of the source bill that
 * sourcetype (the source entity) and sourcebillid name. A bill whose source is not found keeps
 * its value.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class SBillTypeHelper {

    /**
     * 根据源单类型和源单id给单据类型(sbilltype)赋值
     */
    public static void setSBillType(DynamicObject[] bills) {
        Map<String, Set<Long>> sourceIds = new HashMap<>(4);
        for (DynamicObject bill : bills) {
            String sourceType = bill.getString("sourcetype");
            long sourceBillId = bill.getLong("sourcebillid");
            if (!EmptyUtil.isBlank(sourceType) && sourceBillId != 0L) {
                sourceIds.computeIfAbsent(sourceType, k -> new HashSet<>()).add(sourceBillId);
            }
        }
        Map<String, String> billTypes = new HashMap<>(16);
        sourceIds.forEach((sourceType, ids) -> QueryServiceHelper.query(sourceType, "id,billtype.number",
                new QFilter[]{new QFilter("id", "in", ids)}).forEach(
                row -> billTypes.put(sourceType + "/" + row.getLong("id"), row.getString("billtype.number"))));
        for (DynamicObject bill : bills) {
            String billType = billTypes.get(bill.getString("sourcetype") + "/" + bill.getLong("sourcebillid"));
            if (!EmptyUtil.isBlank(billType)) {
                bill.set("sbilltype", billType);
            }
        }
    }
}
