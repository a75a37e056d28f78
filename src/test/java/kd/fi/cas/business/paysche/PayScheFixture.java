/*
 * Records for the payment-schedule tests: base data, payment applications (the schedules' source
 * bills), payment bills with entries, and the schedules the schedule module sends.
 */
package kd.fi.cas.business.paysche;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.Records;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;

public final class PayScheFixture extends Records {

    private PayScheFixture() {
    }

    public static DynamicObject base(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number);
        return save(obj);
    }

    /** A payment application with one entry per payee amount. */
    public static DynamicObject payApply(DynamicObject org, String billNo, String... amounts) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_payapplybill");
        bill.set("org", org);
        bill.set("billno", billNo);
        bill.set("billstatus", "C");
        for (String amount : amounts) {
            bill.getDynamicObjectCollection("cas_payapplyentry").addNew().set("e_payeeamount", new BigDecimal(amount));
        }
        return save(bill);
    }

    public static Long entryId(DynamicObject bill, String entry, int index) {
        return bill.getDynamicObjectCollection(entry).get(index).getLong("id");
    }

    /** A saved payment bill created at the given time, one entry per payable amount. */
    public static DynamicObject payBill(DynamicObject org, long createTime, String sourceType, long sourceId,
                                        String... payables) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_paybill");
        bill.set("org", org);
        bill.set("billstatus", "A");
        bill.set("createtime", new Date(createTime));
        bill.set("sourcebilltype", sourceType);
        bill.set("sourcebillid", sourceId);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < payables.length; i++) {
            DynamicObject entry = bill.getDynamicObjectCollection("entry").addNew();
            entry.set("e_payableamt", new BigDecimal(payables[i]));
            entry.set("e_sourcebillid", sourceId);
            entry.set("e_sourcebillentryid", sourceId * 10 + i);
            total = total.add(new BigDecimal(payables[i]));
        }
        bill.set("actpayamt", total);
        return save(bill);
    }

    /** A schedule paying a source entry: fund amount, draft amount (either may be null). */
    public static PaySchePayInfo payInfo(long scheId, DynamicObject source, String entry, int index,
                                         String fundAmt, String draftAmt) {
        PaySchePayInfo info = new PaySchePayInfo();
        info.setScheId(scheId);
        info.setSourceBillType(source.getDataEntityType().getName());
        info.setSourceBillId(source.getLong("id"));
        info.setSourceEntryId(String.valueOf(entryId(source, entry, index)));
        info.setScheAmt(fundAmt == null ? null : new BigDecimal(fundAmt));
        info.setDraftBillAmt(draftAmt == null ? null : new BigDecimal(draftAmt));
        return info;
    }

    /** Marks the schedule as merged into the batch, optionally as the batch's master. */
    public static PaySchePayInfo merged(PaySchePayInfo info, String batchNo, boolean master) {
        info.setMergeFlag(true);
        info.setBatchSeqNo(batchNo);
        info.setMasterData(master);
        return info;
    }
}
