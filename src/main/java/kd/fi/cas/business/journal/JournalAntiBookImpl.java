/*
 * Validates and cancels booked journals (cas_bankjournal / cas_cashjournal). A journal may be
 * cancelled when its org is initialised, its book date is not before the org's current period
 * (that period is closed), its bank account is still usable, no balance adjustment statement
 * covers its date (unless cs095 allows it), its cash account is not closed and, when asked to
 * check, a bank journal is not reconciled. Cancelling deletes the journals in one transaction.
 */
package kd.fi.cas.business.journal;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * Checks whether booked bank or cash journals may be cancelled, then deletes them. validate loads
 * everything one journal needs and passes it to validates: the org's status control, its current
 * period, whether the bank account is usable, the org parameters, the latest balance adjustment
 * and the closed cash accounts. Batch callers instead load these maps once and call validates per
 * journal. validates throws a KDBizException on the first rule that fails. process then groups the
 * journals by entity and deletes each group in a required transaction.
 */
public class JournalAntiBookImpl {

    /** 反登账校验与删除需要的日记账字段 */
    public List<String> getSelector() {
        // validates reads org, bookdate, accountbank, currency, accountcash, ischeck and
        // sourcebillnumber, so journals loaded with this list must keep these fields.
        return Arrays.asList("id", "billno", "org", "accountbank", "accountcash", "currency", "bookdate", "period",
                "sourcebilltype", "sourcebillid", "sourcebillnumber", "ischeck");
    }

    /** 单张日记账反登账校验, 不通过时抛出 */
    public void validate(DynamicObject journal) {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        Set<Long> orgIds = Collections.singleton(orgId);
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(orgIds);
        // The period id comes from currentperiod, or from startperiod when that is empty; an org
        // with neither adds a null id to the set.
        Set<Long> periodIds = orgInitMap.values().stream().map(JournalAntiBookImpl::currentPeriodId).collect(Collectors.toSet());
        // When the journal's entity has no accountbank property, the id is 0 and the bank set
        // stays empty, so no usability or adjustment data is looked up for it.
        long accountBankId = journal.containsProperty("accountbank") ? DynamicObjectHelper.getPk(journal, "accountbank") : 0L;
        long currencyId = DynamicObjectHelper.getPk(journal, "currency");
        Set<Long> bankIds = accountBankId == 0L ? new HashSet<>() : Collections.singleton(accountBankId);
        long accountCashId = journal.containsProperty("accountcash") ? DynamicObjectHelper.getPk(journal, "accountcash") : 0L;
        // The result is used by validates as the set of closed cash accounts; an id of 0 sends an
        // empty set.
        Set<Long> closedCash = new JournalServiceAdapter().getBankAndCashResult(
                accountCashId == 0L ? new HashSet<>() : Collections.singleton(accountCashId));
        // The single-journal path passes needCheck false, so the reconciled (ischeck) rule never
        // runs here. With no bank account the adjustment lookup gets an empty org set as well.
        validates(PeriodHelper.getPeriodsByIds(periodIds, false), orgInitMap, journal,
                AccountBankHelper.isEntrustCanUseAccounts(orgIds, bankIds),
                SystemParameterHelper.getSystemParamsByOrgIds(Collections.singletonList(orgId)),
                BalanceAdjustHelper.getLastBalanceAdjust(bankIds.isEmpty() ? new HashSet<>() : orgIds, bankIds,
                        Collections.singleton(currencyId)),
                closedCash, false);
    }

    /**
     * 批量反登账校验: data loaded once by the caller (current periods by id, status control by org
     * id text, usable bank accounts, org parameters, latest balance adjustments by
     * "org-account-currency", closed cash account ids).
     */
    public void validates(Map<Object, DynamicObject> periodsMap, Map<String, DynamicObject> orgInitMap, DynamicObject journal,
                          Map<String, Boolean> bankResultMap, Map<String, Map<String, Object>> systemParamsMap,
                          Map<String, DynamicObject> balanceResultMap, Set<Long> cashResultMap, boolean needCheck) {
        long orgId = DynamicObjectHelper.getPk(journal, "org");
        String billno = journal.getString("sourcebillnumber");
        // Status control is keyed by the org id as text, e.g. org 1001 is looked up as "1001"; no
        // entry means the org is not initialised.
        DynamicObject orgInit = orgInitMap.get(String.valueOf(orgId));
        if (orgInit == null) {
            throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(String.valueOf(orgId)));
        }
        Date bookDate = journal.getDate("bookdate");
        DynamicObject current = periodsMap.get(currentPeriodId(orgInit));
        // before is strict: a book date one day before the current period's begin date fails, and
        // the begin date itself passes. A missing period or a null book date skips this rule.
        if (current != null && bookDate != null && bookDate.before(current.getDate("begindate"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的日记账所在期间已结账，不能反登账。",
                    "JournalAntiBookImpl_0", "fi-cas-business"), billno));
        }
        if (journal.containsProperty("accountbank")) {
            long accountId = DynamicObjectHelper.getPk(journal, "accountbank");
            // Only an explicit FALSE blocks; an account missing from the map gives null and
            // passes.
            if (Boolean.FALSE.equals(bankResultMap.get(String.valueOf(accountId)))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的银行账户已销户，不能反登账。",
                        "JournalAntiBookImpl_1", "fi-cas-business"), billno));
            }
            Map<String, Object> params = systemParamsMap.get(String.valueOf(orgId));
            DynamicObject adjust = balanceResultMap.get(BalanceAdjustHelper.key(orgId, accountId, DynamicObjectHelper.getPk(journal, "currency")));
            // When cs095 is true, the adjustment never blocks. Otherwise !after also catches equal
            // dates, so a book date on the adjustment's bizdate fails as well as any earlier one.
            if (adjust != null && bookDate != null && !SystemParameterHelper.getBoolean(params == null ? null : params.get("cs095"))
                    && !bookDate.after(adjust.getDate("bizdate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的日记账日期已编制余额调节表，不能反登账。",
                        "JournalAntiBookImpl_2", "fi-cas-business"), billno));
            }
            // The reconciled flag only blocks when the caller passes needCheck true.
            if (needCheck && journal.getBoolean("ischeck")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的银行日记账已对账，不能反登账。",
                        "JournalAntiBookImpl_3", "fi-cas-business"), billno));
            }
        } else if (cashResultMap.contains(DynamicObjectHelper.getPk(journal, "accountcash"))) {
            // A journal without accountbank is handled as a cash journal: it fails only when its
            // cash account id is in the closed set.
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s的现金账户已销户，不能反登账。",
                    "JournalAntiBookImpl_4", "fi-cas-business"), billno));
        }
    }

    private static Long currentPeriodId(DynamicObject orgInit) {
        // Returns null when both periods are empty, and validates then looks up that null key in
        // periodsMap.
        DynamicObject period = orgInit.getDynamicObject("currentperiod") != null ? orgInit.getDynamicObject("currentperiod")
                : orgInit.getDynamicObject("startperiod");
        return period == null ? null : period.getLong("id");
    }

    /** 删除日记账（按各自的实体） */
    public void process(DynamicObject[] journals) {
        // One delete call takes a single entity type, so a mixed array of bank and cash journals
        // becomes two deletes.
        Map<String, List<DynamicObject>> byEntity = Arrays.stream(journals)
                .collect(Collectors.groupingBy(j -> j.getDataEntityType().getName()));
        byEntity.forEach((entity, list) -> processes(list.toArray(new DynamicObject[0]), entity));
    }

    /** 删除同一实体的日记账 */
    public void processes(DynamicObject[] journals, String entity) {
        // Null or empty input returns before any transaction is opened.
        if (journals == null || journals.length == 0) {
            return;
        }
        Object[] pks = Arrays.stream(journals).map(DynamicObject::getPkValue).toArray();
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), pks);
            } catch (RuntimeException e) {
                // The transaction is marked for rollback before the exception goes back up, so a
                // failed delete is not committed.
                tx.markRollback();
                throw e;
            }
        }
    }
}
