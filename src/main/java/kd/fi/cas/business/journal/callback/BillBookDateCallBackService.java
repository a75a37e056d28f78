/*
 * Book-date write-back for a bill entity with a bookdate field (payment and receipt bills): each
 * bill takes the latest book date of its journals, and is saved only when that changes it.
 */
package kd.fi.cas.business.journal.callback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes back, for each bill, the latest book date among its journals, to a single entity.
 */
public class BillBookDateCallBackService implements ICallBackService {

    /**
     * The entity that is loaded and saved. The factory shares one instance across all the payment
     * bill types.
     */
    private final String entity;

    public BillBookDateCallBackService(String entity) {
        this.entity = entity;
    }

    @Override
    public void updateBookDate(List<DynamicObject> journals) {
        // Keeps one date per source bill: the latest book date among that bill's journals.
        Map<Long, Date> bookDates = new HashMap<>();
        for (DynamicObject journal : journals) {
            bookDates.merge(journal.getLong("sourcebillid"), journal.getDate("bookdate"), BillBookDateCallBackService::later);
        }
        save(bookDates);
    }

    @Override
    public void updateBookDate(List<DynamicObject> journals, List<VoucherSourceBillInfo> infos) {
        // Works in two passes. First it takes the latest date per voucher, then gives each
        // voucher's source bill the latest date over its vouchers. For example, if voucher 7's
        // journals end on D1 and voucher 8's end on a later D2, and both vouchers come from bill
        // 1, bill 1 gets D2.
        Map<Long, Date> voucherDates = new HashMap<>();
        for (DynamicObject journal : journals) {
            voucherDates.merge(journal.getLong("sourcebillid"), journal.getDate("bookdate"), BillBookDateCallBackService::later);
        }
        Map<Long, Date> bookDates = new HashMap<>();
        for (VoucherSourceBillInfo info : infos) {
            Date date = voucherDates.get(info.getVoucherId());
            // A voucher with no journal in this call adds nothing for its source bill.
            if (date != null) {
                bookDates.merge(info.getSourceBillId(), date, BillBookDateCallBackService::later);
            }
        }
        save(bookDates);
    }

    private static Date later(Date a, Date b) {
        // Returns b only when a is null or b is strictly after a, so a tie keeps the first date.
        return a == null || (b != null && b.after(a)) ? b : a;
    }

    private void save(Map<Long, Date> bookDates) {
        // With nothing to write, nothing is loaded.
        if (bookDates.isEmpty()) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id,bookdate",
                new QFilter("id", "in", bookDates.keySet()).toArray())) {
            Date date = bookDates.get(bill.getLong("id"));
            // Skips bills that already hold the date, so unchanged bills are not saved.
            if (date != null && !date.equals(bill.getDate("bookdate"))) {
                bill.set("bookdate", date);
                changed.add(bill);
            }
        }
        if (!changed.isEmpty()) {
            // Saves all changed bills in one update call.
            SaveServiceHelper.update(changed.toArray(new DynamicObject[0]));
        }
    }
}
