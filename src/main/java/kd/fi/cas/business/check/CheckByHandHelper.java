/*
 * Matches bank statement rows against bank journal rows by hand, and undoes such matches. On the
 * matching path, checkByHand or the no-UI checkByHandWithMsg resolves org, account and currency,
 * then locks the selected statement and journal ids. It then loads the rows, checks their dates
 * against the latest balance adjustment and checks the amounts for the chosen check type. Last,
 * InsertCheckedResult writes one cas_checkedresult with an entry per row and sets fischeck=1 on
 * the source tables. reverseCheck deletes selected results unless a journal came from an
 * unapproved voucher or every date is on or before the adjustment, then resets fischeck=0. Context
 * comes either from an IFormView model or from a params map keyed "org", "accountbank" and
 * "currency".
 */
package kd.fi.cas.business.check;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.business.service.bean.CheckByHandResult;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * 手工对账Helper<br>
 * 该类既提供旧版带UI调用<br>
 * 又提供新版无UI调用<br>
 */
public class CheckByHandHelper {
    private static final Log logger = LogFactory.getLog(CheckByHandHelper.class);

    /**
     * Takes org, account and currency from params whenever params is non-null, and the view is
     * then never read, so no-UI callers may pass a null view. With null params every value comes
     * from the view model, so the view must then be present.
     */
    public static DynamicObject getLastBalanceAdjust(IFormView view, Map<String, Object> params) {
        DynamicObject org = params == null ? getValue(view, "org") : (DynamicObject) params.get("org");
        DynamicObject accountBank = params == null ? getValue(view, "accountbank") : (DynamicObject) params.get("accountbank");
        DynamicObject currency = params == null ? getValue(view, "currency") : (DynamicObject) params.get("currency");
        return BalanceAdjustHelper.getLastBalanceAdust(org, accountBank, currency);
    }

    /**
     * 旧版反对账方法入口（带UI）
     *
     * @param checkedBillIds 已对账单据ids
     * @param isNeedCheck 是否验证
     * @param view 视图
     * @param params 参数
     * @return 未反对账id集合 key vlaue集合 key：单据类型；value：id
     */
    public static Map<String, Set<Long>> reverseCheck(Set<Long> checkedBillIds, boolean isNeedCheck, IFormView view, Map<String, Object> params) {
        // Each key of the returned map ("Voucher" or "Balance") holds result ids that were kept.
        // Ids that are skipped are also removed from the caller's checkedBillIds, so that set is
        // changed in place and ends holding the ids that were deleted.
        Map<String, Set<Long>> unReverseCheckMaps = new HashMap<>();
        Set<Long> unReverseCheckByBalanceIds = new HashSet<>(10);
        // The deletes and both flag resets share this transaction, so a failure in any step undoes
        // all of them.
        try (TXHandle h = TX.required("checkresult_reversecheck")) {
            try {
                //查询对账结果单
                DynamicObjectCollection checkedResults = QueryServiceHelper.query("cas_checkedresult", "id,entry.bizobject,entry.bizobjectid,entry.bizdate,entry.sourcebillnumber", new QFilter[] {new QFilter("id", "in", checkedBillIds)});
                Set<Long> stateIdset = new HashSet<>(16);
                Set<Long> journalIdset = new HashSet<>(16);
                //1.剔除有凭证的银行日记账，但已保留对账结果单
                //银行日记账ids
                Set<Long> journalIds = checkedResults.stream().filter(row -> "cas_bankjournal".equals(row.getString("entry.bizobject"))).map(row -> row.getLong("entry.bizobjectid")).collect(Collectors.toSet());
                //获取源单是凭证的银行日记账
                QFilter qFilter = new QFilter("sourcebilltype", "=", SourceBillTypeEnum.VOUCHER.getValue()).and("id", "in", journalIds);
                DynamicObjectCollection bankJournals = QueryServiceHelper.query("cas_bankjournal", "id,sourcebilltype,sourcebillid", qFilter.toArray());
                //获取有凭证的银行日记
                Set<Long> vourcherIds = bankJournals.stream().map(row -> row.getLong("sourcebillid")).collect(Collectors.toSet());
                //获取已审核的凭证id
                Set<Long> checkedVourcherIds = (Set) DispatchServiceHelper.invokeBizService("fi", "gl", "VoucherStatusMService", "getCheckedVoucherIds", new Object[] {vourcherIds});
                //去除已审核的凭证
                vourcherIds.removeAll(checkedVourcherIds);
                //获取未审核凭证来源的银行日记账
                Set<Long> unReverseCheckJournalIds = bankJournals.stream().filter(row -> vourcherIds.contains(row.getLong("sourcebillid"))).map(row -> row.getLong("id")).collect(Collectors.toSet());
                //获取因凭证不可反对账的对账结果单
                Set<Long> unReverseCheckByVoucherIds = checkedResults.stream().filter(row -> unReverseCheckJournalIds.contains(row.getLong("entry.bizobjectid")))
                        .map(row -> row.getLong("id")).collect(Collectors.toSet());
                //存在日记账是凭证
                Set<String> sourceBillNumbers = checkedResults.stream().filter(row -> unReverseCheckJournalIds.contains(row.getLong("entry.bizobjectid")))
                        .map(row -> row.getString("entry.sourcebillnumber")).collect(Collectors.toSet());
                // When any result is kept for voucher reasons, this branch writes to the view's
                // page cache, so it expects a view.
                if (unReverseCheckByVoucherIds.size() > 0) {
                    //去除有凭证的银行日记账，但已保留对账结果单
                    checkedBillIds.removeAll(unReverseCheckByVoucherIds);
                    unReverseCheckMaps.put("Voucher", unReverseCheckByVoucherIds);
                    if (EmptyUtil.isNoEmpty(sourceBillNumbers)) {
                        // Set.toString yields "[A, B]"; the substring drops the brackets to leave
                        // "A, B" for display.
                        String s = sourceBillNumbers.toString();
                        if (EmptyUtil.isNotEmpty(s) && s.length() >= 1) {
                            s = s.substring(1, s.length() - 1);
                        }
                        view.getPageCache().put("sourceBillNumbers", s);
                    }
                }

                // Groups the flattened rows by result id, so each result's statement and journal
                // entries are judged together.
                Map<Long, Set<DynamicObject>> checkedResultGroup = checkedResults.stream().collect(Collectors.groupingBy(row -> row.getLong("id"), Collectors.toSet()));
                //遍历对账单，判断是否该反对账
                for (Map.Entry<Long, Set<DynamicObject>> data : checkedResultGroup.entrySet()) {
                    Long id = data.getKey();
                    //2.剔除有凭证的银行日记账，但已保留对账结果单
                    if (unReverseCheckByVoucherIds.size() > 0 && unReverseCheckByVoucherIds.contains(id)) {
                        continue;
                    }
                    Set<DynamicObject> entrys = data.getValue();
                    // Inputs do not change between iterations, so every pass looks up the same
                    // latest adjustment.
                    DynamicObject balance = getLastBalanceAdjust(view, params);
                    Date stateDate = null;
                    Date journalDate = null;
                    Set<Long> stateIdsetTemp = new HashSet<>(16);
                    Set<Long> journalIdsetTemp = new HashSet<>(16);
                    //获取对账单中最新bizdate
                    for (DynamicObject entry : entrys) {
                        if ("cas_bankjournal".equals(entry.getString("entry.bizobject"))) {
                            journalIdsetTemp.add(entry.getLong("entry.bizobjectid"));
                            Date tempDateJournal = entry.getDate("entry.bizdate");
                            if (tempDateJournal != null) {
                                journalDate = journalDate == null ? tempDateJournal : (journalDate.before(tempDateJournal) ? tempDateJournal : journalDate);
                            }
                        } else {
                            if ("cas_bankstatement".equals(entry.getString("entry.bizobject"))) {
                                stateIdsetTemp.add(entry.getLong("entry.bizobjectid"));
                                Date tempDateState = entry.getDate("entry.bizdate");
                                if (tempDateState != null) {
                                    stateDate = stateDate == null ? tempDateState : (stateDate.before(tempDateState) ? tempDateState : stateDate);
                                }
                            }
                        }
                    }
                    //3.剔除期初之前的数据
                    if (isNeedCheck && balance != null) {
                        Date bizDate = balance.getDate("bizdate");
                        if (view != null) {
                            view.getPageCache().put("billstatus", balance.getString("billstatus"));
                        }
                        // Without a bizdate nothing is kept, and the ids go to the reset sets below.
                        if (null != bizDate && ((null != stateDate && null != journalDate && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0)
                                || (null != stateDate && stateDate.compareTo(bizDate) <= 0 && journalDate == null)
                                || (null != journalDate && journalDate.compareTo(bizDate) <= 0 && stateDate == null))) {
                            checkedBillIds.remove(id);
                            unReverseCheckByBalanceIds.add(id);
                            continue;
                        }
                    }
                    // Only results that pass every test put their statement and journal ids into
                    // the reset sets.
                    stateIdset.addAll(stateIdsetTemp);
                    journalIdset.addAll(journalIdsetTemp);
                }
                if (EmptyUtil.isNoEmpty(unReverseCheckByBalanceIds)) {
                    unReverseCheckMaps.put("Balance", unReverseCheckByBalanceIds);
                }
                // If every id was kept, nothing is deleted and the map is returned; the
                // transaction then closes with no changes.
                if (checkedBillIds.size() == 0) {
                    return unReverseCheckMaps;
                }
                //4.删除对账结果单
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cas_checkedresult"), checkedBillIds.toArray());
                //更新对账标志
                if (stateIdset.size() > 0) {
                    // The id set, rendered by StringUtils.setToString, is appended as the IN list.
                    // The route key is taken from the entity's metadata so the update goes to that
                    // entity's database.
                    String stateStr = "update t_cas_bankstatement set fischeck=0 where fid in " + StringUtils.setToString(stateIdset);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateStr, new Object[0]);
                }
                if (journalIdset.size() > 0) {
                    String journalStr = "update t_cas_bankjournal set fischeck=0 where fid in " + StringUtils.setToString(journalIdset);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalStr, new Object[0]);
                }
            } catch (Exception exception) {
                // Rolls back deletes and updates made so far, logs the cause and rethrows it as a
                // system-error KDException.
                h.markRollback();
                logger.error("反对账抛异常：", exception);
                throw new KDException(exception, BosErrorCode.systemError, new Object[0]);
            }
        }
        return unReverseCheckMaps;
    }

    /**
     * 旧版手工勾对方法入口（带UI）<br>
     *
     * @param stateBillIds 对账单据ids
     * @param journalBillIds 日记账单据ids
     * @param checkType 类型（1二清和冲账  2差额冲账  3单边冲账）
     * @param view 视图
     * @return 成功或者失败（会给一定的提示）
     */
    public static Boolean checkByHand(Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType, IFormView view, Map<String, Object> params) {
        // With neither a view nor params there is no context, and the call reports success without
        // touching data.
        if ((view == null) && (params == null)) {
            return true;
        }
        // Each id is read from the view when one exists, otherwise from params, and is null when
        // the field is empty.
        Long orgId = extractOrgId(view, params);
        Long accountBankId = extractAccountBankId(view, params);
        Long currencyId = extractCurrencyId(view, params);
        CheckByHandResult result = checkByHandWithMsg(stateBillIds, journalBillIds, checkType, orgId, accountBankId, currencyId, view, params);
        return result.isSuccess();
    }

    /**
     * 新接口：手工勾对方法入口（不带UI）
     *
     * @param stateBillIds 对账单据ids
     * @param journalBillIds 日记账单据ids
     * @param checkType checkType 类型（1二清和冲账  2差额冲账  3单边冲账）
     * @param orgId 当前组织Id
     * @param accountBankId 当前银行账户Id
     * @param currencyId 当前币别Id
     * @return 成功或者失败（会给一定的提示）
     */
    public static CheckByHandResult checkByHandWithMsg(Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType,
        Long orgId, Long accountBankId, Long currencyId) {
        // Passes a null view and null params, so no tips or page-cache entries are produced. All
        // context comes from the three ids.
        return checkByHandWithMsg(stateBillIds, journalBillIds, checkType, orgId, accountBankId, currencyId, null, null);
    }

    private static CheckByHandResult checkByHandWithMsg(Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType,
        Long orgId, Long accountBankId, Long currencyId, IFormView view, Map<String, Object> params) {
        logger.info("===========手工勾对开始===============");
        // When all three ids are null the call reports success without matching anything.
        if (orgId == null && accountBankId == null && currencyId == null) {
            return CheckByHandResult.success();
        }
        // Types "1" and "2" need rows on both sides, and an empty side returns success with
        // nothing written. Type "3" (one-sided) may have one empty side.
        if (!"3".equals(checkType) && (stateBillIds.size() == 0 || journalBillIds.size() == 0)) {
            return CheckByHandResult.success();
        }
        Map<String, Boolean> srcLockMap = null;
        Map<String, Boolean> tarLockMap = null;

        // The finally block releases every lock this call acquired, whether it returns early,
        // fails or throws.
        try {
            // 批量获取来源单据加锁编号锁
            List<String> srcStatementIds =
                stateBillIds.stream().filter(EmptyUtil::isNoEmpty).map(Objects::toString).collect(Collectors.toList());
            // batchRequest maps each id string to a Boolean, where false means another session
            // holds that id. The first failed id is used to name the user who holds it.
            srcLockMap = MutexServiceHelper.batchRequest(srcStatementIds, "cas_checkresult", "check_lock_statement_key");
            Optional<String> srcLockFiledKey = srcLockMap.entrySet().stream().filter(e -> e.getValue() != null && !e.getValue()).map(Map.Entry::getKey)
                .findFirst();
            if (srcLockFiledKey.isPresent()) {
                // The message is built here for the result and rebuilt inside showLockFailedTips
                // when a view exists. Statement locks already won are freed by the finally block.
                String lockMsg = buildLockFailedMsg(srcLockFiledKey.get(), "check_lock_statement_key");
                showLockFailedTips(view, srcLockFiledKey.get(), "check_lock_statement_key");
                return CheckByHandResult.fail(lockMsg);
            }
            // 批量获取目标单据加锁编号锁
            List<String> tarJournalIds =
                journalBillIds.stream().filter(EmptyUtil::isNoEmpty).map(Objects::toString).collect(Collectors.toList());
            // Journal locks are requested only after every statement lock succeeded, under a
            // separate lock key.
            tarLockMap = MutexServiceHelper.batchRequest(tarJournalIds, "cas_checkresult", "check_lock_journal_key");
            Optional<String> tarLockFiledKey = tarLockMap.entrySet().stream().filter(e -> e.getValue() != null && !e.getValue()).map(Map.Entry::getKey)
                .findFirst();
            if (tarLockFiledKey.isPresent()) {
                String lockMsg = buildLockFailedMsg(tarLockFiledKey.get(), "check_lock_journal_key");
                showLockFailedTips(view, tarLockFiledKey.get(), "check_lock_journal_key");
                return CheckByHandResult.fail(lockMsg);
            }

            //获取银行对账单
            DynamicObjectCollection stateColls = getDynamicObjectColls("cas_bankstatement", stateBillIds);
            //获取银行日记账
            DynamicObjectCollection journalColls = getDynamicObjectColls("cas_bankjournal", journalBillIds);

            // Rebuilds the three references from their ids, so the later steps work the same for
            // UI and no-UI callers.
            DynamicObject orgObj = orgId != null ? buildDynamicObjectById("org", orgId) : null;
            DynamicObject accountBankObj = accountBankId != null ? buildDynamicObjectById("accountbank", accountBankId) : null;
            DynamicObject currencyObj = currencyId != null ? buildDynamicObjectById("currency", currencyId) : null;

            // Holds only the rebuilt references and none of the caller's other params. A null
            // reference leaves its key absent, and getLastBalanceAdjust then reads null.
            Map<String, Object> balanceParams = buildBalanceParams(orgObj, accountBankObj, currencyObj, params);
            /*
             * 期初余额请在允许日期前对账判空，期初余额为空的情况下，不限制对账，期初余额存在时，银行对账单、银行日记账的发生日期应在当前期初日期之后
             */
            String validateMsg = validateBizDate(view, balanceParams, stateColls, journalColls);
            // A non-empty validateMsg means every selected row is dated on or before the latest
            // adjustment, and holds that adjustment's status. Matching is refused unless the org
            // parameter read by checkAdjustByDate is true. A SUBMIT status gets the "submitted"
            // wording; any other status gets the "approved" wording.
            if (!checkAdjustByDate(orgId) && CasHelper.isNotEmpty(validateMsg)) {
                String balanceMsg =
                    String.format(ResManager.loadKDString("余额调节表%s，不允许勾对。", "CheckByHandHelper_8", "fi-cas-business"),
                        BillStatusEnum.SUBMIT.getValue().equals(validateMsg) ? ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin") : ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin"));
                if (view != null) {
                    view.showTipNotification(balanceMsg);
                }
                return CheckByHandResult.fail(balanceMsg);
            }

            // Each map holds "creditamount" and "debitamount" sums, which are zero for an empty
            // side.
            Map<String, BigDecimal> stateAmountMap = amountMap(stateColls);
            Map<String, BigDecimal> journalAmountMap = amountMap(journalColls);

            BigDecimal stateSumCredit = stateAmountMap.get("creditamount");
            BigDecimal stateSumdebit = stateAmountMap.get("debitamount");
            BigDecimal journalSumCredit = journalAmountMap.get("creditamount");
            BigDecimal journalSumdebit = journalAmountMap.get("debitamount");

            /*
             * "1"二清和冲账,要求对账单和日记账方向相反,金额相等,
             * 例:对账单:借 50000,贷0
             * 日记账:借 0,贷50000
             */
            if ("1".equals(checkType) && ((stateSumCredit.compareTo(journalSumdebit) != 0) || (stateSumdebit.compareTo(journalSumCredit) != 0))) {
                String handMsg =
                    ResManager.loadKDString("所选数据不满足金额相等，方向相反。", "CheckByHandHelper_9", "fi-cas-business");
                if (view != null) {
                    view.showTipNotification(handMsg);
                }
                return CheckByHandResult.fail(handMsg);

            }
            // journalSub is debit minus credit and statmSub is credit minus debit, so equal net
            // amounts in opposite directions compare equal.
            BigDecimal journalSub = journalSumdebit.subtract(journalSumCredit);
            BigDecimal statmSub = stateSumCredit.subtract(stateSumdebit);

            /*
             * "2"差额冲账,定义:对账单合计的贷额减借额等于日记账合计的借额减贷额的差额,即要求同向差额相等
             * 如:对账单贷50000借30000 合计20000 日记账借50000贷30000 合计20000
             */
            if ("2".equals(checkType) && (journalSub.compareTo(statmSub) != 0)) {
                logger.info("==========差额勾对，日记账：" + journalSub + ";对账单：" + statmSub);
                String diffMsg =
                    ResManager.loadKDString("所选数据不满足差额相等，方向相反。", "CheckByHandHelper_10", "fi-cas-business");
                if (view != null) {
                    view.showTipNotification(diffMsg);
                }
                return CheckByHandResult.fail(diffMsg);
            }
            /*
             * "3"单边冲账,定义:勾选了对账单时，要求所选对账单收付方向相反,金额相等
             * 未勾选对账单时，要求所选银行日记账收付方向相反,金额相等
             */
            if ("3".equals(checkType)) {
                // When any statement is selected, only the statement sums are tested and the
                // journals are ignored. Statement credit 200 with debit 200 passes. With no
                // statements, the journal sums must balance instead, and two empty sides pass as 0
                // equals 0.
                if (stateBillIds.size() > 0) {
                    if (stateSumCredit.compareTo(stateSumdebit) != 0) {
                        String sglStateMsg =
                            ResManager.loadKDString("所选对账单数据不满足金额相等，方向相反。", "CheckByHandHelper_11", "fi-cas-business");
                        if (view != null) {
                            view.showTipNotification(sglStateMsg);
                        }
                        return CheckByHandResult.fail(sglStateMsg);
                    }
                } else if (journalSumCredit.compareTo(journalSumdebit) != 0) {
                    String sglJournalMsg =
                        ResManager.loadKDString("所选日记账数据不满足金额相等，方向相反。", "CheckByHandHelper_12", "fi-cas-business");
                    if (view != null) {
                        view.showTipNotification(sglJournalMsg);
                    }
                    return CheckByHandResult.fail(sglJournalMsg);
                }
            }
            // The loaded rows reflect the database after locking, so a row matched by another
            // session since the user selected it shows ischeck true here.
            boolean stateIsCheck = stateColls.stream().anyMatch(stateColl -> stateColl.getBoolean("ischeck"));
            boolean journalIsCheck = journalColls.stream().anyMatch(journalColl -> journalColl.getBoolean("ischeck"));
            if ( stateIsCheck || journalIsCheck) {
                String changedMsg = ResManager.loadKDString("当前勾选的银行日记账或银行对账单数据已发生变化，请重新选择。", "CAS-N-638046", "fi-cas-business");
                if ( view != null) {
                    view.showTipNotification(changedMsg);
                    // The needRefresh entry is left in the page cache so the form can reload its
                    // lists.
                    view.getPageCache().put("needRefresh", "true");
                }
                return CheckByHandResult.fail(changedMsg);
            }
            // Starts from a copy of the caller's params, then puts the rebuilt references over any
            // caller entries with the same keys.
            Map<String, Object> insertParams = buildInsertParams(orgObj, accountBankObj, currencyObj, params);
            //插入对账结果
            InsertCheckedResult(stateColls, journalColls, stateSumCredit, stateSumdebit, journalSumCredit, journalSumdebit, stateBillIds, journalBillIds, checkType, view, insertParams);
        } finally {
            // 仅释放当前操作成功加上的锁。
            //批量释放来源单据锁
            if (srcLockMap != null && !srcLockMap.isEmpty()) {
                // Only ids whose request returned true are released, so locks held by other
                // sessions are left alone.
                List<String> lockStatementIds = srcLockMap.entrySet().stream().filter(e -> e.getValue() != null && e.getValue()).map(Map.Entry::getKey).distinct()
                    .collect(Collectors.toList());
                MutexServiceHelper.batchRelease(lockStatementIds, "cas_checkresult", "check_lock_statement_key");
            }
            //批量释放目标单据锁
            if (tarLockMap != null && !tarLockMap.isEmpty()) {
                List<String> lockJournalIds = tarLockMap.entrySet().stream().filter(e -> e.getValue() != null && e.getValue()).map(Map.Entry::getKey).distinct()
                    .collect(Collectors.toList());
                MutexServiceHelper.batchRelease(lockJournalIds, "cas_checkresult", "check_lock_journal_key");

            }

        }
        // Reached only when every check passed and the insert completed without throwing.
        return CheckByHandResult.success();
    }

    /**
     * 从view或params提取组织ID
     */
    private static Long extractOrgId(IFormView view, Map<String, Object> params) {
        // The view takes precedence: when a view is given, params is not consulted even if it
        // holds an org.
        if (view != null) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            return org != null ? org.getLong("id") : null;
        }
        if (params != null) {
            DynamicObject org = (DynamicObject) params.get("org");
            return org != null ? org.getLong("id") : null;
        }
        return null;
    }

    /**
     * 从view或params提取银行账户ID
     */
    private static Long extractAccountBankId(IFormView view, Map<String, Object> params) {
        // Same precedence as extractOrgId: the view first, then params, else null.
        if (view != null) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            DynamicObject accountBank = dataEntity.getDynamicObject("accountbank");
            return accountBank != null ? accountBank.getLong("id") : null;
        }
        if (params != null) {
            DynamicObject accountBank = (DynamicObject) params.get("accountbank");
            return accountBank != null ? accountBank.getLong("id") : null;
        }
        return null;
    }

    /**
     * 从view或params提取币别ID
     */
    private static Long extractCurrencyId(IFormView view, Map<String, Object> params) {
        // Same precedence as extractOrgId: the view first, then params, else null.
        if (view != null) {
            DynamicObject dataEntity = view.getModel().getDataEntity();
            DynamicObject currency = dataEntity.getDynamicObject("currency");
            return currency != null ? currency.getLong("id") : null;
        }
        if (params != null) {
            DynamicObject currency = (DynamicObject) params.get("currency");
            return currency != null ? currency.getLong("id") : null;
        }
        return null;
    }

    /**
     * 根据ID构建DynamicObject
     */
    private static DynamicObject buildDynamicObjectById(String propKey, Long id) {
        String entityKey;
        // Maps the three context keys to their base entity names. Any other key is used directly
        // as the entity name.
        if ("org".equals(propKey)) {
            entityKey = "bos_org";
        } else if ("accountbank".equals(propKey)) {
            entityKey = "bd_accountbanks";
        } else if ("currency".equals(propKey)) {
            entityKey = "bd_currency";
        } else {
            entityKey = propKey;
        }
        return DynamicObjectHelper.wapDynamic(entityKey, id);
    }

    /**
     * 构建期初余额查询参数
     */
    private static Map<String, Object> buildBalanceParams(DynamicObject orgObj, DynamicObject accountBankObj,
            DynamicObject currencyObj, Map<String, Object> originalParams) {
        // Only non-null references are stored, so missing context reaches getLastBalanceAdjust as
        // a null lookup.
        Map<String, Object> balanceParams = new HashMap<>(8);
        if (orgObj != null) {
            balanceParams.put("org", orgObj);
        }
        if (accountBankObj != null) {
            balanceParams.put("accountbank", accountBankObj);
        }
        if (currencyObj != null) {
            balanceParams.put("currency", currencyObj);
        }
        return balanceParams;
    }

    /**
     * 构建插入对账结果的参数
     */
    private static Map<String, Object> buildInsertParams(DynamicObject orgObj, DynamicObject accountBankObj,
            DynamicObject currencyObj, Map<String, Object> originalParams) {
        // putAll runs first so the rebuilt references take precedence over any caller value under
        // the same key.
        Map<String, Object> insertParams = new HashMap<>(8);
        if (originalParams != null) {
            insertParams.putAll(originalParams);
        }
        if (orgObj != null) {
            insertParams.put("org", orgObj);
        }
        if (accountBankObj != null) {
            insertParams.put("accountbank", accountBankObj);
        }
        if (currencyObj != null) {
            insertParams.put("currency", currencyObj);
        }
        return insertParams;
    }

    /**
     * 构建加锁失败时的提示消息
     */
    private static String buildLockFailedMsg(String lockFailedKey, String lockOp) {
        // Stays empty when there is no lock info or no matching bos_user row, giving a message
        // with a blank name.
        String userName = "";
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockFailedKey, "cas_checkresult", lockOp);
        if (lockInfo != null && !lockInfo.isEmpty()) {
            // The lock holder's user id is stored as text under "userid" and is parsed to query
            // that user's name.
            Long userid = Long.valueOf(lockInfo.get("userid"));
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter("id", "=", userid).toArray());
            if (user != null) {
                userName = user.getString("name");
            }
        }
        String msg = ResManager.loadKDString("%1$s正在对当前勾选的银行日记账或银行对账单进行勾对，请稍后再试。", "CAS-W-445137", "fi-cas-business");
        return String.format(msg, userName);
    }

    /**
     * 显示加锁失败提示
     */
    private static void showLockFailedTips(IFormView view, String lockFailedKey, String lockOp) {
        // Without a view nothing is shown. The returned fail result carries the message for no-UI
        // callers.
        if (view != null) {
            String lockMsg = buildLockFailedMsg(lockFailedKey, lockOp);
            view.showTipNotification(lockMsg);
        }
    }

    /**
     * 验证单据日期是否符合期初余额要求
     */
    private static String validateBizDate(IFormView view, Map<String, Object> params,
            DynamicObjectCollection stateColls, DynamicObjectCollection journalColls) {
        // Returns the latest adjustment's billstatus when every selected row is dated on or before
        // its bizdate, otherwise an empty string. Example: adjustment 31 Mar, statements up to 20
        // Mar, no journals, so the status is returned.
        DynamicObject balance = getLastBalanceAdjust(view, params);
        /*
         * 期初余额请在允许日期前对账判空，期初余额为空的情况下，不限制对账，期初余额存在时，银行对账单、银行日记账的发生日期应在当前期初日期之后
         */
        if (balance != null) {
            Date bizDate = balance.getDate("bizdate");
            Date stateDate = null;
            Date journalDate = null;
            for (DynamicObject stateColl : stateColls) {
                // Statements are dated by bizdate while journals are dated by bookdate, in keeping
                // with the fields each query requests.
                Date tempDateState = stateColl.getDate("bizdate");
                stateDate = stateDate == null ? tempDateState : (stateDate.before(tempDateState) ? tempDateState : stateDate);
            }
            for (DynamicObject journalColl : journalColls) {
                Date tempDateJournal = journalColl.getDate("bookdate");
                journalDate = journalDate == null ? tempDateJournal : (journalDate.before(tempDateJournal) ? tempDateJournal : journalDate);
            }
            if ((null != stateDate && null != journalDate && null != bizDate && stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0) ||
                    (null != stateDate && null != bizDate && stateDate.compareTo(bizDate) <= 0 && journalDate == null) ||
                    (null != journalDate && null != bizDate && journalDate.compareTo(bizDate) <= 0 && stateDate == null)) {
                return balance.getString("billstatus");
            }
        }
        return "";
    }

    /**
     * 生成并插入对账结果
     */
    private static void InsertCheckedResult(DynamicObjectCollection stateColls, DynamicObjectCollection journalColls,
            BigDecimal stateSumCredit, BigDecimal stateSumdebit, BigDecimal journalSumCredit, BigDecimal journalSumdebit,
            Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType, IFormView view, Map<String, Object> params) {
        // 数据库处理，开启事物
        try (TXHandle h = TX.required("checkresult_manualcheck")) {
            // Every call creates exactly one result document for all selected rows of both sides.
            DynamicObject checkedResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            // checkByHandWithMsg always supplies a params map, so from that caller the header
            // fields come from params and the view model is not read.
            DynamicObjectHelper.setValue(checkedResult, "accountbank", params == null ? view.getModel().getValue(("accountbank")) : params.get("accountbank"));//银行账户
            DynamicObjectHelper.setValue(checkedResult, "currency", params == null ? view.getModel().getValue("currency") : params.get("currency"));
            DynamicObjectHelper.setValue(checkedResult, "checkType", "byhand");//对账方式
            DynamicObjectHelper.setValue(checkedResult, "company", params == null ? view.getModel().getValue("org") : params.get("org"));
            /*
             * 银行日记账和银行对账单单边金额方向取值
             */
            boolean journalDirection = journalSumCredit.compareTo(BigDecimal.ZERO) != 0;
            boolean stateDirection = stateSumCredit.compareTo(BigDecimal.ZERO) != 0;
            DynamicObjectHelper.setValue(checkedResult, "stateAmount", stateDirection ? stateSumCredit : stateSumdebit);//银行对账单单边金额
            DynamicObjectHelper.setValue(checkedResult, "journalAmount", journalDirection ? journalSumCredit : journalSumdebit);//银行日记账单边金额
            DynamicObjectHelper.setValue(checkedResult, "stateDirection", stateDirection ? "credit" : "debit");//银行对账单方向
            DynamicObjectHelper.setValue(checkedResult, "journalDirection", journalDirection ? "credit" : "debit");//银行日记账方向
            DynamicObjectHelper.setValue(checkedResult, "checkdate", new Date());//对账日期
            DynamicObjectHelper.setValue(checkedResult, "matchruleid", 0);//对账方案
            // A freshly generated string id serves as the batch number, so each manual match gets
            // its own batch.
            DynamicObjectHelper.setValue(checkedResult, "batchno", DBServiceHelper.genStringId());//对账批次

            // 日记账
            int journalSize = journalColls.size();
            // Journal entries are added before statement entries; each entry's bizdate is the
            // journal's bookdate.
            for (int i = 0; i < journalSize; i++) {
                DynamicObject obj = journalColls.get(i);
                // The entry type is looked up from metadata on every pass, and the lookup gives
                // the same type each time.
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(dt);
                entryObject.set("bizdate", obj.getDate("bookdate"));
                entryObject.set("bizobjectid", (obj.getLong("id")));//业务单据的id
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankjournal");
                entryObject.set("org", (obj.getLong("org")));
                entryObject.set("oppunit",  obj.get("oppunit"));//对方单位
                entryObject.set("description", obj.get("description"));//摘要
                entryObject.set("bankcheckflag", obj.get("bankcheckflag_tag"));//银行对账标志
                entryObject.set("settlementnumber", obj.get("settlementnumber"));//结算号
                entryObject.set("pddate", obj.get("pddate"));//生成日期
                entryObject.set("avddate", obj.get("avddate"));//起息日
                entryObject.set("sysdate",obj.get("createtime"));
                entryObject.set("settlementtype",obj.get("settlementtype"));
                entryObject.set("oppacctnumber",obj.get("oppacctnumber"));
                entryObject.set("sourcebillnumber", obj.get("sourcebillnumber"));
                entryObject.set("ischeck", "1");//是否勾对
                // Prefixes the journal's source with "0" by string concatenation, so a source of
                // "1" is stored as "01".
                entryObject.set("source", "0"+obj.get("source"));//记账来源
                entryObject.set("cashier", obj.get("cashier"));

                // Extension fields of the result entry are copied by name from the journal row.
                // getField adds those same names to the journal query, so obj.get(p) finds them.
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
                if (props.size() > 0) {
                    props.forEach(p -> entryObject.set(p, obj.get(p)));
                }
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            // 银行对账单
            int stateSize = stateColls.size();
            // Statement entries copy no extension fields. The statement's oppaccountnumber goes
            // into the entry's oppacctnumber, and source is copied unchanged.
            for (int i = 0; i < stateSize; i++) {
                DynamicObject obj = stateColls.get(i);
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(dt);
                entryObject.set("bizdate", obj.getDate("bizdate"));
                entryObject.set("bizobjectid", (obj.getLong("id")));
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankstatement");
                entryObject.set("org", (obj.getLong("org")));
                entryObject.set("oppunit", obj.get("oppunit"));
                entryObject.set("description", obj.get("description"));
                entryObject.set("bankcheckflag", obj.get("bankcheckflag"));
                entryObject.set("settlementnumber", obj.get("settlementnumber"));


                entryObject.set("vouchernumber", obj.get("vouchernumber"));//凭证编号
                entryObject.set("settlementtype", obj.get("settlementtype"));//结算方式
                entryObject.set("oppacctnumber", obj.get("oppaccountnumber"));//对方账号
                entryObject.set("balanceamt", obj.get("balanceamt"));//余额
                entryObject.set("tradenumber", obj.get("tradenumber"));//交易流水号
                entryObject.set("bankvouvherno", obj.get("bankvouvherno"));
                entryObject.set("bankdetailno", obj.get("bankdetailno"));


                entryObject.set("ischeck", "1");
                entryObject.set("source", obj.get("source"));
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            try {
                // Saves the result, then marks both sides as matched, then writes the
                // statement-to-journal links, all in this transaction.
                SaveServiceHelper.save(new DynamicObject[] {checkedResult});
                //更新对账标志
                if (stateBillIds != null && stateBillIds.size() > 0) {
                    String stateStr = "update t_cas_bankstatement set fischeck=1 where fid in " + StringUtils.setToString(stateBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateStr, new Object[0]);
                }
                if (journalBillIds != null && journalBillIds.size() > 0) {
                    String journalStr = "update t_cas_bankjournal set fischeck=1 where fid in " + StringUtils.setToString(journalBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalStr, new Object[0]);
                }
                // 写入对账单与日记账的关联关系
                if (stateBillIds != null && journalBillIds != null) {
                    // Runs whenever both sets are non-null, including a type "3" match where one
                    // set is empty.
                    HandLinkBillHelper.bankStatementWritBankJournal(stateBillIds, journalBillIds);
                }
            } catch (Exception exception) {
                // Rolls back the save, flag updates and links, logs the cause and rethrows, so the
                // caller's finally still releases the locks.
                h.markRollback();
                logger.error("手工对账抛异常：", exception);
                throw new KDException(exception, BosErrorCode.systemError, new Object[0]);
            }
        }
    }

    private static DynamicObjectCollection getDynamicObjectColls(String name, Set<Long> billIds) {
        // The same id filter serves both entities. Only journal queries add bankcheckflag_tag,
        // which becomes the entry's bank check flag.
        QFilter journalBillFilter = new QFilter("id", "in", billIds);
        DynamicObjectCollection colls = null;
        if ("cas_bankjournal".equals(name)) {
            colls = QueryServiceHelper.query(name, "id,org,accountbank,currency,bizdate,creditamount,debitamount,"
                            + "oppunit,description,bankcheckflag,bankcheckflag_tag,settlementnumber,settlementtype,ischeck,source"
                    + CheckByHandHelper.getField(name), journalBillFilter.toArray());
        } else {
            colls = QueryServiceHelper.query(name, "id,org,accountbank,currency,bizdate,creditamount,debitamount,"
                            + "oppunit,description,bankcheckflag,settlementnumber,settlementtype,ischeck,source"
                    + CheckByHandHelper.getField(name), journalBillFilter.toArray());
        }
        return colls;
    }

    /**
     * For journals, appends the extension field names of the result entry so InsertCheckedResult
     * can copy them. Statements get a fixed list of extra fields, and any other entity gets none.
     */
    private static String getField(String entityName) {
        if ("cas_bankjournal".equals(entityName)) {
            //日记账附加查询字段，含对账结果分录的扩展字段
            String field = ",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate";
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_checkedresult").findProperty("entry");
            DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if (props.size() > 0) {
                field += "," + String.join(",", props);
            }
            return field;
        } else if ("cas_bankstatement".equals(entityName)) {
            return ",ratesdate,bankvouvherno,bankdetailno,tradenumber,oppaccountnumber,balanceamt,vouchernumber";
        }
        return "";
    }

    /**
     * 获取金额总和
     *
     * @param colls 对象集合
     * @return 各自金额集合
     */
    private static Map<String, BigDecimal> amountMap(DynamicObjectCollection colls) {
        // Starts from zero, so an empty collection yields zero sums and the later compareTo calls
        // still work.
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal sumCredit = BigDecimal.ZERO;
        BigDecimal sumdebit = BigDecimal.ZERO;
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject journal = colls.get(i);
            sumCredit = sumCredit.add(journal.getBigDecimal("creditamount"));
            sumdebit = sumdebit.add(journal.getBigDecimal("debitamount"));
        }
        map.put("creditamount", sumCredit);
        map.put("debitamount", sumdebit);
        return map;
    }

    /**
     * Casts the model value for the key to DynamicObject, and returns null when the field is
     * empty.
     */
    private static DynamicObject getValue(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        if (value != null) {
            return (DynamicObject) value;
        }
        return null;
    }

    /**
     * Reads the org's boolean system parameter "cs095". In checkByHandWithMsg, true lets matching
     * go ahead even when every selected date is on or before the latest adjustment.
     */
    public static boolean checkAdjustByDate( Long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, "cs095");
    }

}
