/*
 * Journal builder of general-ledger vouchers (gl_voucher, as VoucherBookService assembles them):
 * one journal per voucher entry whose account is a bank, cash or journal-booked cash-equivalent
 * account. The entry's assist group value ({"bd_accountbanks": id} or {"cas_accountcash": id},
 * or the developer's cash-account field) names the account; a debit books income (direction 2),
 * a credit expense (direction 1). Unless validating, it also keeps each voucher's source bill so
 * that the bill's book date can follow the journals.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.callback.VoucherSourceBillInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface;

/**
 * Turns voucher entries into journals, one per qualifying entry. It also records source bills in
 * the inherited voucherSourceBillInfoList for the book-date callbacks.
 */
public class VoucherBookJournalBuilder extends AbstractBookJournalBuilder {

    private static final Log logger = LogFactory.getLog(VoucherBookJournalBuilder.class);

    /**
     * Starts the inherited list empty. Records then collect across every voucher this builder
     * handles.
     */
    public VoucherBookJournalBuilder() {
        this.voucherSourceBillInfoList = new ArrayList<>();
    }

    /**
     * Sets the inherited consistency flag; nothing in this class reads it.
     */
    public void setConsistency(boolean consistency) {
        this.isConsistency = consistency;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject voucher) {
        List<JournalInfo> infos = new ArrayList<>();
        // A voucher without a source bill type gets an empty string, and that keeps the voucher
        // from being recorded with a source bill.
        String sourceType = voucher.getDynamicObject("sourcebilltype") == null ? ""
                : voucher.getDynamicObject("sourcebilltype").getString("number");
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            DynamicObject account = entry.getDynamicObject("account");
            // Keeps an entry only if its account is a bank account, a cash account, or a
            // cash-equivalent account also flagged isjournal. For example, a cash-equivalent
            // account with isjournal false gives no journal.
            if (account == null || !(account.getBoolean("isbank") || account.getBoolean("iscash")
                    || (account.getBoolean("iscashequivalent") && account.getBoolean("isjournal")))) {
                continue;
            }
            infos.add(build(voucher, entry, sourceType));
        }
        long sourceBill = voucher.getLong("sourcebill");
        // Records the voucher's source bill only when four things hold. The builder is not
        // validating (a null flag counts as not validating), at least one entry made a journal,
        // there is a source type, and sourcebill is not zero.
        if (!Boolean.TRUE.equals(getIsValidata()) && !infos.isEmpty() && EmptyUtil.isNoEmpty(sourceType) && sourceBill != 0L) {
            voucherSourceBillInfoList.add(new VoucherSourceBillInfo(sourceType, sourceBill, voucher.getLong("id")));
        }
        return infos;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        List<JournalInfo> infos = new ArrayList<>();
        // Flattens the vouchers in collection order. An exception from any voucher stops the whole
        // call.
        billColl.forEach(voucher -> infos.addAll(getJournalInfoList(voucher)));
        return infos;
    }

    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> infos = new HashMap<>();
        for (DynamicObject voucher : billColl) {
            Long voucherId = voucher.getLong("id");
            try {
                // 分录过多的凭证分批送来时同一凭证id可出现多次
                infos.computeIfAbsent(voucherId, k -> new ArrayList<>()).addAll(getJournalInfoList(voucher));
            } catch (Exception e) {
                // When a later batch of a voucher fails, the lists added by its earlier batches
                // stay in the result, while the id also lands in errorResult.
                logger.warn("getJournalInfoLists exception, voucherId={}", voucherId, e);
                errorResult.put(voucherId, e);
            }
        }
        return infos;
    }

    /**
     * Each journal points at its voucher: type gl_voucher, the voucher id and the entry id. The
     * voucher's own source type goes in sourceBillTypeOfSourceBill.
     */
    private JournalInfo build(DynamicObject voucher, DynamicObject entry, String sourceType) {
        JournalInfo info = new JournalInfo();
        info.setOrg(voucher.getDynamicObject("org"));
        info.setSourceBillType("gl_voucher");
        info.setSourceBillTypeOfSourceBill(sourceType);
        info.setSourceBillId(voucher.getLong("id"));
        info.setSourceBillEntryId(entry.getLong("id"));
        info.setSourceBillNumber(voucher.getString("billno"));
        info.setBillno(voucher.getString("billno"));
        info.setBankCheckFlag(voucher.getString("billno"));
        info.setBizDate(entry.getDate("ebizdate") != null ? entry.getDate("ebizdate") : voucher.getDate("bizdate"));
        info.setBookDate(voucher.getDate("bookeddate"));
        info.setCurrency(entry.getDynamicObject("currency"));
        info.setExchangeRate(entry.getBigDecimal("localrate"));
        info.setDescription(entry.getString("edescription"));
        // Picks the side by the original debit. A debitori of 120 gives a debit of 120, direction
        // 2 and debitlocal. A debitori of 0 with a creditori of 500 gives a credit of 500,
        // direction 1 and creditlocal. A zero debit always takes the credit branch, even when the
        // credit is zero too.
        BigDecimal debit = entry.getBigDecimal("debitori");
        if (debit.signum() != 0) {
            info.setDebitAmount(debit);
            info.setLocalAmount(entry.getBigDecimal("debitlocal"));
            info.setDirection(2);
        } else {
            info.setCreditAmount(entry.getBigDecimal("creditori"));
            info.setLocalAmount(entry.getBigDecimal("creditlocal"));
            info.setDirection(1);
        }
        // Adds a single fund-flow row with no fund-flow item, carrying the same amount and local
        // amount as the journal.
        info.getEntry().add(new JournalEntryInfo(null, debit.signum() != 0 ? debit : info.getCreditAmount(), info.getLocalAmount(), null));
        DynamicObject account = entry.getDynamicObject("account");
        JSONObject assgrp = assgrpValue(entry.getDynamicObject("assgrp"));
        // Only a cash account is looked up as cas_accountcash. Bank accounts and journal-booked
        // cash-equivalent accounts both take the bank branch.
        if (account.getBoolean("iscash")) {
            Object cashId = assgrp.get("cas_accountcash");
            String ext = extCashField();
            // A non-empty value in the extension field overrides the assist group's cash account.
            // A DynamicObject value contributes its primary key; any other value is used as the id
            // directly.
            if (ext != null && EmptyUtil.isNoEmpty(entry.get(ext))) {
                cashId = entry.get(ext) instanceof DynamicObject ? ((DynamicObject) entry.get(ext)).getPkValue() : entry.get(ext);
            }
            // When no account id was found, the account stays null and nothing is loaded.
            info.setAccountCash(cashId == null ? null : BusinessDataServiceHelper.loadSingle(cashId, "cas_accountcash"));
        } else {
            Object bankId = assgrp.get("bd_accountbanks");
            info.setAccountBank(bankId == null ? null : BusinessDataServiceHelper.loadSingle(bankId, "bd_accountbanks"));
        }
        return info;
    }

    /**
     * A missing assist group or an empty value gives an empty object, so each key lookup that
     * follows returns null.
     */
    private static JSONObject assgrpValue(DynamicObject assgrp) {
        String value = assgrp == null ? null : assgrp.getString("value");
        return EmptyUtil.isEmpty(value) ? new JSONObject() : JSON.parseObject(value);
    }

    /** 二开扩展的凭证分录现金账户字段, as VoucherBookService reads it onto the entries; null when none */
    private static String extCashField() {
        // Asks the extension point for its replacement field list. This runs once for every cash
        // entry that is built.
        List<String> fields = PluginProxy.create(IJournalVoucherBookInterface.class,
                "kd.sdk.fi.cas.extpoint.journal.IJournalVoucherBookInterface.cashJournalBookExt")
                .callReplace(IJournalVoucherBookInterface::cashJournalBookExt);
        String field = fields.isEmpty() ? null : fields.get(0);
        // Uses only the first field, and only when it starts with the current ISV id from
        // ISVService. Otherwise it returns null, and the assist group alone names the cash
        // account.
        return EmptyUtil.isNoEmpty(field) && field.startsWith(ISVService.getISVInfo().getId()) ? field : null;
    }
}
