/*
 * Finds the vouchers related to journals: a journal booked from a voucher has that voucher; a
 * journal booked from a bill has the vouchers made from that bill (gl_voucher.sourcebill).
 * Journals with no related voucher are left out.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherMatcher {

    /** 日记账 -> 关联凭证id; journalType names the journals' entity (bank or cash) */
    public Map<DynamicObject, Collection<Long>> findRelatedVouchers(Collection<DynamicObject> journals, String journalType) {
        Set<Long> billIds = new HashSet<>();
        journals.stream().filter(j -> !"gl_voucher".equals(j.getString("sourcebilltype")))
                .forEach(j -> billIds.add(j.getLong("sourcebillid")));
        Map<Long, List<Long>> vouchersByBill = new HashMap<>();
        if (!billIds.isEmpty()) {
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id,sourcebill",
                    new QFilter("sourcebill", "in", billIds).toArray())) {
                vouchersByBill.computeIfAbsent(voucher.getLong("sourcebill"), k -> new ArrayList<>()).add(voucher.getLong("id"));
            }
        }
        Map<DynamicObject, Collection<Long>> out = new HashMap<>();
        for (DynamicObject journal : journals) {
            long sourceBillId = journal.getLong("sourcebillid");
            Collection<Long> vouchers = "gl_voucher".equals(journal.getString("sourcebilltype"))
                    ? new ArrayList<>(List.of(sourceBillId)) : vouchersByBill.get(sourceBillId);
            if (vouchers != null && !vouchers.isEmpty()) {
                out.put(journal, vouchers);
            }
        }
        return out;
    }
}
