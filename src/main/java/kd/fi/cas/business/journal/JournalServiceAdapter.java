/*
 * Books and reverses bank and cash journal entries for business bills, keeping what it has checked
 * in instance maps between calls. The validateBook methods filter bills through an extension
 * plugin, build journals with an IBookJournalBuilder and check them. They cache the journals so
 * that book or bookBatch can later process them under a per-bill mutex, and a database check skips
 * bills that already have journals. The cancel-validation methods find existing journals through
 * BOTP links and sourcebillid queries, then record their ids and entity type for cancelBook and
 * cancelBooks. So on one instance each validate call must come before its matching book or cancel
 * call. Static helpers build voucher error records and copy plugin-supplied, ISV-prefixed fields
 * onto journals.
 */
package kd.fi.cas.business.journal;

import com.alibaba.fastjson.JSON;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.pojo.book.BookInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * State lives in plain HashMaps and plain fields that later calls read, so one instance serves one
 * validate-then-process sequence and is not synchronized for concurrent use.
 */
public class JournalServiceAdapter {

    /*
     * 保存日记账
     */
    private Map<Object, List<DynamicObject>> journalMap4Book = new HashMap<>();


    /**
     * Bill id to journals from the most recent validateBooks call; each call replaces the whole
     * map rather than merging into it, and bookBatch reads from it.
     */
    private Map<Long, List<DynamicObject>> journalMapBatchBook = new HashMap<>();
    private static final Log logger = LogFactory.getLog(JournalServiceAdapter.class);

    protected boolean isConsistency=false;

    /*
     * 用于撤销清理临时日记账
     */
    private Map<Long, Collection<Long>> journalMap4CancelBook = new HashMap<>();
    /**
     * Journal entity key ("cas_bankjournal" or "cas_cashjournal") of the last entity for which
     * cancel validation found journals. One value serves the whole instance, so later bills and
     * the cash pass overwrite earlier ones. cancelBook and cancelBooks load all cached ids as this
     * type first.
     */
    private String journalEntityName = "";

    /**
     * Single-bill validation. A bill the plugin or settle-type rule rejects is not cached, so a
     * later book(bizBill) finds nothing and does nothing. Otherwise every built journal is
     * validated one at a time. Anything validate throws reaches the caller before the put, so a
     * bill with an invalid journal is never cached.
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject bizBill){
        String entityName = bizBill.getDataEntityType().getName();
        if (!isNeedBook(bizBill, entityName)) {
            logger.info("validateBook skipped, entityName={}, billId={}", entityName, bizBill.getPkValue());
            // 此处不添加到 journalMap4Book，后续 book(bizBill) 取不到日记账即跳过
            return;
        }
        JournalBookImpl journalBookImpl = new JournalBookImpl();

        List<DynamicObject> journalList = builder.getJournalList(bizBill);
        //如果日记账不存在，则直接返回
        if (journalList == null || journalList.isEmpty()) {
            logger.info("journalList is null");
        } else {
            for (DynamicObject journal : journalList) {
                journalBookImpl.validate(journal);
            }
            // The key is the bill object itself, so book(DynamicObject) must be called with a bill
            // that this map finds as the same key.
            journalMap4Book.put(bizBill, journalList);
        }
    }

    /**
     * pc 批量前校验同步批量单据
     * @param builder
     * @param bizBills 同一个单据实体的一组单据
     */
    public void validateBook(IBookJournalBuilder builder, DynamicObject[] bizBills) {
        // Batch validation for bills of one entity. Bills that need no booking are dropped first,
        // and the builder then runs once over the rest.
        if (bizBills == null || bizBills.length == 0) {
            return;
        }

        // 根据扩展插件过滤不需要登账的单据
        java.util.List<DynamicObject> filteredBills = new java.util.ArrayList<>();
        // Each bill is judged separately by isNeedBook, so one batch can mix kept and skipped
        // bills.
        for (DynamicObject bill : bizBills) {
            String entityName = bill.getDataEntityType().getName();
            if (isNeedBook(bill, entityName)) {
                filteredBills.add(bill);
            } else {
                logger.info("validateBook(batch) skipped, entityName={}, billId={}", entityName, bill.getPkValue());
            }
        }
        if (filteredBills.isEmpty()) {
            return;
        }
        // The parameter is rebound to the filtered array, so index 0 below refers to the first
        // kept bill and not the caller's first element.
        bizBills = filteredBills.toArray(new DynamicObject[0]);

        DynamicObjectCollection bizBillsCols = new DynamicObjectCollection();
        bizBillsCols.addAll(Arrays.asList(bizBills));
        List<DynamicObject> journalList = builder.getJournalList(bizBillsCols);
        //如果日记账不存在，则直接返回
        if (journalList == null || journalList.isEmpty()) {
            logger.info("journalList is null");
        } else {

            JournalBookImpl journalBookImpl = new JournalBookImpl();
            // The whole list is validated in one call that returns journal-or-bill id to message.
            // Any message at all aborts the whole batch, and all messages go into one exception as
            // Map.values().toString(), e.g. "[msg A, msg B]".
            Map<Long, String> results = journalBookImpl.validate(journalList.toArray(new DynamicObject[0]));
            if (results != null && results.size() > 0) {
                throw new KDBizException(results.values().toString());
            }

            // All journals of the batch are cached under the first kept bill only. book(thatBill)
            // then books the whole batch, and book on any other bill of the batch finds nothing.
            journalMap4Book.put(bizBills[0], journalList);
        }
    }

    /**
     * 收、付款单登账-批量（有校验）
     *
     * @param builder
     * @param bizBills
     * @param result
     */
    public Map<Long, List<DynamicObject>> validateBooks(IBookJournalBuilder builder, List<DynamicObject> bizBills, Map<Long, Exception> result) {
        // 根据扩展插件过滤不需要登账的单据
        java.util.Iterator<DynamicObject> it = bizBills.iterator();
        // Removes rejected bills from the caller's own list in place, so the caller sees the list
        // shrink and must pass a list that supports Iterator.remove.
        while (it.hasNext()) {
            DynamicObject voucher = it.next();
            String entityName = voucher.getDataEntityType().getName();
            if (!isNeedBook(voucher, entityName)) {
                logger.info("validateBooks skipped, entityName={}, billId={}", entityName, voucher.getPkValue());
                it.remove();
            }
        }
        // Returns null, not an empty map, when every bill was rejected; book(Map, Map) accepts
        // null, but other callers must check for it.
        if (bizBills.isEmpty()) {
            logger.info("validateBooks all vouchers skipped by ext plugin");
            return null;
        }

        JournalBookImpl journalBookImpl = new JournalBookImpl();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        dynamicObjectCollection.addAll(bizBills);
        // The builder groups journals by bill id and records per-bill build failures into result
        // under the bill id.
        Map<Long, List<DynamicObject>> journalList = builder.getJournalList(dynamicObjectCollection, result);
        if (journalList == null || journalList.isEmpty()) {
            logger.info("validateBooks journalList is null");
            return journalList;
        }
        // Validation also reports failures into result. The map is then cached and returned, and
        // the caller decides from result which bills to process.
        journalBookImpl.validate(journalList, result);
        // Replaces, rather than merges with, whatever an earlier validateBooks call cached, so
        // bookBatch only sees the last batch.
        journalMapBatchBook = journalList;
        return journalList;
    }

    /**
     * 收、付款单登账-单个（无校验）
     *
     * @param bizBill
     */
    public void book(DynamicObject bizBill) {
        // Books the journals cached for one bill by validateBook(builder, bizBill). Errors are
        // gathered in errorMsg and thrown only after the lock has been released.
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        // The lock group is "booklock" plus the entity name, so two bills of different entities
        // with the same id do not block each other.
        String billType = "booklock" + bizBill.getDynamicObjectType().getName();
        String billno = bizBill.getString("billno");
        String billId = bizBill.getPkValue().toString();
        try {
            logger.info("billno is:{} and billType is: {} and id is:{}", billno, billType, billId);

            List<String> billids = new ArrayList<>();
            billids.add(billId);
            // 对单据加锁，防止同一张单据重复登账
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(billids, "fi-cas-business", billType);
            // Requesting a single id yields a one-entry map, so exactly one of requestIds or
            // requestFailIds gets the id.
            for (Iterator<Map.Entry<String, Boolean>> iterator = lockResultMap.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                Boolean value = next.getValue();
                if (value) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }

            // If the bill is already locked, nothing is booked and only the "locked, try later"
            // message is queued for the final exception.
            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:{}", ToStringBuilder.reflectionToString(requestFailIds, ToStringStyle.SHORT_PREFIX_STYLE));
                errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business"), billno));
            } else {
                JournalBookImpl journalBookImpl = new JournalBookImpl();
                // No entry means validateBook skipped the bill, built no journals, or was never
                // called for it; booking is then silently a no-op.
                Collection<DynamicObject> journals = journalMap4Book.get(bizBill);
                if (journals != null) {
                    // The database is checked again under the lock, so repeating book after a
                    // successful run finds the existing journals and books nothing twice.
                    if (hasBooked(bizBill)) {
                        logger.info("book(Single): 单据已存在日记账，跳过重复登账。billno={}, billId={}", billno, billId);
                    } else {
                        journalBookImpl.process(journals.toArray(new DynamicObject[0]));
                    }
                }
            }
        } catch (KDBizException e) {
            // Business exceptions keep their own message; any other exception is logged and
            // replaced by a generic "bill failed to book" message carrying the billno.
            logger.error("KDBizException is:", e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            logger.error("Exception is:", e1);
            errorMsg.add(String.format(ResManager.loadKDString("单据“%s”登账失败。", "ReceivErrorCode_30", "fi-cas-business"), billno));
        } finally {
            // 删除锁
            logger.info("release lock：{},unlock lock：{}", ToStringBuilder.reflectionToString(requestIds, ToStringStyle.SHORT_PREFIX_STYLE), ToStringBuilder.reflectionToString(requestFailIds, ToStringStyle.SHORT_PREFIX_STYLE));
            // Only ids whose lock was actually acquired are released; if batchRequest itself
            // threw, requestIds is still empty and nothing is released.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
        }


        // A single thrown exception carries every queued message joined with ";".
        if (errorMsg.length() > 0) {
            logger.info("eror is:{}", errorMsg);
            throw new KDBizException(errorMsg.toString());
        }

    }

    /**
     * pc 批量登账
     * @param errorResult
     * @param journalList
     */
    public void book(Map<Long, Exception> errorResult,Map<Long, List<DynamicObject>> journalList){
        // Hands the validateBooks result straight to batch processing, which reports per-bill
        // failures into errorResult; a null map from an all-skipped batch is ignored.
        if (journalList != null) {
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            journalBookImpl.processOfBatch(errorResult, journalList);
        }
    }

    /**
     * 收、付款单登账-批量（无校验）
     *
     * @param ids
     */
    @SdkDeprecated
    public void bookBatch(Set<Long> ids) {
        // Books only the cached bills whose ids are in ids. The cache is copied first because
        // retainAll on a keySet view removes map entries. E.g. cache {1,2,3} and ids {2,4} process
        // only bill 2 and leave the cache whole.
        Map<Long, Exception> errorResult = new HashMap<>();
        if (journalMapBatchBook != null) {
            JournalBookImpl journalBookImpl = new JournalBookImpl();
            Map<Long, List<DynamicObject>> tmpMap = new HashMap<>();
            tmpMap.putAll(journalMapBatchBook);
            tmpMap.keySet().retainAll(ids);
            journalBookImpl.processOfBatch(errorResult, tmpMap);
        }
        if (!errorResult.isEmpty()) {
            StringJoiner errorMsg = new StringJoiner(";");
            errorResult.forEach((id, e) -> errorMsg.add(id + ":" + e.getMessage()));
            logger.info("bookBatch error is:{}", errorMsg);
            throw new KDBizException(errorMsg.toString());
        }
    }

    /**
     * 更新时的反登账数据校验
     *
     * @param voucherMapNew
     * @param errorResult
     * @param nullVoucherMap
     */
    public void validateCancelBooks(Map<Long, DynamicObject> voucherMapNew, Map<Long, Exception> errorResult, Map<Long, Boolean> nullVoucherMap, boolean needCheck) {
        // Cancel validation for many bills: journals are found both through BOTP links and by
        // sourcebillid, checked with data loaded once for all bills, and recorded in
        // journalMap4CancelBook for cancelBooks.
        List<DynamicObject> bizBills = new ArrayList<>(voucherMapNew.size());
        for (Map.Entry<Long, DynamicObject> voucherId : voucherMapNew.entrySet()) {
            bizBills.add(voucherId.getValue());
        }

        // Groups bill ids by entity name because BOTP lookup works per source entity, e.g. two
        // receipts and one payment give {"cas_recbill":{1,2}, "cas_paybill":{3}}.
        Map<String, Set<Long>> dataTyprMap = bizBills.stream().collect(Collectors.groupingBy(e -> e.getDataEntityType().getName(), Collectors.mapping(o -> o.getLong("id"), Collectors.toSet())));
        HashSet<Long> bankTargetBills = new HashSet<>();
        HashSet<Long> cashTargetBills = new HashSet<>();
        //通过botp查询下游的银行、现金日记账
        getBankAndCashBotpData(dataTyprMap, bankTargetBills, cashTargetBills);
        

        // The anti-book selector list is used for every journal load below so validates sees the
        // fields it reads.
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        //需要查询的字段
        String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());
        // Result maps "cas_bankjournal" and "cas_cashjournal" to journals grouped by their
        // sourcebillid.
        Map<String, Map<Long, List<DynamicObject>>> bankCashJournalsByBotpMap = getBankCashDataByBotp(bankTargetBills, cashTargetBills, journalSelectors);

        // Collectors.toMap throws IllegalStateException if two bills share an id; the map's keys
        // feed the sourcebillid filter.
        Map<Long, String> voucherAndJouridMap = bizBills.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));

        Set<Long> orgidsOfBalance = new HashSet<>();
        Set<Long> setOfBankAccIds = new HashSet<>();
        Set<Long> setOfBankCurrIds = new HashSet<>();

        // This second path matches journals by sourcebillid alone, with no sourcebilltype
        // condition, unlike validateCancelBook.
        QFilter qFilter = new QFilter("sourcebillid", "in", voucherAndJouridMap.keySet());

        //获取银行日记账数据
        DynamicObject[] bankJournalArr = BusinessDataServiceHelper.load("cas_bankjournal", journalSelectors, new QFilter[]{qFilter});
        //获取现金日记账数据
        DynamicObject[] cashJournalArr = BusinessDataServiceHelper.load("cas_cashjournal", journalSelectors, new QFilter[]{qFilter});
        // Cash org and account ids feed the org parameter lookup and the closed-account check.
        Set<Long> setOfCashOrgids = Arrays.stream(cashJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        Set<Long> setOfCashAccIds = Arrays.stream(cashJournalArr).map(e -> e.getLong("accountcash.id")).collect(Collectors.toSet());

        Set<Long> allOrgIds = new HashSet<>(setOfCashOrgids);
        Set<Long> setOfBankOrgIds = Arrays.stream(bankJournalArr).map(e -> e.getLong("org.id")).collect(Collectors.toSet());
        allOrgIds.addAll(setOfBankOrgIds);
        // The org set comes only from the sourcebillid loads, so when those find nothing the
        // method returns without validating or caching anything, even if BOTP found linked
        // journals.
        if (allOrgIds.isEmpty()) {
            return;
        }

        // Keyed by the org id as a string, which is why the lookups below use
        // String.valueOf(orgId).
        Map<String, Map<String, Object>> systemParamsMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(allOrgIds));

        // Groups journals under their source bill id so each bill in the loop below can find its
        // own journals.
        Map<Long, List<DynamicObject>> bankJournalMap = Arrays.stream(bankJournalArr).collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
        Map<Long, List<DynamicObject>> cashJournalMap = Arrays.stream(cashJournalArr).collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));

        // 获取银行账号计算结果信息
        Set<Long> setOfBankAccIdsForBala = new HashSet<>();
        // 银行id对应的组织
        Map<Long, Set<Long>> accBankIdAndOrgIdMap = new HashMap<>();
        // Collects bank account ids for the direct-connect check and, for journals that have an
        // account, a currency and a book date, the org, account and currency used to load the
        // latest balance adjustment.
        for (DynamicObject bankJournal : bankJournalArr) {
            long orgId = DynamicObjectHelper.getPk(bankJournal, "org");
            //银行账号ID
            Long accountBankId = DynamicObjectHelper.getPk(bankJournal, "accountbank");
            Long currencyBankId = DynamicObjectHelper.getPk(bankJournal, "currency");
            if (!CasHelper.isEmpty(accountBankId)) {
                setOfBankAccIds.add(accountBankId);
                if (!CasHelper.isEmpty(currencyBankId) && (null != bankJournal.getDate("bookdate"))) {
                    // Reads the org's "cs095" parameter; only when it is false does the journal's
                    // org, account and currency join the balance adjustment lookup.
                    Object value = systemParamsMap.get(String.valueOf(orgId)).get("cs095");
                    boolean parameterBooleans = SystemParameterHelper.getBoolean(value);
                    if (!parameterBooleans) {
                        orgidsOfBalance.add(orgId);
                        setOfBankCurrIds.add(currencyBankId);
                        setOfBankAccIdsForBala.add(accountBankId);
                    }
                }
                Set<Long> orgIds = accBankIdAndOrgIdMap.computeIfAbsent(accountBankId, v -> new HashSet<>(16));
                orgIds.add(orgId);
            }
        }
        //获取系统状态控制表数据
        Map<String, DynamicObject> orgInitMap = SystemStatusCtrolHelper.getSystemStatusCtrol(allOrgIds);
        // Uses each org's current period, falling back to its start period when no current period
        // is set; the ids feed the period lookup passed to validates.
        Set<Long> currentperiods = orgInitMap.values().stream().map(e -> e.getDynamicObject("currentperiod") == null ? e.getDynamicObject("startperiod").getLong("id") : e.getDynamicObject("currentperiod").getLong("id")).collect(Collectors.toSet());
        //会计期间
        Map<Object, DynamicObject> periodsMap = PeriodHelper.getPeriodsByIds(currentperiods, false);
        //获取最近的银行账号计算结果信息
        Map<String, DynamicObject> balanceResultMap = BalanceAdjustHelper.getLastBalanceAdjust(orgidsOfBalance, setOfBankAccIdsForBala, setOfBankCurrIds);

        //银企直联确认
        Map<String, Boolean> bankResultMap = AccountBankHelper.isEntrustCanUseAccounts(setOfBankOrgIds, setOfBankAccIds);

        // Ids of the referenced cash accounts whose closestatus is not "0", handed to validates
        // with the other lookups.
        Set<Long> cashResultMap = getBankAndCashResult(setOfCashAccIds);
        logger.info("validateCancelBooks perform data nullVoucherMap:{}", SerializationUtils.toJsonString(nullVoucherMap));
        // Each bill is checked inside its own try, so an exception stops only that bill's
        // remaining checks and is stored in errorResult under its key while the other bills
        // continue.
        for (Map.Entry<Long, DynamicObject> voucherId : voucherMapNew.entrySet()) {
            DynamicObject bizBill = voucherId.getValue();
            try {
                // Ids cached by an earlier validation of the same bill are reused, so new ids
                // accumulate into the same collection.
                Collection<Long> validatedJournals = journalMap4CancelBook.get(voucherId.getKey());

                if (validatedJournals == null) {
                    validatedJournals = new HashSet<>();
                }
                // Bank is checked before cash, so for a bill that has both, journalEntityName ends
                // as "cas_cashjournal".
                String[] journalEntityKeys = { "cas_bankjournal", "cas_cashjournal" };
                for (String journalEntity : journalEntityKeys) {
                    Map<Long, List<DynamicObject>> botpMap = bankCashJournalsByBotpMap.get(journalEntity);
                    if (null != botpMap) {
                        // The BOTP map is grouped by each journal's sourcebillid, so this picks
                        // the BOTP-linked journals that also name this bill as their source.
                        List<DynamicObject> journalsList = botpMap.get(voucherId.getKey());
                        if (journalsList != null) {
                            for (DynamicObject journal : journalsList) {
                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal, bankResultMap, systemParamsMap, balanceResultMap, cashResultMap,needCheck);
                                validatedJournals.add((Long) journal.getPkValue());
                            }
                            // Cached before the database pass so cancelBooks can reverse
                            // BOTP-linked journals even if the database pass finds none.
                            journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                            journalEntityName = journalEntity;
                        }
                    }
                    List<DynamicObject> journalsListOfDatabase;
                    // The entity key picks which sourcebillid-grouped map supplies this bill's
                    // journals.
                    if (journalEntity.equalsIgnoreCase("cas_bankjournal")) {
                        journalsListOfDatabase = bankJournalMap.get(bizBill.getLong("id"));
                    } else {
                        journalsListOfDatabase = cashJournalMap.get(bizBill.getLong("id"));
                    }
                    if (null != journalsListOfDatabase && !journalsListOfDatabase.isEmpty()) {
                        for (DynamicObject journal : journalsListOfDatabase) {
                            // 若botp关联且已校验则不需要再校验
                            if (!validatedJournals.contains((Long) journal.getPkValue())) {
                                // Journals already checked through BOTP are skipped, so each
                                // journal is validated once.
                                journalAntiBookImpl.validates(periodsMap, orgInitMap, journal, bankResultMap, systemParamsMap, balanceResultMap, cashResultMap,needCheck);
                                validatedJournals.add((Long) journal.getPkValue());
                            }
                        }
                        journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                        journalEntityName = journalEntity;
                    }
                }
            }catch (Exception e){
                logger.error("validateCancelBooks perform data exception:", e);
                errorResult.put(voucherId.getKey(), e);
            }
        }
    }

    /**
     * 单据更新时，通过botp获取账务处理表单并进行校验
     *
     * @param bizBill
     */
    public void validateCancelBook(DynamicObject bizBill) {

        // Single-bill cancel validation; ids found here join any ids already cached for the bill.
        Collection<Long> validatedJournals = journalMap4CancelBook.get((Long) bizBill.getPkValue());
        if (validatedJournals == null) {
            validatedJournals = new HashSet<>();
        }

        String entityName = bizBill.getDataEntityType().getName();
        String[] journalEntityKeys = { "cas_bankjournal", "cas_cashjournal" };
        // Asks BOTP for this bill's downstream bank and cash journal ids, keyed by bill id, then
        // by journal entity.
        Map<Long, Map<String, Set<Long>>> targetMaps = CasBotpHelper.getTargetBillIdMap(entityName, Collections.singletonList(bizBill.getLong("id")), null ,Arrays.stream(journalEntityKeys).collect(Collectors.toSet()),true);

        Map<String, Set<Long>> targetBills = targetMaps.get(bizBill.getLong("id"));

        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        String journalSelectors = String.join(",", journalAntiBookImpl.getSelector());

        // 有botp的做校验
        for (String journalEntity : journalEntityKeys) {
            // A missing entry means no BOTP-linked journals of this type for the bill.
            Set<Long> journalPks = targetBills.get(journalEntity);
            if (journalPks != null) {
                // Validation errors are not caught here and propagate to the caller.
                DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, new QFilter[] {new QFilter("id", "in", journalPks)});
                for (DynamicObject journal : journals) {
                    journalAntiBookImpl.validate(journal);
                    validatedJournals.add((Long) journal.getPkValue());
                }
                journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }
            // 非botp关联的日记账：按来源单据直接查询数据库并校验
            if ("cas_paybill".equals(entityName)) {
                DynamicObject billType = bizBill.getDynamicObject("billtype");
                if (billType != null) {
                    long type = billType.getLong("id");
                    if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                        entityName = "cas_paybill_synonym";
                    }
                    if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                        entityName = "cas_paybill_cash";
                    }
                }
            }
            // Matches source type and bill id together, so journals of another source entity with
            // the same id are not picked up.
            QFilter filter = new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "=", bizBill.getPkValue());
            DynamicObject[] journals = BusinessDataServiceHelper.load(journalEntity, journalSelectors, new QFilter[] {filter});
            if (journals != null && journals.length > 0) {
                for (DynamicObject journal : journals) {
                    // Journals already checked through BOTP are skipped.
                    if (!validatedJournals.contains((Long) journal.getPkValue())) {
                        journalAntiBookImpl.validate(journal);
                        validatedJournals.add((Long) journal.getPkValue());
                    }
                }
                journalMap4CancelBook.put((Long) bizBill.getPkValue(), validatedJournals);
                journalEntityName = journalEntity;
            }

        }

    }

    /**
     * Reverses the journals recorded for this bill by validateCancelBook or validateCancelBooks;
     * without such an entry nothing happens.
     */
    public void cancelBook(DynamicObject bizBill) {
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();
        Collection<Long> journalIds = journalMap4CancelBook.get((Long) bizBill.getPkValue());
        //日记账不存在，不做反登账
        if (journalIds != null && journalIds.size() > 0) {
            // All cached ids are loaded as the last recorded journal type first, although bank and
            // cash ids can be mixed in the collection.
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(),EntityMetadataCache.getDataEntityType(journalEntityName));
            //过滤掉已对账的银行日记账
            if("cas_bankjournal".equals(journalEntityName)){
                // Reconciled bank journals (ischeck true) are dropped and never reversed here.
                journalBills = Arrays.stream(journalBills).filter(s-> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
            }
            journalAntiBookImpl.process(journalBills);
            // Fewer loaded rows than ids means some ids belong to the other type or were dropped
            // as reconciled, so all ids are loaded again as the other type. E.g. ids {10,11}, 10
            // bank and 11 cash, type cash: the first load gets 11, and the retry as bank gets 10.
            if (journalBills == null || journalIds.size() > journalBills.length) {
                String journalType = "cas_bankjournal".equals(journalEntityName) ? "cas_cashjournal" : "cas_bankjournal";
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalType));
                //过滤掉已对账的银行日记账
                if("cas_bankjournal".equals(journalType)){
                    journalBills = Arrays.stream(journalBills).filter(s-> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
                }
                journalAntiBookImpl.process(journalBills);
            }
        }

    }


    /**
     * 单据是否已经做业务处理
     * @return
     */
    public boolean hasBooked(DynamicObject bizBill) {
        // Maps payment bills to the source type their journals use, by bill type id, then checks
        // the database for this one bill.
        String entityName = bizBill.getDataEntityType().getName();
        if ("cas_paybill".equals(entityName)) {
            DynamicObject billType = bizBill.getDynamicObject("billtype");
            if (billType != null) {
                long type = billType.getLong("id");
                if (BillTypeConstants.PAYBILL_SYN.equals(type)) {
                    entityName = "cas_paybill_synonym";
                }
                if (BillTypeConstants.PAYBILL_CASH.equals(type)) {
                    entityName = "cas_paybill_cash";
                }
            }
        }
        Long[] bizBillPks = new Long[]{(Long) bizBill.getPkValue()};
        return hasBooked(entityName, bizBillPks);
    }

    /**
     * 校验单据是否存在日记账
     * @param entityKey
     * @param bizBillPks
     * @return
     */
    public boolean hasBooked(String entityKey, Long[] bizBillPks){
        // True when any listed bill already has a bank or cash journal recorded with this source
        // type. A single booked bill therefore makes the whole array count as booked.
        QFilter qFilter = new QFilter("sourcebilltype", "=", entityKey);
        qFilter.and(new QFilter("sourcebillid", "in", bizBillPks));
        // 校验是否存在银行，现金日记账
        DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "id", new QFilter[]{qFilter});
        if (bankJournals != null && !bankJournals.isEmpty()) {
            return true;
        }
        // Queried only when no bank journal matched.
        DynamicObjectCollection cashJournals = QueryServiceHelper.query("cas_cashjournal", "id", new QFilter[]{qFilter});
        if (cashJournals != null) {
            return !cashJournals.isEmpty();
        }
        return false;
    }


    /**
     * 生成错误日志
     * @param voucherId
     * @param errorType
     * @param businessType
     * @param error
     * @return
     */
    public static DynamicObject getVoucherBook(Long voucherId, String errorType, String businessType, Exception error) {
        // Returns null when no business type is given, so callers must handle null; error must not
        // be null because its message is read below.
        if (EmptyUtil.isEmpty(businessType)) {
            return null;
        }
        DynamicObject voucherBook = BusinessDataServiceHelper.newDynamicObject("cas_voucherbook");
        voucherBook.set("sourcebillid", voucherId);
        voucherBook.set("errortype", errorType);
        voucherBook.set("businesstype", businessType);
        voucherBook.set("createtime", new Date());
        String errorMsg = error.getMessage();
        // The message is cut to its first 255 characters, e.g. a 300-character message keeps 255,
        // while the full stack trace goes to errormsg_tag.
        if (errorMsg != null && errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 255);
        }
        voucherBook.set("errormsg", errorMsg);
        voucherBook.set("errormsg_tag", getStackTraceMessage(error));
        return voucherBook;
    }

    /**
     * Renders the full stack trace, causes included, into a string; flush makes sure everything
     * written reaches the StringWriter before it is read.
     */
    private static String getStackTraceMessage(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter writer = new PrintWriter(sw);
        e.printStackTrace(writer);
        writer.flush();
        return sw.toString();
    }

    /**
     * One BOTP lookup per source entity; the bank and cash target ids are merged into the caller's
     * sets, so ids from all entities end up together.
     */
    private void getBankAndCashBotpData(Map<String, Set<Long>> dataTyprMap, HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills) {
        for (Map.Entry<String, Set<Long>> dataType : dataTyprMap.entrySet()) {
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(dataType.getKey(), dataType.getValue().toArray(new Long[0]));
            if (targetBills.containsKey("cas_bankjournal")) {
                bankTargetBills.addAll(targetBills.get("cas_bankjournal"));
            }
            if (targetBills.containsKey("cas_cashjournal")) {
                cashTargetBills.addAll(targetBills.get("cas_cashjournal"));
            }
        }
    }

    /**
     * Loads BOTP target journals by id and groups them by sourcebillid. The returned map always
     * has both journal keys, though their inner maps can be empty.
     */
    private Map<String, Map<Long, List<DynamicObject>>> getBankCashDataByBotp(HashSet<Long> bankTargetBills, HashSet<Long> cashTargetBills, String journalSelectors) {
        DynamicObject[] bankJournalsByBotp = BusinessDataServiceHelper.load("cas_bankjournal", journalSelectors, new QFilter[]{new QFilter("id", "in", bankTargetBills)});
        DynamicObject[] cashJournalsByBotp = BusinessDataServiceHelper.load("cas_cashjournal", journalSelectors, new QFilter[]{new QFilter("id", "in", cashTargetBills)});

        Map<Long, List<DynamicObject>> bankJournalsByBotpMap = Arrays.stream(bankJournalsByBotp).collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
        Map<Long, List<DynamicObject>> cashJournalsByBotpMap = Arrays.stream(cashJournalsByBotp).collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));
        Map<String, Map<Long, List<DynamicObject>>> bankCashJournalsByBotpMap = new HashMap<>();
        bankCashJournalsByBotpMap.put("cas_bankjournal", bankJournalsByBotpMap);
        bankCashJournalsByBotpMap.put("cas_cashjournal", cashJournalsByBotpMap);
        return bankCashJournalsByBotpMap;
    }

   /**
    * Returns the ids among the given cash accounts whose closestatus is not "0". Empty or null
    * input returns an empty set without a query.
    */
   public Set<Long> getBankAndCashResult(Set<Long> setOfCashAccIds){
        Set<Long> cashResultSet = new HashSet<>();
       if (null == setOfCashAccIds || setOfCashAccIds.size() == 0) {
           return cashResultSet;
       }

       // 构造过滤条件
       QFilter qFilterOfClosestatus = new QFilter("closestatus", "!=", "0");
       QFilter qFilterOfId = new QFilter("id", "in", setOfCashAccIds);
       QFilter qFilterAll = qFilterOfClosestatus.and(qFilterOfId);

       DynamicObjectCollection accountCashs = QueryServiceHelper.query("cas_accountcash", "id", new QFilter[] { qFilterAll });
       cashResultSet = accountCashs.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
       return cashResultSet;
   }

    /**
     * 多张单据反登账
     * @param bizBillIds
     */
    public void cancelBooks(List<Long> bizBillIds) {

        // Reverses the cached journals of several bills in one pass. Bills with no cached ids are
        // ignored, and all ids are merged into one list before loading.
        JournalAntiBookImpl journalAntiBookImpl = new JournalAntiBookImpl();

        List<Long> journalIds = new ArrayList<>();
        for (Long bizBillId : bizBillIds) {
            Collection<Long> journalIdsByBillId = journalMap4CancelBook.get(bizBillId);
            if (null != journalIdsByBillId) {
                journalIds.addAll(journalIdsByBillId);
            }
        }
        if (journalIds.size() > 0) {
            // Loads every id as journalEntityName first, the same two-pass approach as cancelBook,
            // but processes receives the entity key.
            DynamicObject[] journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalEntityName));
            //过滤掉已对账的银行日记账
            if ("cas_bankjournal".equals(journalEntityName)) {
                journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
            }
            journalAntiBookImpl.processes(journalBills, journalEntityName);
            // A short load means ids of the other type or reconciled bank journals, so the full id
            // list is retried as the other type; the second processes call is skipped when that
            // load is empty.
            if (journalBills == null || journalIds.size() > journalBills.length) {
                String journalType = "cas_bankjournal".equals(journalEntityName) ? "cas_cashjournal" : "cas_bankjournal";
                journalBills = BusinessDataServiceHelper.load(journalIds.toArray(), EntityMetadataCache.getDataEntityType(journalType));
                //过滤掉已对账的银行日记账
                if ("cas_bankjournal".equals(journalType)) {
                    journalBills = Arrays.stream(journalBills).filter(s -> !s.getBoolean("ischeck")).toArray(DynamicObject[]::new);
                }
                if (EmptyUtil.isNoEmpty(journalBills)) {
                    journalAntiBookImpl.processes(journalBills, journalType);
                }
            }
        }
    }

    public void setConsistency(boolean consistency) {
        isConsistency = consistency;
    }

    /**
     * Books journals prebuilt in BookInfo objects, and only for infos that describe a successful
     * bill from bizBills.
     */
    public void book(List<DynamicObject> bizBills,List<BookInfo> okBookInfos) {
        if(null == bizBills || bizBills.size() ==0){
            return;
        }
        //业务成功的才记录
        if(null == okBookInfos || okBookInfos.size() ==0){
            return;
        }
        // Keeps only infos whose bizId is one of the given bills, so infos for other bills are
        // ignored.
        Set<Long> _retainbillIds = bizBills.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        List<BookInfo> _retains = okBookInfos.stream().filter(o -> _retainbillIds.contains(o.getBizId())).collect(Collectors
			.toList());
        // Bill id string to billno, used for lock ids and lock-failure messages; duplicate primary
        // keys make toMap throw.
        Map<String, String> _retainMaps = bizBills.stream().collect(Collectors.toMap(o -> o.getPkValue().toString(), o -> o.getString("billno")));
        List<DynamicObject> journals = new ArrayList<>();
        _retains.forEach(o -> journals.addAll(o.getBookObjs()));
        if(journals.size() ==0){
            return;
        }
        StringJoiner errorMsg = new StringJoiner(";");
        List<String> requestIds = new ArrayList<>();
        List<String> requestFailIds = new ArrayList<>();
        List<String> requestFailNums = new ArrayList<>();
        // The whole batch is locked and checked under the first kept info's bill type, so the
        // infos are expected to share one type.
        String billType = "booklock" + _retains.get(0).getBizBillType();

        try {
            // Locks every bill in bizBills, including bills whose info was filtered out, because
            // the ids come from _retainMaps.
            Map<String, Boolean> lockResultMap = MutexServiceHelper.batchRequest(new ArrayList<>(_retainMaps.keySet()), "fi-cas-business", billType);
           for(Map.Entry<String, Boolean> lockResult : lockResultMap.entrySet()){
               String id = lockResult.getKey();
               Boolean isNotLock = lockResult.getValue();
               if (isNotLock) {
                       requestIds.add(id);
               } else {
                   requestFailIds.add(id);
                   // Bill numbers of locked bills are collected so one message lists them all,
                   // e.g. "[A-001, A-002]".
                   requestFailNums.add(_retainMaps.get(id));
               }
           }

            if (requestFailIds.size() > 0) {
                logger.info("requestFailIds:" + JSON.toJSONString(requestFailIds));
                errorMsg.add(String.format(ResManager.loadKDString("单据“%s”已被锁定，请稍后再试。", "ReceivErrorCode_25", "fi-cas-business"), requestFailNums.toString()));
            } else {
                // journals is always non-empty here because an empty list returned earlier.
                if( journals != null && journals.size() > 0) {
                    // 校验是否已登账，防止重复登账
                    String entityKey = _retains.get(0).getBizBillType();
                    // The duplicate check uses every bill id under the lock. If any one bill
                    // already has a journal, the whole batch is skipped and no exception is
                    // raised.
                    Long[] bizBillPks = _retainMaps.keySet().stream().map(Long::valueOf).toArray(Long[]::new);
                    if (hasBooked(entityKey, bizBillPks)) {
                        logger.info("book(List): 单据已存在日记账，跳过重复登账。entityKey={}, billIds={}", entityKey, JSON.toJSONString(bizBillPks));
                    } else {
                        JournalBookImpl journalBookImpl = new JournalBookImpl();
                        journalBookImpl.process(journals.toArray(new DynamicObject[0]));
                    }
                }
            }
        } catch (KDBizException e) {
            logger.error("KDBizException is:", e);
            errorMsg.add(e.getMessage());
        } catch (Exception e1) {
            logger.error("Exception is:", e1);
            // Unexpected errors are reported with the request trace id so the log entry can be
            // found.
            errorMsg.add(String.format(ResManager.loadKDString("登账失败，请联系管理员查看日志“tranceid：%s”。", "JournalServiceAdapter_2", "fi-cas-business"), RequestContext.get().getTraceId()));
        } finally {
            // 删除锁
            logger.info("release lock：{},unlock lock：{}", JSON.toJSONString(requestIds), JSON.toJSONString(requestFailIds));
            // Only ids whose lock was acquired are released, and this runs before any error is
            // thrown.
            MutexServiceHelper.batchRelease(requestIds, "fi-cas-business", billType);
        }

        if (errorMsg.length() > 0) {
            logger.info("eror is:" + errorMsg);
            throw new KDBizException(errorMsg.toString());
        }
    }
    /**
     * Returns the live cache, so changes made by a caller affect what book(DynamicObject)
     * processes.
     */
    public Map<Object, List<DynamicObject>> getJournalMap4Book() {
        return journalMap4Book;
    }

    /**
     * Returns the live batch cache that bookBatch reads.
     */
    public Map<Long, List<DynamicObject>> getJournalMapBatchBook(){
        return journalMapBatchBook;
    }

    /**
     * 判断单据是否需要登账
     * @param dataEntity 单据实体
     * @param entityName 单据类型
     * @return true 登账，false不登账
     */
    private boolean isNeedBook(DynamicObject dataEntity, String entityName) {
        // 先调用扩展插件判断
        Boolean extResult = invokeBookExtPlugin(dataEntity, entityName);
        // A plugin answer always wins. Without one, payment, receipt and agent-payment bills are
        // judged by their settlement type, and every other entity is booked.
        if (extResult != null) {
            return extResult;
        }
        // 兜底：插件未返回结果时，按结算方式判断
        if (Arrays.asList("cas_paybill", "cas_recbill", "cas_agentpaybill").contains(entityName)) {
            return CasBankJournalHelper.bookByBizBillSettleType(dataEntity);
        }
        return true;
    }

    /**
     * 调用登账扩展插件的isNeedBook方法
     * @return true 登账, false 不登账, null 插件未返回有效结果
     */
    private Boolean invokeBookExtPlugin(DynamicObject dataEntity, String entityName) {
        // Only the first plugin result is used and it is cast to Boolean. Any exception, including
        // a failed cast, is logged and turned into null so the caller falls back to the default
        // rule.
        try {
            PluginProxy<IBookJournalExtPlugin> pluginProxy = PluginProxy.create(IBookJournalExtPlugin.class,
                    "kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin");
            List<Object> results = pluginProxy.callReplace(p -> p.isNeedBook(dataEntity, entityName));
            if (results != null && !results.isEmpty() && results.get(0) != null) {
                return (Boolean) results.get(0);
            }
        } catch (Exception e) {
            logger.error("invokeBookExtPlugin exception, fallback to default. entityName={}", entityName, e);
        }
        return null;
    }

    /**
     * 日记账落库前：调用 getBookJournalExtFields 获取扩展字段，填充到日记账实体
     * @param journal 日记账实体
     * @param sourceEntity 源单据实体
     * @param entityName 单据类型
     */
    public static void invokeAfterBuildJournalPlugin(DynamicObject journal, DynamicObject sourceEntity, String entityName) {
        // Only the first plugin's field map is applied. Any exception is logged and swallowed, so
        // the journal is still saved, just without extension fields.
        try {
            PluginProxy<IBookJournalExtPlugin> pluginProxy = PluginProxy.create(IBookJournalExtPlugin.class,
                    "kd.sdk.fi.cas.extpoint.journal.IBookJournalExtPlugin");
            List<Map<String, Object>> results = pluginProxy.callReplace(p -> p.getBookJournalExtFields(sourceEntity, entityName));
            if (results == null || results.isEmpty()) {
                return;
            }
            Map<String, Object> extFields = results.get(0);
            if (extFields == null || extFields.isEmpty()) {
                return;
            }
            // ISV前缀校验：只允许以自己ISV标识开头的字段
            String isvPrefix = ISVServiceHelper.getISVInfo() != null ? ISVServiceHelper.getISVInfo().getId() : null;
            if (isvPrefix == null || isvPrefix.isEmpty()) {
                logger.warn("invokeAfterBuildJournalPlugin: ISVInfo is null or empty, skip ext fields. entityName={}", entityName);
                return;
            }
            fillExtFieldsToJournal(journal, extFields, isvPrefix);
        } catch (Exception e) {
            logger.error("invokeAfterBuildJournalPlugin exception, entityName={}", entityName, e);
        }
    }

    /**
     * 将扩展字段填充到日记账实体，支持主表字段和分录字段
     * key格式：
     *   - 主表字段：直接用字段名，如 "cm_customphone"
     *   - 分录字段：用 "分录名.字段名"，如 "entry1.cm_customphone"（entry1为日记账分录名）
     * 校验：字段名必须以ISV标识前缀开头，否则忽略
     */
    private static void fillExtFieldsToJournal(DynamicObject journal, Map<String, Object> extFields, String isvPrefix) {
        // Entries with a null or empty key or a null value are skipped; the other keys are applied
        // independently, so one bad key does not stop the rest.
        for (Map.Entry<String, Object> entry : extFields.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (key == null || key.isEmpty() || value == null) {
                continue;
            }
            // 分录字段：格式 "分录名.字段名"
            if (key.contains(".")) {
                // Split limit 2 keeps any further dots in the field name, e.g. "entry1.a.b" gives
                // entry "entry1" and field "a.b".
                String[] parts = key.split("\\.", 2);
                String entryName = parts[0];
                String fieldName = parts[1];
                // 校验：字段名必须以ISV前缀开头
                if (!fieldName.startsWith(isvPrefix)) {
                    continue;
                }
                // 检查分录是否存在
                if (!journal.containsProperty(entryName)) {
                    logger.warn("fillExtFieldsToJournal: journal has no entry [{}]", entryName);
                    continue;
                }
                DynamicObjectCollection entryCollection = journal.getDynamicObjectCollection(entryName);
                // The same value is written to every row of the entry, and an empty entry changes
                // nothing.
                for (DynamicObject entryRow : entryCollection) {
                    if (entryRow.containsProperty(fieldName)) {
                        DynamicObjectHelper.setValue(entryRow, fieldName, value);
                    } else {
                        logger.warn("fillExtFieldsToJournal: entry [{}] has no property [{}]", entryName, fieldName);
                    }
                }
            } else {
                // 主表字段：直接用字段名，校验前缀
                if (!key.startsWith(isvPrefix)) {
                    continue;
                }
                if (journal.containsProperty(key)) {
                    DynamicObjectHelper.setValue(journal, key, value);
                } else {
                    logger.warn("fillExtFieldsToJournal: journal has no property [{}]", key);
                }
            }
        }
    }
}
