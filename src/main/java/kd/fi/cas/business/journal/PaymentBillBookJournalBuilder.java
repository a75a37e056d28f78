/*
 * Journal builder of payment bills (cas_paybill): one journal per bill on its paying account, a
 * bank journal for a bank account and a cash journal for a cash account, with the paid amount on
 * the credit side (direction 1) and one fund-flow row per bill entry. The source bill type is
 * cas_paybill, or cas_paybill_synonym / cas_paybill_cash for those bill types.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.consts.BillTypeConstants;

/**
 * Makes at most one journal per payment bill, and none when the bill has no paying account of
 * either kind.
 */
public class PaymentBillBookJournalBuilder extends AbstractBookJournalBuilder {

    private static final Log logger = LogFactory.getLog(PaymentBillBookJournalBuilder.class);

    /**
     * Checks both paying accounts before building, so a bill with neither gives an empty list
     * rather than a journal with no account. A bill with both accounts still gives one journal,
     * which carries both.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject payBill) {
        List<JournalInfo> infos = new ArrayList<>(1);
        if (payBill.getDynamicObject("payeracctbank") != null || payBill.getDynamicObject("payeracctcash") != null) {
            infos.add(build(payBill));
        }
        return infos;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        List<JournalInfo> infos = new ArrayList<>();
        // Flattens the bills in collection order. An exception from any one bill stops the whole
        // call, unlike getJournalInfoLists.
        billColl.forEach(bill -> infos.addAll(getJournalInfoList(bill)));
        return infos;
    }

    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> infos = new HashMap<>();
        for (DynamicObject bill : billColl) {
            try {
                infos.put(bill.getLong("id"), getJournalInfoList(bill));
            } catch (Exception e) {
                logger.warn("getJournalInfoLists exception, billId={}", bill.getLong("id"), e);
                errorResult.put(bill.getLong("id"), e);
            }
        }
        return infos;
    }

    /** 付款单登账的来源单据类型 */
    public static String sourceBillType(DynamicObject payBill) {
        // Picks the type by the bill type's id. A missing bill type gives a null id, which matches
        // neither constant, so the result is cas_paybill.
        DynamicObject billType = payBill.getDynamicObject("billtype");
        Long type = billType == null ? null : billType.getLong("id");
        if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
            return "cas_paybill_synonym";
        }
        return BillTypeConstants.PAYBILL_CASH.equals(type) ? "cas_paybill_cash" : "cas_paybill";
    }

    private JournalInfo build(DynamicObject payBill) {
        JournalInfo info = new JournalInfo();
        info.setOrg(payBill.getDynamicObject("org"));
        info.setSourceBillType(sourceBillType(payBill));
        info.setSourceBillId(payBill.getLong("id"));
        info.setSourceBillNumber(payBill.getString("billno"));
        info.setBillno(payBill.getString("billno"));
        info.setSettlementNumber(payBill.getString("settletnumber"));
        info.setAccountBank(payBill.getDynamicObject("payeracctbank"));
        info.setAccountCash(payBill.getDynamicObject("payeracctcash"));
        info.setCurrency(payBill.getDynamicObject("currency"));
        info.setCashier(payBill.getDynamicObject("cashier"));
        info.setSettlementType(payBill.getDynamicObject("settletype"));
        info.setPaychannel(payBill.getString("paymentchannel"));
        info.setPayDate(payBill.getDate("paydate"));
        info.setBizDate(payBill.getDate("bizdate"));
        info.setBookDate(payBill.getDate("bookdate"));
        // The paid amount goes on the credit side and the debit stays zero, matching direction 1.
        info.setCreditAmount(payBill.getBigDecimal("actpayamt"));
        info.setDirection(1);
        info.setLocalAmount(payBill.getBigDecimal("localamt"));
        info.setExchangeRate(payBill.getBigDecimal("exchangerate"));
        info.setDescription(payBill.getString("description"));
        info.setOppUnit(payBill.getString("payeename"));
        info.setOppAcctNumber(payBill.getString("payeebanknum"));
        info.setOppBank(payBill.getString("payeebankname"));
        info.setBankCheckFlag(payBill.getString("billno"));
        // Adds one fund-flow row per bill entry, each with its actual amount and local amount. A
        // bill with no entries gives a journal with no rows.
        for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
            info.getEntry().add(new JournalEntryInfo(entry.getDynamicObject("e_fundflowitem"), entry.getBigDecimal("e_actamt"),
                    entry.getBigDecimal("e_localamt"), null));
        }
        return info;
    }
}
