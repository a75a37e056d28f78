/*
 * Builds a description of the bank reconciliation check for one organization, bank account and
 * currency. It reads the stored cas_bankvccheck record and overlays values recomputed live from
 * balances, statements, journals and balance adjustments. queryBankVcCheckInfo checks its
 * arguments and loads the record, calcDynamicFields gathers the live values through
 * BalanceCountService and the private query helpers, and buildResultMap merges the two, with live
 * values winning. The lookup maps are all keyed by strings of the form "accountId-currencyId",
 * sometimes prefixed with the org id. When the live calculation throws, the stored values are
 * returned unchanged.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BankVcCheckInfoHelper {

    private static final Log logger = LogFactory.getLog(BankVcCheckInfoHelper.class);
    /**
     * One instance serves every call of calcDynamicFields, for both the journal balance and the
     * statement balance lookups.
     */
    private static final BalanceCountService balanceCountService = new BalanceCountService();

    /**
     * Returns null when orgId, accountBankId, currencyId or bizDateEnd is null, or when no record
     * matches. bizDateBegin may be null, because getBalanceAdjust then picks a default start.
     */
    public static Map<String, Object> queryBankVcCheckInfo(Long orgId, Long accountBankId, Long currencyId,
                                                            Date bizDateEnd, Date bizDateBegin) {
        if (orgId == null || accountBankId == null || currencyId == null || bizDateEnd == null) {
            logger.info("BankVcCheckInfoHelper.queryBankVcCheckInfo: 参数不完整，orgId={}, accountBankId={}, currencyId={}, bizDateEnd={}",
                    orgId, accountBankId, currencyId, bizDateEnd);
            return null;
        }

        QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter("accountbank", "=", accountBankId))
                .and(new QFilter("currency", "=", currencyId));

        DynamicObjectCollection bankVcChecks = QueryServiceHelper.query("cas_bankvccheck",
                "id,org,org.name,org.number,accountbank,accountbank.name,accountbank.bankaccountnumber,accountbank.acctstatus,currency,currency.name,currency.number,bankcgsetting,bankcgsetting.name,bankcgsetting.number,journalamt,stmtamt,stmtamtdesc,verifystatus,adjuststatus,baladjust,bizdate",
                filter.toArray());
        if (EmptyUtil.isEmpty(bankVcChecks)) {
            logger.info("BankVcCheckInfoHelper.queryBankVcCheckInfo: 未找到对账记录，orgId={}, accountBankId={}, currencyId={}",
                    orgId, accountBankId, currencyId);
            return null;
        }

        // Only the first match is used. The query asks for no sort order, so when several records
        // match, this code does not fix which one is picked.
        DynamicObject vcCheck = bankVcChecks.get(0);

        // When the calculation fails, the empty map contains no keys, so buildResultMap takes
        // every field from the stored record.
        try {
            Map<String, Object> dynamicFields = calcDynamicFields(orgId, accountBankId, currencyId, bizDateEnd, bizDateBegin);
            return buildResultMap(vcCheck, dynamicFields);
        } catch (Exception ex) {
            logger.error("BankVcCheckInfoHelper.queryBankVcCheckInfo: 动态字段计算异常", ex);
            return buildResultMap(vcCheck, Collections.emptyMap());
        }
    }

    /**
     * Collects the seven live fields under the same names buildResultMap reads. For example,
     * account 1001 and currency 1 give the lookup key "1001-1", which must match the keys the
     * helper queries build from their rows.
     */
    private static Map<String, Object> calcDynamicFields(Long orgId, Long accountBankId, Long currencyId,
                                                          Date endDate, Date beginDate) {
        Map<String, Object> result = new HashMap<>(16);

        HashSet<Long> accountIds = new HashSet<>();
        accountIds.add(accountBankId);
        String key = accountBankId + "-" + currencyId;

        BigDecimal journalAmt = balanceCountService.getJournalBalance(null, orgId, accountBankId, currencyId, endDate);
        result.put("journalamt", journalAmt);

        Map<Long, Set<Long>> acctToCnyMap = new HashMap<>(2);
        acctToCnyMap.put(accountBankId, Collections.singleton(currencyId));
        // The batch API is called with a single account. A missing entry, or a null map, leaves
        // stmtamt null in the result, and that null still overrides the stored value later.
        Map<String, BigDecimal> statmMap = balanceCountService.getStatmBalanceBatch(
                new HashSet<Long>(accountIds), acctToCnyMap, endDate);
        BigDecimal stmtAmt = statmMap != null ? statmMap.get(key) : null;
        result.put("stmtamt", stmtAmt);

        // Because this key is always present, the stored stmtamtdesc is shown only when the
        // calculation throws.
        result.put("stmtamtdesc", "");

        Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);

        // For transfer accounts the journal lookup is limited to this org, and its keys gain an
        // org prefix. With org 10 the key becomes "10-1001-1".
        HashSet<Long> transferAccountIds = AccountBankHelper.getTransferAccountIds(accountIds);
        Map<String, String> bankJournalStatusMap;
        if (transferAccountIds.isEmpty()) {
            bankJournalStatusMap = getBankJournalStatus(accountIds, endDate, Collections.<Long>emptySet());
        } else {
            Set<Long> orgIdSet = new HashSet<>();
            orgIdSet.add(orgId);
            bankJournalStatusMap = getBankJournalStatus(accountIds, endDate, orgIdSet);
        }

        // The key must have the same shape getBankJournalStatus used. It carries the org prefix
        // exactly when an org filter was passed, and with one account that happens only when this
        // account is a transfer account.
        String bankJournalStatusKey = transferAccountIds.contains(accountBankId) ? orgId + "-" + key : key;

        // True when at least one valid row with ischeck 0, dated up to the end day, exists in
        // either the statements or the journals.
        boolean verifyStatus = bankStatementStatusMap.get(key) != null
                || bankJournalStatusMap.get(bankJournalStatusKey) != null;
        // isVery can only turn true into false, never the reverse.
        verifyStatus = isVery(orgId, verifyStatus, endDate);
        result.put("verifystatus", verifyStatus);

        // The map holds the newest adjustment's billno under the key and its date under key +
        // "-bizdate". adjuststatus is true only when a bill was found.
        Map<String, Object> balanceAdjustMap = getBalanceAdjust(accountIds, endDate, beginDate);
        result.put("adjuststatus", balanceAdjustMap.get(key) != null);
        result.put("baladjust", balanceAdjustMap.get(key));
        result.put("bizdate", balanceAdjustMap.get(key + "-bizdate"));

        return result;
    }

    private static Map<String, String> getBankStatementStatus(Set<Long> accountBankIds, Date endDate) {
        Map<String, String> map = new HashMap<>();
        // Truncating and then adding one day makes the "<" bound cover the whole end day. A time
        // of 14:30 on day D yields rows dated before the start of day D+1.
        Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
        QFilter filter = new QFilter("accountbank", "in", accountBankIds)
                .and(new QFilter("ischeck", "=", "0"))
                .and(new QFilter("bizdate", "<", nextDay))
                .and(new QFilter("isbank", "=", "1"))
                .and(new QFilter("isvalid", "=", "1"));
        try (DataSet dataSet = ORM.create().queryDataSet("BankVcCheckInfoHelper.getBankStatementStatus", "cas_bankstatement",
                "accountbank,currency", filter.toArray(), null)) {
            // Only presence matters. The value "true" is a marker, and duplicate rows just
            // overwrite the same key.
            for (Row row : dataSet) {
                String key = row.getString("accountbank") + '-' + row.getString("currency");
                map.put(key, "true");
            }
        }
        return map;
    }

    private static Map<String, String> getBankJournalStatus(Set<Long> accountBankIds, Date endDate, Set<Long> orgIds) {
        Map<String, String> map = new HashMap<>();
        Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
        QFilter filter = new QFilter("accountbank", "in", accountBankIds)
                .and(new QFilter("ischeck", "=", "0"))
                .and(new QFilter("bookdate", "<", nextDay))
                .and(new QFilter("isvalid", "=", "1"));
        if (!orgIds.isEmpty()) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        try (DataSet dataSet = ORM.create().queryDataSet("BankVcCheckInfoHelper.getBankJournalStatus", "cas_bankjournal",
                "org,accountbank,currency", filter.toArray(), null)) {
            for (Row row : dataSet) {
                String key = row.getString("accountbank") + '-' + row.getString("currency");
                if (!orgIds.isEmpty()) {
                    key = row.getString("org") + '-' + key;
                }
                map.put(key, "true");
            }
        }
        return map;
    }

    private static Map<String, Object> getBalanceAdjust(Set<Long> accountBankIds, Date endDate, Date beginDate) {
        // With no begin date, the window starts one month before endDate.
        if (beginDate == null) {
            beginDate = DateUtils.getPreMonth(endDate, 1);
        }
        QFilter qFilter = new QFilter("bankaccount", "in", accountBankIds);
        // The upper bound is derived from the day after endDate, so bills dated on the end day
        // itself are included.
        Date eDate = DateUtils.getDataFormat(DateUtils.getNextDay(endDate, 1), true);
        qFilter.and(new QFilter("bizdate", "<", eDate).and("bizdate", ">=", beginDate))
                .and(new QFilter("period", "!=", 0));
        DynamicObjectCollection dataSet = QueryServiceHelper.query("cas_balanceadjust", "bankaccount,currency,billno,bizdate",
                qFilter.toArray(), "bizdate desc");
        Map<String, Object> map = new HashMap<>();
        if (dataSet != null && dataSet.size() > 0) {
            for (DynamicObject row : dataSet) {
                String key = row.getString("bankaccount") + '-' + row.getString("currency");
                // Rows come newest first, so the first row seen per key is the latest adjustment,
                // and later rows are ignored.
                if (!map.containsKey(key)) {
                    map.put(key, row.getString("billno"));
                    map.put(key + "-bizdate", row.getDate("bizdate"));
                }
            }
        }
        return map;
    }

    /**
     * Returns false when endDate falls before the begin date of the reconciliation period
     * configured for the org in cas_rec_edc. Without a config, a period or a begin date, the flag
     * passes through unchanged. The configuration is loaded only when the flag is true.
     */
    private static boolean isVery(Long orgId, boolean verifyStatus, Date endDate) {
        if (!verifyStatus) {
            return false;
        }
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "org,recperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (recEdc == null) {
            return verifyStatus;
        }
        DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
        if (recPeriod == null || EmptyUtil.isEmpty(recPeriod)) {
            return verifyStatus;
        }
        Date pBeginDate = recPeriod.getDate("begindate");
        if (pBeginDate != null && endDate.getTime() < pBeginDate.getTime()) {
            return false;
        }
        return verifyStatus;
    }

    /**
     * Builds nested id/number/name maps only for non-null, non-zero ids. Each amount or status
     * field comes from dynamicFields when its key is present, even with a null value, and
     * otherwise from the stored record.
     */
    private static Map<String, Object> buildResultMap(DynamicObject vcCheck, Map<String, Object> dynamicFields) {
        Map<String, Object> result = new HashMap<>(32);
        result.put("id", vcCheck.getLong("id"));

        Long orgId = vcCheck.getLong("org");
        if (orgId != null && orgId != 0L) {
            Map<String, Object> orgMap = new HashMap<>(4);
            orgMap.put("id", orgId);
            orgMap.put("number", vcCheck.getString("org.number"));
            orgMap.put("name", vcCheck.getString("org.name"));
            result.put("org", orgMap);
        }

        Long accountBankId = vcCheck.getLong("accountbank");
        if (accountBankId != null && accountBankId != 0L) {
            Map<String, Object> acctMap = new HashMap<>(8);
            acctMap.put("id", accountBankId);
            acctMap.put("name", vcCheck.getString("accountbank.name"));
            acctMap.put("bankaccountnumber", vcCheck.getString("accountbank.bankaccountnumber"));
            acctMap.put("acctstatus", vcCheck.getString("accountbank.acctstatus"));
            result.put("accountbank", acctMap);
        }

        Long currencyId = vcCheck.getLong("currency");
        if (currencyId != null && currencyId != 0L) {
            Map<String, Object> currencyMap = new HashMap<>(4);
            currencyMap.put("id", currencyId);
            currencyMap.put("number", vcCheck.getString("currency.number"));
            currencyMap.put("name", vcCheck.getString("currency.name"));
            result.put("currency", currencyMap);
        }

        result.put("journalamt", dynamicFields.containsKey("journalamt") ? dynamicFields.get("journalamt") : vcCheck.getBigDecimal("journalamt"));
        result.put("stmtamt", dynamicFields.containsKey("stmtamt") ? dynamicFields.get("stmtamt") : vcCheck.getBigDecimal("stmtamt"));
        result.put("stmtamtdesc", dynamicFields.containsKey("stmtamtdesc") ? dynamicFields.get("stmtamtdesc") : vcCheck.getString("stmtamtdesc"));
        result.put("verifystatus", dynamicFields.containsKey("verifystatus") ? dynamicFields.get("verifystatus") : vcCheck.getBoolean("verifystatus"));
        result.put("adjuststatus", dynamicFields.containsKey("adjuststatus") ? dynamicFields.get("adjuststatus") : vcCheck.getBoolean("adjuststatus"));
        result.put("baladjust", dynamicFields.containsKey("baladjust") ? dynamicFields.get("baladjust") : vcCheck.getString("baladjust"));
        result.put("bizdate", dynamicFields.containsKey("bizdate") ? dynamicFields.get("bizdate") : vcCheck.getDate("bizdate"));

        return result;
    }
}
