/*
 * Computes cash-management balances by querying journal-balance, bank and cash journal, and bank
 * statement entities through QueryServiceHelper, then folding the results into BigDecimal totals
 * or string-keyed maps. The single-account methods start from an amount the caller supplies. They
 * add the stored month-start figure for a period, then the net of entries dated from the period's
 * begin date to an end date. The map builders key amounts as "org-account-currency" or
 * "account-currency" strings, and getAcountCurrByOrgs, getAccountKey and getMapKey produce keys in
 * those same shapes so callers can match them. searchOriginBalance follows completed account
 * transfer documents back to the originating organization and returns that organization's opening
 * statement balances in a ReturnData holder.
 */
package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * Holds only static helpers, and its only static field is the logger, so calls share nothing
 * except through the maps and amounts callers pass in.
 */
public class BalanceCountHelper {

    private static final Log logger = LogFactory.getLog(BalanceCountHelper.class);

    /**
     * Returns journalbalamt plus three parts: the type "2" month-start rows for this org, period,
     * bank account and currency, and the summed debit minus credit of bank journal lines booked
     * from the period's begin date up to endDate. Example: journalbalamt 0, month-start 1000,
     * journal debits 500 and credits 200 give 1300. The incoming amount must be non-null whenever
     * any row is found, because add is called on it.
     */
    public static BigDecimal getJournalBalamt(BigDecimal journalbalamt, DynamicObject period, Long orgId,Object acctId,
                                      Object cnyId,Date endDate) {
        QFilter[] journalBalFilters = new QFilter[]{
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", period.getPkValue()),
                new QFilter("accountbank", "=", acctId),
                new QFilter("currency", "=", cnyId),
                new QFilter("type", "=", "2")
        };
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalBalFilters={}", ToStringBuilder.reflectionToString(journalBalFilters,
                ToStringStyle.SHORT_PREFIX_STYLE));
        try (DataSet journalBalSet = QueryServiceHelper.queryDataSet("getJournalBalamt", "cas_journalbalance",
                "id, monthstart", journalBalFilters, null)) {
            // Every matching journal-balance row is added, so when several rows match the filter
            // they all count rather than the last one winning.
            while (journalBalSet.hasNext()) {
                Row row = journalBalSet.next();
                journalbalamt = journalbalamt.add(row.getBigDecimal("monthstart"));
            }
        }
        // The upper bound below is strictly before the day after this derived date, so lines
        // booked on that date itself are included.
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter journalFilter = new QFilter("org", "=", orgId).and(
                new QFilter("accountbank", "=", acctId)).and(
                new QFilter("currency", "=", cnyId)).and(
                new QFilter("bookdate", ">=", period.getDate("begindate"))).and(
                new QFilter("bookdate", "<", DateUtils.getNextDay(date, 1)));
        
        // Journal lines whose period is 0 are left out of the total.
        journalFilter.and(new QFilter("period", "!=", 0L));
        QFilter[] journalFilters = new QFilter[] {journalFilter};
        logger.info("----->>> BalanceCountHelper.getJournalBalamt(),journalFilters={}", ToStringBuilder.reflectionToString(journalFilters,
                ToStringStyle.SHORT_PREFIX_STYLE));
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".bankjournal",
                "cas_bankjournal", "1 as group,debitamount-creditamount as factamt",
                journalFilters, null)) {
            // Grouping on the constant column 1 collapses all lines into one summed row, so this
            // loop runs at most once. With no matching lines it runs zero times and the amount
            // comes back unchanged.
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[] {"group"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                    journalbalamt = journalbalamt.add(journalSum);
                }
            }
        }

        return journalbalamt;
    }

    /**
     * Cash-account counterpart of getJournalBalamt: it adds the type "1" month-start rows for the
     * period, cash account and currency, then the debit minus credit total of cash journal lines.
     * Unlike the bank version it applies no org filter and no period != 0 condition.
     */
    public static BigDecimal getCashBalamt(BigDecimal journalbalamt,DynamicObject period,Object acctId,
                                           Object cnyId, Date endDate) {
        QFilter[] journalBalFilters = new QFilter[]{
                new QFilter("period", "=", period.getPkValue()),
                new QFilter("accountcash", "=", acctId),
                new QFilter("currency", "=", cnyId),
                new QFilter("type", "=", "1")
        };
        try (DataSet journalBalSet = QueryServiceHelper.queryDataSet("getCashBalamt", "cas_journalbalance",
                "id, monthstart", journalBalFilters, null)) {
            while (journalBalSet.hasNext()) {
                Row row = journalBalSet.next();
                journalbalamt = journalbalamt.add(row.getBigDecimal("monthstart"));
            }
        }

        // Here endDate is used as given with an inclusive "<=" bound, not shifted to the next day,
        // so a bookdate that falls later in time than endDate is not matched.
        QFilter[] journalFilters = new QFilter[] {
                new QFilter("accountcash", "=", acctId),
                new QFilter("currency", "=", cnyId),
                new QFilter("bookdate", ">=", period.getDate("begindate")),
                new QFilter("bookdate", "<=", endDate)
        };
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".cashjournal",
                "cas_cashjournal", "1 as group,debitamount-creditamount as factamt",
                journalFilters, null)) {
            // Same single-group sum as in getJournalBalamt: at most one row, added once.
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[] {"group"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                    journalbalamt = journalbalamt.add(journalSum);
                }
            }
        }

        return journalbalamt;
    }

    /**
     * Sums creditamount minus debitamount of bank statement lines for one account and currency,
     * with bizdate from beginDate through the day derived from endDate. It starts from zero and
     * adds no stored opening balance. Statement lines are signed opposite to journal lines, so a
     * credit of 300 and a debit of 100 give 200.
     */
    public static BigDecimal getStateBalance(Long acctId, Long cnyId, Date beginDate, Date endDate) {
        BigDecimal statmntbalamt = BigDecimal.ZERO;
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter[] statmntFilters = new QFilter[]{
                new QFilter("accountbank", "=", acctId),
                new QFilter("currency", "=", cnyId),
                new QFilter("bizdate", ">=", beginDate),
                new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)),
                new QFilter("isbank", "=", "1"),
                new QFilter("period" , "!=" , 0L)
        };

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".bankstatement",
                "cas_bankstatement", "1 as group,creditamount-debitamount as factamt",
                statmntFilters, null)) {
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[] {"group"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                    statmntbalamt = statmntbalamt.add(journalSum);
                }
            }
        }
        return statmntbalamt;
    }

    /**
     * Passes null for begindate, so the lower bound becomes the period's own begin date.
     */
    public static BigDecimal getStatmntBalamt(BigDecimal statmntbalamt,DynamicObject period,Object acctId,
                                              Object cnyId,Date endDate) {
        return getStatmntBalamt(statmntbalamt, period, acctId, cnyId, endDate, null);
    }

    /**
     * Adds to statmntbalamt the net creditamount minus debitamount of bank statement lines in the
     * range. The filter matches getStateBalance; only the starting amount and the default lower
     * bound differ. A non-null begindate overrides the period's begin date, and period is read
     * only when begindate is null.
     */
    public static BigDecimal getStatmntBalamt(BigDecimal statmntbalamt,DynamicObject period,Object acctId,
                                              Object cnyId,Date endDate,Date begindate) {
        if(begindate == null) {
            begindate = period.getDate("begindate");
        }
        Date date = DateUtils.getDataFormat(endDate, true);
        QFilter[] statmntFilters = new QFilter[]{
                new QFilter("accountbank", "=", acctId),
                new QFilter("currency", "=", cnyId),
                new QFilter("bizdate", ">=", begindate),
                new QFilter("bizdate", "<", DateUtils.getNextDay(date, 1)),
                new QFilter("isbank", "=", "1"),
                new QFilter("period" , "!=" , 0L)
        };

        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".bankstatement",
                "cas_bankstatement", "1 as group,creditamount-debitamount as factamt",
                statmntFilters, null)) {
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[] {"group"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    BigDecimal journalSum = iterator.next().getBigDecimal("factamt");
                    statmntbalamt = statmntbalamt.add(journalSum);
                }
            }
        }

        return statmntbalamt;
    }

    /**
     * Fills statmMap with per account-currency totals of valid bank statement lines (creditamount
     * minus debitamount). Lines count when dated before the day after endDate and, if a period is
     * given, on or after its begin date. Each account in acountCurrByOrgs becomes an accountbank
     * filter, narrowed to its currencies when acctToCnyMap holds a non-empty set for it. The
     * per-account filters are OR-ed together, then AND-ed with the date and flag conditions.
     */
    public static void getStatemMapByOrg(Map<String, BigDecimal> statmMap, DynamicObject period, Date endDate, Set<Long> acountCurrByOrgs,Map<Long, Set<Long>> acctToCnyMap) {
        QFilter journalFilters = new QFilter("bizdate", "<", DateUtils.getNextDay(endDate, 1)).and(
                new QFilter("isvalid", "=", "1")).and(
                new QFilter("isbank", "=", "1"));
        // 按账户生成过滤条件，存在币别范围时同时限定币别
        List<QFilter> acctCnyFilterList = new ArrayList<QFilter>(acountCurrByOrgs.size());
        for(Long acountCurrByOrg :acountCurrByOrgs) {
            QFilter acctCnyFilter = new QFilter("accountbank","=",acountCurrByOrg);
            if(acctToCnyMap != null) {
                Set<Long> cnyIdSet = acctToCnyMap.get(acountCurrByOrg);
                if(!EmptyUtil.isEmpty(cnyIdSet)) {
                    acctCnyFilter.and("currency", "in", cnyIdSet);
                }
            }
            acctCnyFilterList.add(acctCnyFilter);
        }
        // With an empty account set no account condition is added, and the query then spans
        // statement lines of every account.
        if(!EmptyUtil.isEmpty(acctCnyFilterList)) {
            QFilter allAcctFilter = null;
            for(QFilter filter:acctCnyFilterList) {
                // The first filter seeds the chain and each later one is OR-ed onto it, giving f1
                // or f2 or f3 and so on.
                allAcctFilter = (allAcctFilter != null ? allAcctFilter.or(filter) : filter);
            }
            journalFilters.and(allAcctFilter);
        }
        // Without a period there is no lower date bound, so totals include the earliest statement
        // lines.
        if(period != null) {
            journalFilters.and(new QFilter("bizdate", ">=", period.getDate("begindate")));
        }
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".statm",
                "cas_bankstatement",
                "org as orgid,accountbank as accoutid,currency as cuid,creditamount-debitamount as factamt",
                new QFilter[] {journalFilters}, null)) {
            // Groups are formed per org as well, but the map key drops the org, so groups for the
            // same account and currency under different orgs end up on one key.
            try (DataSet finalStatmDataSet = balanceRawDataSet.groupBy(new String[] {"orgid","accoutid","cuid"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalStatmDataSet.iterator(); iterator.hasNext();) {
                    Row next = iterator.next();
                    BigDecimal statemSum = next.getBigDecimal("factamt");

                    String key = next.getString("accoutid")+"-"+ next.getString("cuid");
                    // When the key is already present, from an earlier group or put there by the
                    // caller, the new sum is added to it, with a null value counted as zero.
                    // Example: an existing 50 and a group sum of 20 leave 70.
                    if(!statmMap.containsKey(key)) {
                        statmMap.put(key, statemSum);
                    }else {
                        BigDecimal getSum = statmMap.get(key) ==null ? BigDecimal.ZERO : statmMap.get(key);
                        statemSum = getSum.add(statemSum);
                        statmMap.put(key, statemSum);
                    }
                }
            }
        }
    }


    /**
     * Puts opening amounts from cash-management initialisation entries into journalMap for the
     * given bank accounts. It reads the journal balance column when isJournal is true and the
     * statement balance column otherwise. Unlike getStatemMapByOrg it replaces existing values
     * with put rather than adding to them.
     */
    public static void getJournalInit(Map<String, BigDecimal> journalMap,Set<Long> accounts, boolean isJournal) {
        // An empty account set returns before any query and leaves journalMap untouched.
        if(accounts.size() == 0){
            return;
        }
        String sumAmount = isJournal ? "journal" : "statm";
        QFilter initFilters = new QFilter("entrybank.bank_accountbank","in", accounts);
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(
                AcctBalanceHelper.class.getName() + ".bankjournal",
                "cas_cashmgtinit",
                "org,entrybank.bank_accountbank as accoutid,entrybank.bank_currency as cuid, "+
                        "entrybank.bank_journalbalance as journal,"+
                        "entrybank.bank_statementbalance as statm",
                new QFilter[] {initFilters}, null)) {
            // Only the selected amount column is summed per account and currency, and also per
            // org when isJournal is true. Otherwise initialisation entries of several orgs for the
            // same account and currency are added together.
            String[] groupFields = isJournal ? new String[] {"org","accoutid","cuid"} : new String[] {"accoutid","cuid"};
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(groupFields).sum(sumAmount).finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal(sumAmount);
                    String key = next.getString("accoutid")+"-"+next.getString("cuid");
                    // When isJournal is true, the row's org value is placed in front of the
                    // account-currency key. Otherwise the key stays account-currency, the same
                    // shape getStatemMapByOrg uses.
                    if(isJournal) {
                        key = next.getString("org")+"-"+key;
                    }
                    journalMap.put(key, journalSum);
                }
            }
        }
    }

    /**
     * Returns the type "2" month-start amounts of one org and period, keyed org-account-currency
     * via getMapKey. A null period gives an empty map after an error is logged. If two rows share
     * a key, the later row's amount replaces the earlier one.
     */
    public static Map<String, BigDecimal> getJournalBalance(Long orgId, DynamicObject period) {
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getJournalBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
        QFilter filter = new QFilter("org", "=", orgId).and(
                new QFilter("period", "=", period.getPkValue())).and(
                new QFilter("type", "=", "2"));
        try (DataSet journalBalSet = QueryServiceHelper.queryDataSet("getJournalBalanceK", "cas_journalbalance",
                "id, org,accountbank,currency,monthstart", new QFilter[]{filter}, null)) {
            while (journalBalSet.hasNext()) {
                Row row = journalBalSet.next();
                String key = getMapKey(row.getLong("org"), row.getLong("accountbank"),
                        row.getLong("currency"));
                // getMapKey returns the empty string when any of the three ids fails
                // CasHelper.isNotEmpty; such rows are skipped rather than stored under "".
                if (CasHelper.isEmpty(key)) {
                    continue;
                }
                journalBalanceMap.put(key, row.getBigDecimal("monthstart"));
            }
        }
        return journalBalanceMap;
    }


    /**
     * Same as getJournalBalance but for type "1" rows, whose account comes from accountcash
     * instead of accountbank; keys are still org-account-currency.
     */
    public static Map<String, BigDecimal> getCashBalance(Long orgId, DynamicObject period) {
        Map<String, BigDecimal> journalBalanceMap = new HashMap<>();
        if (period == null) {
            logger.error("BalanceCountHelper#getCashBalance period is null. orgId:{}", orgId);
            return journalBalanceMap;
        }
        QFilter filter = new QFilter("org", "=", orgId).and(
                new QFilter("period", "=", period.getPkValue())).and(
                new QFilter("type", "=", "1"));
        try (DataSet journalBalSet = QueryServiceHelper.queryDataSet("getCashBalanceK", "cas_journalbalance",
                "id, org,accountcash,currency,monthstart", new QFilter[]{filter}, null)) {
            while (journalBalSet.hasNext()) {
                Row row = journalBalSet.next();
                String key = getMapKey(row.getLong("org"), row.getLong("accountcash"),
                        row.getLong("currency"));
                if (CasHelper.isEmpty(key)) {
                    continue;
                }
                journalBalanceMap.put(key, row.getBigDecimal("monthstart"));
            }
        }
        return journalBalanceMap;
    }

    /**
     * Returns the monthstart of the first type "3" journal-balance row for the given org, bank
     * account, currency and period, ordered by period and limited to one row. It returns zero when
     * no row exists. period must be non-null because its primary key goes into the filter.
     */
    public static BigDecimal getStatemMonthStart(Long orgId, Long acctId,Long cnyId, DynamicObject period) {
        //只有期初余额才需要这里返回
        QFilter filter = new QFilter("org", "=", orgId).and(
                new QFilter("accountbank", "=", acctId)).and(
                new QFilter("currency", "=", cnyId)).and(
                new QFilter("period", "=", period.getPkValue())).and(
                new QFilter("type", "=", "3"));
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance", "id, org,accountbank,currency,monthstart",
                new QFilter[]{filter}, "period", 1);
        if(journalBals != null && journalBals.size() > 0) {
            return  journalBals.get(0).getBigDecimal("monthstart");
        }else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Uses the same filter and one-row query as getStatemMonthStart but only reports whether a row
     * exists, so a stored month-start of zero still yields true.
     */
    public static Boolean isExistBalnce(Long orgId, Long acctId,Long cnyId, DynamicObject period) {
        //只有期初余额才需要这里返回
        QFilter filter = new QFilter("org", "=", orgId).and(
                new QFilter("accountbank", "=", acctId)).and(
                new QFilter("currency", "=", cnyId)).and(
                new QFilter("period", "=", period.getPkValue())).and(
                new QFilter("type", "=", "3"));
        DynamicObjectCollection journalBals = QueryServiceHelper.query("cas_journalbalance", "id, org,accountbank,currency,monthstart",
                new QFilter[]{filter}, "period", 1);
        if(EmptyUtil.isEmpty(journalBals)) {
            return false;
        }else {
            return true;
        }
    }


    /**
     * Builds "orgId-accountId-currencyId" from each object's id property. It returns the empty
     * string when any of the three fails CasHelper.isNotEmpty, so callers can treat "" as meaning
     * no key.
     */
    public static String getMapKey(DynamicObject org, DynamicObject accountBank, DynamicObject currency) {
        if (CasHelper.isNotEmpty(org) && CasHelper.isNotEmpty(accountBank) && CasHelper.isNotEmpty(currency)) {
            return org.getString("id") + "-" + accountBank.getString("id") + "-" + currency.getString("id");
        }
        return "";
    }

    /**
     * Long-based version of the same key: org 1, account 22 and currency 3 give "1-22-3".
     * getJournalBalance stores keys in this format, and getJournalMapByOrg compares them against
     * acountCurrByOrgs.
     */
    public static String getMapKey(Long org, Long accountBank, Long currency) {
        if (CasHelper.isNotEmpty(org) && CasHelper.isNotEmpty(accountBank) && CasHelper.isNotEmpty(currency)) {
            return String.valueOf(org )+ "-" + String.valueOf(accountBank )+ "-" + String.valueOf(currency);
        }
        return "";
    }
    
    /**
     * Fills journalMap with running bank journal balances for one org: the period's type "2"
     * month-start amount plus the net debit minus credit of bank journal lines from the period's
     * begin date to just before endDate. All month-start amounts are copied in first, and then
     * only keys present in acountCurrByOrgs are overwritten with the combined total. Keys with no
     * journal lines keep their month-start value. Example: month-start 100 with lines netting 30
     * gives 130, and lines netting 30 with no month-start give 30.
     */
    public static void getJournalMapByOrg(
            Map<String, BigDecimal> journalMap, 
            Long orgId, 
            DynamicObject period,
            Date endDate,
            Set<String> acountCurrByOrgs) {

        Map<String, BigDecimal> journalBalance = BalanceCountHelper.getJournalBalance(orgId, period);

        journalMap.putAll(journalBalance);

        // Here endDate is an exclusive bound used as given, with no next-day shift and no period
        // != 0 condition, unlike getJournalBalamt. period must be non-null at this point because
        // its begin date is read.
        QFilter journalFilters = new QFilter("org", "=", orgId).and(
                new QFilter("bookdate", ">=", period.getDate("begindate"))).and(
                new QFilter("bookdate", "<", endDate));
        
        try (DataSet balanceRawDataSet = QueryServiceHelper.queryDataSet(AcctBalanceHelper.class.getName() + ".bankjournal", "cas_bankjournal",
                "org as orgid,accountbank as accoutid,currency as cuid,debitamount-creditamount as factamt",
                new QFilter[] {journalFilters}, null)) {
            try (DataSet finalJournalDataSet = balanceRawDataSet.groupBy(new String[] {"orgid","accoutid","cuid"}).sum("factamt").finish()) {
                for (Iterator<Row> iterator = finalJournalDataSet.iterator(); iterator.hasNext();) {
                    Row next = iterator.next();
                    BigDecimal journalSum = next.getBigDecimal("factamt");
                    String key = next.getString("orgid")+"-"+next.getString("accoutid")+"-"+next.getString("cuid");
                    // Grouped rows whose key is not in acountCurrByOrgs are dropped, so their
                    // journal lines never reach journalMap.
                    if(!acountCurrByOrgs.contains(key)) {
                        continue;
                    }
                    // The month-start amount comes from journalBalance, not journalMap, so any
                    // value the caller had put under this key beforehand is replaced rather than
                    // added to.
                    BigDecimal bigDecimal = journalBalance.get(key);
                    if (bigDecimal != null) {
                    	journalSum = bigDecimal.add(journalSum);
                    }
                    journalMap.put(key, journalSum);
                }
            }
        }

    }
    
    /**
     * 获取组织可用的账户币别
     * @param orgIds 组织id集合
     * @return 组织-账户-币别键集合
     */
    public static Set<String> getAcountCurrByOrgs(Set<Long> orgIds) {
        // Returns null, not an empty set, for a null or empty org set, so callers must check for
        // null. Otherwise the set holds one "org-account-currency" key per returned
        // bd_accountbanks row whose company is among orgIds.
        if(orgIds == null || orgIds.size() == 0) {
            return null;
        }
        Set<String> set = new HashSet<String>();
        QFilter filter = new QFilter("org", "in", orgIds);
        // Each returned row contributes one key, so an account that comes back in several rows
        // with different currencies contributes one key for each.
        DynamicObjectCollection colls = QueryServiceHelper.query("bd_accountbanks", "id,company as orgid,currency.fbasedataid.id as currencyid", new QFilter[] {filter});
        if(colls != null && colls.size() > 0) {
            colls.forEach(coll->{
                set.add(coll.getString("orgid")+"-"+coll.getString("id")+"-"+coll.getString("currencyid"));
            });
        }
        return set;
    }
    
    /**
     * 根据组织与账户集合拼装组织-账户-币别键
     * @param orgId 组织id
     * @param colls 账户集合
     * @return 组织-账户-币别键集合
     */
    public static Set<String> getAccountKey(String orgId, DynamicObjectCollection colls) {
        // Reads the accountbankid and currencyid aliases that getAcctColl selects and prefixes
        // orgId, building keys in the same shape as getAcountCurrByOrgs.
        Set<String> set = new HashSet<String>();
        colls.forEach(coll->{
            set.add(orgId+"-"+coll.getString("accountbankid")+"-"+coll.getString("currencyid"));
        });
        return set;
    }

    /**
     * 查询组织权限内符合条件的账户集合数据
     */
    @SdkDeprecated
    public static DynamicObjectCollection getAcctColl(Long orgId, List<Long> acctIds, List<Long> currenyIds){
        // Starts from the org's account filter supplied by AccountBankHelper, then narrows it by
        // account ids and currency ids only when those lists are non-empty. A null or empty list
        // leaves that dimension unrestricted. The aliases accountbankid and currencyid are the
        // ones getAccountKey reads.
        QFilter filter = AccountBankHelper.getAccountBankFilterByOrg(orgId);
        if (acctIds != null && !acctIds.isEmpty()) {
            filter.and(new QFilter("id", "in", acctIds));
        }
        if (currenyIds != null && !currenyIds.isEmpty()){
            filter.and(new QFilter("currency.fbasedataid.id","in",currenyIds));
        }
        return QueryServiceHelper.query("bd_accountbanks",
                "id as accountbankid,company as orgid,currency.fbasedataid.id as currencyid,bank.bank_cate.id as bankcgsetting", new QFilter[] { filter });
    }

    /**
     * 追溯账户分配前原组织下的对账单期初余额
     * @param accounts 账户集合
     * @param currencyIdMap map <账户id，币别id集合>
     * @param endDate 余额截止日期
     * @return ReturnData类对象 {Map<key（账户|币种），DynamicObject>, Map<key（原组织|账户|币种），key（现组织|账户|币种）>}
     */
    public static ReturnData searchOriginBalance(Set<Long> accounts, Map<Long, Set<Long>> currencyIdMap, Date endDate) {
        // returnMonthStart and relations are the same map instances held by returnData, so entries
        // put into them below are visible through the returned object.
        Map<String, DynamicObject> returnMonthStart = new HashMap<>(16);
        Map<String, String> relations = new HashMap<>(16);
        ReturnData returnData = new ReturnData(returnMonthStart, relations);
        QFilter[] qFilters = new QFilter[]{
                new QFilter("accountbank", "in", accounts),
                new QFilter("billstatus", "=", "C")
        };
        // Only transfer documents with billstatus "C" are used, newest modifytime first. The loop
        // keeps the first non-zero balance per account-currency, so a later-modified transfer wins
        // over an older one.
        DynamicObjectCollection accountTransfer = QueryServiceHelper.query("am_management_transfer", "id, accountbank, originorg", qFilters, "modifytime desc");
        // With no such transfers, the ReturnData goes back with empty maps and a null
        // miniStartDate.
        if (accountTransfer.isEmpty()) {
            return returnData;
        }
        // 存储账户对应的币别ids，和账号创建组织
        Map<Long, Set<Long>> accountCurrencyIds = new HashMap<>(16);
        Map<Long, Long> accCreateOrgIds = new HashMap<>(16);
        // loadAccountCurrenciesAndCreateOrgs fills both maps, and each account keeps the createorg
        // of the first row read for it.
        loadAccountCurrenciesAndCreateOrgs(accounts, accountCurrencyIds, accCreateOrgIds);
        // Without a caller-supplied currency map, every currency found for each account is traced.
        if (currencyIdMap == null || currencyIdMap.isEmpty()) {
            currencyIdMap = new HashMap<>(16);
            currencyIdMap.putAll(accountCurrencyIds);
        }
        DynamicObjectCollection initBalances = getInitStatement(accountTransfer);
        // 一个组织对应多条初始化数据时取第一条
        Map<Long, DynamicObject> orgInitBalances = initBalances.stream().collect(Collectors.toMap(o -> o.getLong("org"), o -> o, (o1, o2) -> o1));
        // dates[0] and dates[1] bound the periods whose type "3" balances are loaded, so one query
        // covers every origin org.
        Date[] dates = getDates(initBalances);
        // 组织-账户-币别-期间 对应的期初余额
        Map<String, BigDecimal> statementBalances = getStatementStartBalance(accounts, dates);
        for (DynamicObject accTransfer : accountTransfer) {
            Long originOrgId = accTransfer.getLong("originorg");
            Long accountId = accTransfer.getLong("accountbank");
            // 获取账户下的所有币别信息
            Set<Long> currencyIds = currencyIdMap.get(accountId);
            // 获取账户创建组织
            Long createOrgId = accCreateOrgIds.get(accountId);
            for (Long currencyId : currencyIds) {
                // 使用原组织初始化数据中的结束日期
                DynamicObject initBalance = orgInitBalances.get(originOrgId);
                Date periodEndDate = null;
                if (initBalance != null) {
                    periodEndDate = initBalance.getDate("enddate");
                }
                // Origin orgs without an initialisation row pass a null end date to
                // PeriodHelper.getBeginPeriodByDate.
                DynamicObject periodBalance = PeriodHelper.getBeginPeriodByDate(originOrgId, periodEndDate, endDate);
                Long periodId = periodBalance.getLong("id");
                // 一个账户可能存在多个币别、且一个币别可能隶属于多个组织
                String returnKey = StringUtils.joinKeyString("-", new Object[]{accountId, currencyId});
                // A key is skipped only once a balance has been stored for it. A transfer whose
                // balance was zero leaves the key open for an older transfer of the same account
                // and currency.
                if (returnMonthStart.containsKey(returnKey)) {
                    continue;
                }
                // miniStartDate keeps the earliest period begin date seen. It is updated before
                // the zero-balance check, so periods without a balance still widen it.
                Date date = returnData.getMiniStartDate();
                if (date == null || date.getTime() > periodBalance.getDate("begindate").getTime()) {
                    returnData.setMiniStartDate(periodBalance.getDate("begindate"));
                }
                // A relation is recorded only when the account has a known creator org that
                // differs from the origin org. For example, origin org 10 and creator org 20 for
                // account 5 and currency 1 map the origin key to the creator key.
                if (createOrgId != null) {
                    String currentKey = StringUtils.joinKeyString("-", new Object[]{createOrgId, accountId, currencyId});
                    String originKey = StringUtils.joinKeyString("-", new Object[]{originOrgId, accountId, currencyId});
                    if (!originKey.equals(currentKey)) {
                        relations.put(originKey, currentKey);
                    }
                }
                // The parts are joined in org, account, currency, period order, the same order
                // getStatementStartBalance uses for its keys; the lookup matches only while both
                // sides keep that order.
                String strKey = StringUtils.joinKeyString("-", new Object[]{originOrgId, accountId, currencyId, periodId});
                BigDecimal startMonth = statementBalances.get(strKey);
                // 当前账户下没有实际期初余额
                if (startMonth == null || BigDecimal.ZERO.compareTo(startMonth) == 0) {
                    continue;
                }
                // The result is an unsaved cas_journalbalance object carrying only an id,
                // monthstart and a currency object that holds just its id.
                MainEntityType journalType = MetadataServiceHelper.getDataEntityType("cas_journalbalance");
                DynamicObject journal = new DynamicObject(journalType);
                // ID => 账户分配单的单据id
                journal.set("id", accTransfer.getLong("id"));
                journal.set("monthstart", startMonth);
                MainEntityType currencyType = MetadataServiceHelper.getDataEntityType("bd_currency");
                DynamicObject currencyObject = new DynamicObject(currencyType);
                currencyObject.set("id", currencyId);
                journal.set("currency", currencyObject);
                returnMonthStart.put(returnKey, journal);
            }
        }
        return returnData;
    }

    /**
     * Loads the cas_rec_edc initialisation rows for the transfers' origin orgs, with the begin and
     * end dates of each row's recperiod.
     */
    private static DynamicObjectCollection getInitStatement(DynamicObjectCollection accountTransfer) {
        Set<Long> originOrgIds = accountTransfer.stream().map(o -> o.getLong("originorg")).collect(Collectors.toSet());
        return QueryServiceHelper.query(
                "cas_rec_edc",
                "org, recperiod.enddate as enddate, recperiod.begindate as begindate",
                new QFilter[]{
                        new QFilter("org", "in", originOrgIds),
                }
        );
    }

    /**
     * 获取账户下的默认币别，和创建组织
     * @param accounts 账户集合
     * @param accountCurrencyIds 账户-币别map
     * @param accCreateOrgIds 账户-创建组织map
     */
    private static void loadAccountCurrenciesAndCreateOrgs(Set<Long> accounts, Map<Long, Set<Long>> accountCurrencyIds, Map<Long, Long> accCreateOrgIds) {
        // 获取账户下的所的币别信息
        QFilter[] qAccount = {
                new QFilter("id", "in", accounts)
        };
        // Each row's currency id joins its account's set, so rows for the same account with
        // different currencies accumulate in one set.
        DynamicObjectCollection accountInfos = QueryServiceHelper.query("am_accountbank", "id, createorg, currency.fbasedataid.id as currencyid", qAccount);
        for (DynamicObject accountInfo : accountInfos) {
            Long accountId = accountInfo.getLong("id");
            Long currencyId = accountInfo.getLong("currencyid");
            Set<Long> currencyIdSet = accountCurrencyIds.get(accountId);
            if (currencyIdSet == null) {
                currencyIdSet = new HashSet<>(16);
                accountCurrencyIds.put(accountId, currencyIdSet);
            }
            currencyIdSet.add(currencyId);
            if(!accCreateOrgIds.containsKey(accountId)) {
                accCreateOrgIds.put(accountId, accountInfo.getLong("createorg"));
            }
        }
    }

    /**
     * 最小期初日期，最大截止日期
     * @param initBalances 初始化数据集合
     * @return 最小期初日期，最大截止日期
     */
    private static Date[] getDates(DynamicObjectCollection initBalances) {
        // 最小期初日期，最大截止日期
        Date[] dates = new Date[]{null, null};
        // Yields the earliest begindate and the latest enddate across the rows. For example,
        // ranges [a, b] and [c, d], with a before c and b before d, give [a, d]. With no rows both
        // entries stay null.
        for (DynamicObject initBalance : initBalances) {
            Date initBeginDate = initBalance.getDate("begindate");
            Date initEndDate = initBalance.getDate("enddate");
            Date bDate = dates[0];
            Date eDate = dates[1];
            if (bDate == null || bDate.getTime() > initBeginDate.getTime()) {
                dates[0] = initBeginDate;
            }
            if (eDate == null || eDate.getTime() < initEndDate.getTime()) {
                dates[1] = initEndDate;
            }
        }
        return dates;
    }

    /**
     * 获得对账单期初余额
     * @param accounts 账户集合
     * @param dates 最小期初日期，最大截止日期
     * @return  Map<组织id-账户id-币别id-期间id, 期初余额>
     */
    private static Map<String, BigDecimal> getStatementStartBalance(Set<Long> accounts, Date[] dates) {
        // 条件：期间开始日期不早于最小期初日期，并且期间结束日期不晚于最大截止日期
        QFilter[] filterStm = {
                new QFilter("accountbank", "in", accounts),
                new QFilter("type", "=", "3"),
                new QFilter("period.begindate", ">=", dates[0]),
                new QFilter("period.enddate", "<=", dates[1])
        };
        Map<String, BigDecimal> statementBalances = new HashMap<>(16);
        try (DataSet bankAcctSet = QueryServiceHelper.
                queryDataSet("entity_journalbalance",
                        "cas_journalbalance",
                        "org,accountbank,period,currency,monthstart",
                        filterStm, null)) {
            // Sums monthstart per org, account, period and currency, so duplicate rows for one
            // combination add up. Null ids become 0 in the key and a null amount becomes zero.
            try (DataSet groupByDataSet = bankAcctSet.groupBy(new String[]{"org", "accountbank", "period", "currency"}).sum("monthstart").finish()) {
                groupByDataSet.forEach(row -> {
                    Long orgId = row.get("org") == null ? Long.valueOf("0") : (Long) row.get("org");
                    Long acctBankId = row.get("accountbank") == null ? Long.valueOf("0") : (Long) row.get("accountbank");
                    Long currencyId = row.get("currency") == null ? Long.valueOf("0") : (Long) row.get("currency");
                    BigDecimal monthStart = row.get("monthstart") == null ? BigDecimal.ZERO : (BigDecimal) row.get("monthstart");
                    Long periodId = row.get("period") == null ? Long.valueOf("0") : (Long) row.get("period");
                    statementBalances.put(StringUtils.joinKeyString("-", new Object[]{orgId, acctBankId, currencyId, periodId}), monthStart);
                });
            }
        }
        return statementBalances;
    }

    /**
     * 对账户期初追溯处理时的传输类
     */
    public static class ReturnData {
        /**
         * key：账户+币别，value为期初余额(会包含用于计算的币别信息)
         */
        private Map<String, DynamicObject> returnData;
        /**
         * key：原组织+账户+币别，value为现组织+账户+币别；两者相同时不记录
         */
        private Map<String, String> relations;
        /**
         * Earliest period begin date set by searchOriginBalance; it stays null until the first
         * transfer currency is processed.
         */
        private Date miniStartDate;
        private BigDecimal balance;

        /**
         * The no-argument constructor leaves both maps null, unlike the two-argument one.
         */
        public ReturnData() {
        }

        public ReturnData(Map<String, DynamicObject> returnData, Map<String, String> relations) {
            this.returnData = returnData;
            this.relations = relations;
        }

        public Map<String, DynamicObject> getReturnData() {
            return returnData;
        }

        public Map<String, String> getRelations() {
            return relations;
        }

        public Date getMiniStartDate() {
            return miniStartDate;
        }

        public void setMiniStartDate(Date miniStartDate) {
            this.miniStartDate = miniStartDate;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }
    }

}
