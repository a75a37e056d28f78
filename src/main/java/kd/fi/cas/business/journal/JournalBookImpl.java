/*
 * Validates and books built journals (cas_bankjournal / cas_cashjournal). A journal passes when
 * its org has a cash-management initialisation and its account is still open (bank account not
 * closed, cash account closestatus "0"); the builder has already chosen its date and period.
 * Booking saves the journals in one transaction; the batch form
 * books each bill's journals on their own, skips bills already booked and keeps each bill's
 * failure under its id.
 */
package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.InitCashHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Checks built bank and cash journals and saves them. The three validate forms share check, which
 * returns the first failing message, or null when the journal passes. The single form throws that
 * message. The array form collects one message per source bill, and the map form adds a
 * KDBizException per bill to the caller's result. process saves an array in a required
 * transaction. processOfBatch calls it bill by bill and records each bill's failure without
 * stopping the loop.
 */
public class JournalBookImpl {

    private static final Log logger = LogFactory.getLog(JournalBookImpl.class);

    /** 单张日记账校验, 不通过时抛出 */
    public void validate(DynamicObject journal) {
        String error = check(journal);
        if (error != null) {
            throw new KDBizException(error);
        }
    }

    /** 来源单据id -> 第一条校验不通过的信息 */
    public Map<Long, String> validate(DynamicObject[] journals) {
        // LinkedHashMap keeps bills in the order they first fail, and putIfAbsent keeps each
        // bill's first message, e.g. two failing journals of bill 7 leave only the first one's
        // text.
        Map<Long, String> results = new LinkedHashMap<>();
        for (DynamicObject journal : journals) {
            String error = check(journal);
            if (error != null) {
                results.putIfAbsent(journal.getLong("sourcebillid"), error);
            }
        }
        return results;
    }

    /** 按单据校验, 失败记入 result（已有的失败保留） */
    public void validate(Map<Long, List<DynamicObject>> journalMap, Map<Long, Exception> result) {
        for (Map.Entry<Long, List<DynamicObject>> bill : journalMap.entrySet()) {
            for (DynamicObject journal : bill.getValue()) {
                String error = check(journal);
                if (error != null) {
                    // putIfAbsent keeps a failure already in result, and break stops at the bill's
                    // first failing journal.
                    result.putIfAbsent(bill.getKey(), new KDBizException(error));
                    break;
                }
            }
        }
    }

    private String check(DynamicObject journal) {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        // The initialisation is looked up again for every journal checked, even when many journals
        // share one org.
        DynamicObject init = InitCashHelper.getCashInitByOrgs(Collections.singleton(orgId)).get(orgId);
        if (init == null) {
            DynamicObject org = journal.getDynamicObject("org");
            // The message names the org when the org object is loaded, and falls back to its id
            // otherwise.
            return SystemStatusCtrolHelper.getNotInitMsg(org == null ? String.valueOf(orgId) : org.getString("name"));
        }
        DynamicObject accountBank = journal.containsProperty("accountbank") ? journal.getDynamicObject("accountbank") : null;
        if (accountBank != null && AccountBankHelper.CLOSED.equals(accountBank.getString("acctstatus"))) {
            return String.format(ResManager.loadKDString("银行账户%s已销户，不能登账。", "JournalBookImpl_2", "fi-cas-business"),
                    accountBank.getString("number"));
        }
        DynamicObject accountCash = journal.containsProperty("accountcash") ? journal.getDynamicObject("accountcash") : null;
        // Only closestatus "0" counts as open, so a null or any other status fails.
        if (accountCash != null && !"0".equals(accountCash.getString("closestatus"))) {
            return String.format(ResManager.loadKDString("现金账户%s已销户，不能登账。", "JournalBookImpl_3", "fi-cas-business"),
                    accountCash.getString("number"));
        }
        return null;
    }

    /** 保存日记账 */
    public void process(DynamicObject[] journals) {
        // An empty array saves nothing and opens no transaction; a null array throws here.
        if (journals.length == 0) {
            return;
        }
        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(journals);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 按单据逐个保存: 已失败或已登账的单据跳过, 保存失败记入 errorResult */
    public void processOfBatch(Map<Long, Exception> errorResult, Map<Long, List<DynamicObject>> journalMap) {
        // Iterates a HashMap copy, so bills are saved in hash order, not in the order of the
        // caller's map.
        for (Map.Entry<Long, List<DynamicObject>> bill : new HashMap<>(journalMap).entrySet()) {
            List<DynamicObject> journals = bill.getValue();
            // Bills that already failed, e.g. in validate, and bills without journals are skipped.
            if (errorResult.containsKey(bill.getKey()) || journals == null || journals.isEmpty()) {
                continue;
            }
            try {
                // Only the first journal's source bill type and id are checked; the other journals
                // of a bill are taken to share them.
                if (hasJournal(journals.get(0))) {
                    logger.info("processOfBatch: 单据已存在日记账，跳过重复登账。billId={}", bill.getKey());
                    continue;
                }
                process(new ArrayList<>(journals).toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("processOfBatch exception, billId={}", bill.getKey(), e);
                // put replaces any earlier entry, but the check above means a bill only gets here
                // when it had none.
                errorResult.put(bill.getKey(), e);
            }
        }
    }

    private boolean hasJournal(DynamicObject journal) {
        QFilter filter = new QFilter("sourcebilltype", "=", journal.getString("sourcebilltype"))
                .and("sourcebillid", "=", journal.getLong("sourcebillid"));
        // Both journal entities are searched, because a bill counts as booked when either one
        // holds a journal for it.
        return QueryServiceHelper.exists("cas_bankjournal", filter.toArray())
                || QueryServiceHelper.exists("cas_cashjournal", filter.toArray());
    }
}
