/*
 * Fills the draft (bill of exchange) fields of receipt bills from matching receivable draft
 * records and locks the amounts of the drafts it links. fillDraft picks bills whose org parameter
 * cs123 is on and that pass needFillDraft. It then submits and audits any pending receivable
 * drafts with those numbers, finds a unique matching draft per bill through getDraftFilter, adds
 * draft entries, and builds one DraftLockInfo per bill. When saving, it saves the bills, calls
 * DraftLockServiceHelper.releaseOrLockDraft, and writes the returned log ids back through
 * updateEntryLogIds. The two filter builders apply the same candidate rules; they differ only in
 * where the receipt bill's header data comes from.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.paysche.bean.DraftAmountLockSubInfo;
import kd.fi.cas.business.paysche.bean.DraftLockInfo;
import kd.fi.cas.business.paysche.bean.LockResult;
import kd.fi.cas.business.paysche.serive.DraftLockServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.LogBizStatusEnum;
import kd.fi.cas.enums.LogBizTypeEnum;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.MultiBaseDataHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.commons.lang3.StringUtils;

/**
 * 收款单填充票据信息
 *
 */
public class RecDraftHelper {

    private static final Log logger = LogFactory.getLog(RecDraftHelper.class);
    /**
     * Batch size used only by the id-based fillDraft overload. It is static but not final, so it
     * is shared by every caller.
     */
    private static int BATCHNUM = 100;

    /**
     *
     * @param isSave  true save false不保存数据
     */
    public static List<DynamicObject> fillDraft(DynamicObject[] recBills, boolean isSave) {
        // Returned list. It stays empty when no bill qualifies, and otherwise ends up holding
        // exactly the bills that got a draft.
        List<DynamicObject> allFillRecBills = new ArrayList<>(8);
        //过滤出需要填充的收付款单
        Set<Long> totalOrgPks = Arrays.stream(recBills).map(o -> o.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // The result is keyed by the org id as a String, which is why the lookup below uses
        // getString("id") rather than getLong.
        Map<String, Map<String, Object>> params = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(totalOrgPks));
        List<DynamicObject> needFillDraftBills = new ArrayList<>(recBills.length);
        List<String> settletnumbers = new ArrayList<>(recBills.length);
        for (DynamicObject recBill : recBills) {
            //系统参数cs123控制是否填充票据
            Map orgParams = params.get(recBill.getDynamicObject("org").getString("id"));
            boolean isCS123 = false;
            if (EmptyUtil.isNoEmpty(orgParams)) {
                isCS123 = SystemParameterHelper.getBoolean(orgParams.get("cs123"));
            }
            // Both gates must pass: the per-org cs123 flag, then needFillDraft's settlement-type,
            // empty-draft, number and CDM-parameter checks. An org with no parameter map counts as
            // cs123 off.
            if (isCS123 && needFillDraft(recBill)) {
                needFillDraftBills.add(recBill);
                // Settlement numbers are collected in the same order as the bills, and they are
                // only used for the pending-draft query below.
                settletnumbers.add(recBill.getString("settletnumber"));
            }
        }
        if (needFillDraftBills.size() <= 0) {
            logger.info("needFillDraftBills is null");
            return allFillRecBills;
        }
        //已暂存和已提交的应收票据先提交、审核
        DynamicObjectCollection receivablebills = QueryServiceHelper.query("cdm_receivablebill", "id,billstatus",
                new QFilter[]{
                        new QFilter("draftbillno", "in", settletnumbers),
                        new QFilter("billstatus", "in", new String[]{BillStatusEnum.SAVE.getValue(),BillStatusEnum.SUBMIT.getValue()}),
                        new QFilter("rptype", "=", "receivebill")
                });
        if (receivablebills.size() > 0) {
            // Only drafts still in SAVE status need a submit before audit. Drafts already in
            // SUBMIT skip straight to the audit below.
            List<Object> saveBillIds = receivablebills.stream().filter(rec -> BillStatusEnum.SAVE.getValue().equals(rec.getString("billstatus"))).map(rec -> rec.getLong("id")).collect(Collectors.toList());
            OperateOption create = OperateOption.create();
            create.setVariableValue("ishasright", "true");
            if (saveBillIds.size() > 0) {
                // Submit runs first so that saved drafts reach submitted status before the audit
                // call covers every queried id. The result is not inspected, so a draft that fails
                // to submit or audit simply won't pass the AUDIT status filter in getDraftFilter
                // later.
                OperateServiceHelper.execOperateWithoutThrow("submit", "cdm_receivablebill", saveBillIds.toArray(), create);
            }
            // Includes the ids that were just submitted, because receivablebills was read before
            // the submit and still holds both groups.
            List<Object> submitBillIds = receivablebills.stream().map(rec -> rec.getLong("id")).collect(Collectors.toList());
            OperateServiceHelper.execOperateWithoutThrow("audit", "cdm_receivablebill", submitBillIds.toArray(), create);
        }
        //过滤出能填充商票的收付款单
        Set<String> settletnumberSet = new HashSet<>(needFillDraftBills.size());
        List<DynamicObject> fillRecBills = new ArrayList<>(needFillDraftBills.size());
        //票据锁定信息
        List<DraftLockInfo> saveDraftAmountLockInfos = new ArrayList<>(10);
        // 3、遍历所有需要填充票据的收付款单单据：
        for (DynamicObject recBill : needFillDraftBills) {
            String settletNumber = recBill.getString("settletnumber");
            //查询票据金额和结算金额一致并且未被下推关联的票据
            QFilter otherFilter = new QFilter("draftbillno","=",settletNumber);
            // Exact amount match. For example, a bill with actrecamt 5000 matches only a draft
            // whose availableamount is 5000. A partly used draft with 3000 left is not picked.
            otherFilter.and(new QFilter("availableamount","=",recBill.getBigDecimal("actrecamt")));
            // getDraftFilter reloads the bill from the database by its primary key, so org,
            // currency, settletype and payername come from the stored bill, not from unsaved
            // in-memory changes.
            QFilter draftFilter = getDraftFilter(recBill.getPkValue(),null, otherFilter);
            DynamicObjectCollection recDraftBills = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{draftFilter});
            //只有找到唯一的票据才自动填充票据信息
            if (recDraftBills != null && recDraftBills.size() == 1 && !settletnumberSet.contains(settletNumber)) {
                settletnumberSet.add(settletNumber);
                List<Long> draftIdList = recDraftBills.stream().map(draft -> draft.getLong("id")).collect(Collectors.toList());
                // The draft is loaded with the cdm_payandrecdraft_f7 entity type, because that is
                // the base data the draftbill multi-value field refers to.
                DynamicObject[] draftData = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
                DynamicObjectCollection draftDataColl = MultiBaseDataHelper.generateMultiPropValue(recBill, "draftbill", draftData);
                recBill.set("draftbill", draftDataColl);
                // 将票据信息带出到收款单票据信息分录上
                DynamicObjectCollection entrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                // Ids of drafts that already have an entry on this bill, used so the loop below
                // never adds a second entry for the same draft.
                Set<Long> draftInfoIdSet = new HashSet<>(16);
                if (EmptyUtil.isNoEmpty(entrys)){
                    Set<Long> collect = entrys.stream().map(e -> e.getDynamicObject("draftbillinfo").getLong("id")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(collect)){
                        draftInfoIdSet.addAll(collect);
                    }
                }
                for (DynamicObject newDraft : draftDataColl) {
                    DynamicObject fbasedataid = newDraft.getDynamicObject("fbasedataid");
                    if (EmptyUtil.isNoEmpty(fbasedataid)){
                        if (!draftInfoIdSet.contains(fbasedataid.getLong("id"))) {
                            // A new entry takes the draft's full available amount as the
                            // transaction amount, its currency and its reference, with
                            // srcbillindex 0.
                            DynamicObject cas_draftinfo = entrys.addNew();
                            cas_draftinfo.set("transamount", fbasedataid.getBigDecimal("availableamount"));
                            cas_draftinfo.set("recbillcurrency", fbasedataid.getDynamicObject("currency").getLong("id"));
                            cas_draftinfo.set("draftbillinfo", fbasedataid);
                            cas_draftinfo.set("srcbillindex", 0);
                        }
                    }
                }

                fillRecBills.add(recBill);
                // 准备票据交易锁定记录：
                Set<Long> draftBillIds = draftDataColl.stream().map(v -> v.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_payandrecdraft_f7", "id,availableamount", new QFilter[]{new QFilter("id", "in", draftBillIds)});
                HashMap<Long, BigDecimal> draftIdAvailableAmountMap = draftBills.stream().collect(Collectors.toMap(v -> v.getLong("id"), o -> o.getBigDecimal("availableamount"),(o1, o2)->o1,HashMap::new));
                long recBillId = recBill.getLong("id");
                // 组装对接对象信息
                String dataTypeStr = recBill.getDataEntityType().getName();
                DynamicObjectCollection draftInfoEntrys = recBill.getDynamicObjectCollection("cas_draftinfo");
                // When several entries point to the same draft, the merge keeps the first entry's
                // amount; the log-id map below does the same.
                HashMap<Long, BigDecimal> draftIdTranAmountAmountMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"),(o1, o2)->o1,HashMap::new));
                HashMap<Long, Long> draftIdLogIdMap = draftInfoEntrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"),(o1, o2)->o1,HashMap::new));
                List<DraftAmountLockSubInfo> draftAmountLockInfoList = new ArrayList<>(8);
                //处理平台锁票据记录数据
                DraftLockInfo draftLockInfo = new DraftLockInfo();
                draftLockInfo.setSourceBillType(dataTypeStr);
                draftLockInfo.setBizBillNo(recBill.getString("billno"));
                draftLockInfo.setSourceBillId(recBillId);
                //封装参数
                for (Long lockDraftId : draftBillIds) {
                    DraftAmountLockSubInfo draftAmountLockInfo = new DraftAmountLockSubInfo();
                    draftAmountLockInfo.setBillId(lockDraftId);
                    // A draft missing from the query gets an available amount of 0. If it also has
                    // no entry, its deal amount is 0 and it is left out of the lock.
                    BigDecimal availableAmount = draftIdAvailableAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdAvailableAmountMap.get(lockDraftId);
                    // The entry's transamount wins when present, otherwise the queried available
                    // amount. For example, an entry of 800 on a draft with 1000 available locks
                    // 800.
                    BigDecimal transAmount = draftIdTranAmountAmountMap.get(lockDraftId) == null ? availableAmount : draftIdTranAmountAmountMap.get(lockDraftId);
                    draftAmountLockInfo.setDealAmount(transAmount);
                    // A log id of 0 marks an entry that has no draft log yet. updateEntryLogIds
                    // fills the real id after locking.
                    Long billLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                    draftAmountLockInfo.setBillLogId(billLogId);
                    draftAmountLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                    draftAmountLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                    // Only positive amounts are locked. A draft with a zero deal amount produces
                    // no sub-record, and a bill with no sub-records produces no DraftLockInfo.
                    if (transAmount.compareTo(BigDecimal.ZERO) > 0) {
                        draftAmountLockInfoList.add(draftAmountLockInfo);
                    }
                }
                if (EmptyUtil.isNoEmpty(draftAmountLockInfoList) && draftAmountLockInfoList.size() > 0) {
                    draftLockInfo.getLockSubInfoList().addAll(draftAmountLockInfoList);
                    saveDraftAmountLockInfos.add(draftLockInfo);
                }
            }
        }
        // 保存数据的收付单暂存锁定
        if (isSave && fillRecBills.size() > 0) {
            // Bills are saved before the lock call, so the lock request refers to bills already
            // persisted in the same order.
            SaveServiceHelper.save(fillRecBills.toArray(new DynamicObject[0]));
        }
        try {
            List<LockResult> lockResults = new ArrayList<>(10);
            // 保存数据的锁定
            if (isSave && !CollectionUtils.isEmpty(saveDraftAmountLockInfos)){
                // 保存锁定票据保存单据
                logger.info("RecDraftHelper lockBillsByLog is start,{}", ToStringBuilder.reflectionToString(saveDraftAmountLockInfos, ToStringStyle.SHORT_PREFIX_STYLE));
                DraftLockServiceHelper draftLockServiceHelper = new DraftLockServiceHelper();
                lockResults = draftLockServiceHelper.releaseOrLockDraft(saveDraftAmountLockInfos);
                logger.info("RecDraftHelper lockBillsByLog is end,{}", ToStringBuilder.reflectionToString(lockResults, ToStringStyle.SHORT_PREFIX_STYLE));
            }
            if (!EmptyUtil.isEmpty(lockResults)) {
                // Every candidate bill is passed. updateEntryLogIds changes only bills that have a
                // lock result under their own id, and update then writes the new log ids.
                DynamicObject[] dataEntities = needFillDraftBills.toArray(new DynamicObject[0]);
                for (DynamicObject data : dataEntities) {
                    updateEntryLogIds(lockResults, data);
                }
                //更新日志锁定分录Id
                SaveServiceHelper.update(dataEntities);
            }
        } catch (Exception e) {
            logger.error("RecDraftHelper tx-> has error:", e);
            // The error is logged and rethrown unchanged. The save above already ran before this
            // block.
            throw e;
        }
        // Bills for which no unique draft was found are not returned, even though they were
        // candidates.
        allFillRecBills.addAll(fillRecBills);
        return allFillRecBills;
    }

    /**
     *
     * @param isSave true 填充完数据后保存数据。false 填充完数据后不保存数据
     */
    @SdkDeprecated
    public static List<DynamicObject> fillDraft(Object[] totalRecPks, boolean isSave) {
        // Splits the ids into batches of BATCHNUM. For example, 250 ids load as batches of 100,
        // 100 and 50, and each batch runs the array overload with the same isSave flag.
        List<Object> recBillList = Arrays.stream(totalRecPks).collect(Collectors.toList());
        logger.info("fillDraft is start and size is:{}",totalRecPks.length);
        List<List<Object>> recIdLists = Lists.partition(recBillList, BATCHNUM);
        logger.info("recIdLists size is:{}",recIdLists.size());
        List<DynamicObject> allFillRecBills = new ArrayList<>(8);
        for (List<Object> recPks : recIdLists) {
            // Each batch is loaded fully as cas_recbill, so the array overload gets the org,
            // settletype, draftbill and cas_draftinfo data it reads.
            DynamicObject[] recBills = BusinessDataServiceHelper.load(recPks.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("cas_recbill"));
            allFillRecBills.addAll(fillDraft(recBills, isSave));
        }
        return allFillRecBills;
    }

    /**
     * Copies the draft log ids returned by the lock service into the draftbilllogid field of the
     * bill's cas_draftinfo entries.
     */
    private static void updateEntryLogIds(List<LockResult> lockResults,DynamicObject data){
        if (!EmptyUtil.isEmpty(lockResults)) {
            // 按源单ID存储锁定结果
            Map<Long, LockResult> recIdAndDyMap = lockResults.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getSourceBillId())).collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            //回写日志分录Id
            if (EmptyUtil.isNoEmpty(recIdAndDyMap)) {
                long recBillId = data.getLong("id");
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("cas_draftinfo");
                for (DynamicObject entry : entrys) {
                    Long draftBillId = entry.getDynamicObject("draftbillinfo").getLong("id");
                    // Every entry of the bill is looked up under the same bill id, so one lock
                    // result serves all of the bill's entries.
                    LockResult lockResult = recIdAndDyMap.get(recBillId);
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        // The id is written only when the lock succeeded and the result maps this
                        // entry's draft. Otherwise the entry keeps its current log id.
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            entry.set("draftbilllogid", String.valueOf(billLogId));
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据活动的业务场景，推算对应的票据
     *
     * @param selectedDraftIds 已选择的票据ID，不受业务场景影响
     */
    public static QFilter getDraftFilter(Object recBillId, List<Long> selectedDraftIds, QFilter otherFilter) {
        // Only org, currency, settletype and payername are loaded. The bill must exist, and its
        // org and currency must be set, or the calls below throw.
        DynamicObject recBillData = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", "org,currency,settletype,payername");
        DynamicObject org = (DynamicObject) recBillData.get("org");
        DynamicObject currency = (DynamicObject) recBillData.get("currency");
        Object settleType = recBillData.get("settletype");
        String payername = recBillData.getString("payername");
        //单据状态为“审核”的票据
        QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        // The draft's delivername must equal the bill's payer name exactly.
        billHandleFilter.and(new QFilter("delivername", "=", payername));
        //判断对应票据状态，允许状态为空时返回空
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Reads the CDM app parameter noticeclaimallowstatus for the bill's org. It is treated as
        // a comma-separated list of allowed draft statuses.
        String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
        List<String> draftBillStatusList = new ArrayList<>();
        if (EmptyUtil.isNotEmpty(noticeClaimAllowStatus)) {
            // Blank items between commas are skipped. For example, "A,,B" gives the list [A, B].
            List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
            for (String allowStatus : allowStatusList) {
                if (!EmptyUtil.isEmpty(allowStatus)) {
                    draftBillStatusList.add(allowStatus);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(draftBillStatusList)) {
            billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
        } else {
            // An empty list pins the query to id 0, so no candidate draft is returned instead of
            // the status condition being dropped.
            billHandleFilter.and(new QFilter("id", "=", 0L));
        }

        billHandleFilter.and(new QFilter("source", "!=", "cas"));
        billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
        billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
        billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        billHandleFilter.and(new QFilter("availableamount", ">", 0));
        // Without a settlement type, drafts of every draft bill type stay eligible. With one,
        // DraftHelper.getBillTypeIdList limits the types.
        if (settleType != null) {
            DynamicObject settleTypeObj = (DynamicObject) settleType;
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }

        if (otherFilter != null) {
            // The caller's extra condition is ANDed last. fillDraft uses it for the draft number
            // and amount match.
            billHandleFilter.and(otherFilter);
        }

        DynamicObjectCollection billHandleDataArr = QueryServiceHelper.query("cdm_receivablebill", "id,claimnoticebillno,availableamount,amount", new QFilter[]{billHandleFilter});

        // Three checks in memory after the query: RecBillHepler.existsRecBill must be false, the
        // claim notice number must be empty, and the available amount must equal the face amount.
        // For example, a draft of 1000 with 600 available is dropped.
        List<Object> billIdList = billHandleDataArr.stream().filter(i -> !RecBillHepler.existsRecBill(i.getLong("id")))
                .filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                .filter(o -> o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0)
                .map(i -> i.get("id")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", billIdList);
        if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
            // Already selected ids are ORed in, so they stay selectable even when they fail every
            // rule above.
            qFilter.or(new QFilter("id", "in", selectedDraftIds));
        }

        return qFilter;
    }
    /**
     * 实际收款单中获取票据
     *
     * @param selectedDraftIds 已选择的票据ID，不受业务场景影响
     */
    public static QFilter getDraftFilterByCasRecBill(DynamicObject recBillData, List<Long> selectedDraftIds, QFilter otherFilter) {
        DynamicObject org = (DynamicObject) recBillData.get("org");
        DynamicObject currency = (DynamicObject) recBillData.get("currency");
        Object settleType = recBillData.get("settletype");
        String payername = recBillData.getString("payername");
        //单据状态为“审核”的票据
        QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
        billHandleFilter.and(new QFilter("delivername", "=", payername));
        //判断对应票据状态，允许状态为空时返回空
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // Same per-org noticeclaimallowstatus list as getDraftFilter. An empty or blank value
        // matches no drafts.
        String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"), "noticeclaimallowstatus");
        List<String> draftBillStatusList = new ArrayList<>();
        if (EmptyUtil.isNotEmpty(noticeClaimAllowStatus)) {
            List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
            for (String allowStatus : allowStatusList) {
                if (!EmptyUtil.isEmpty(allowStatus)) {
                    draftBillStatusList.add(allowStatus);
                }
            }
        }
        if (EmptyUtil.isNoEmpty(draftBillStatusList)) {
            billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));
        } else {
            // Keeps the query empty when no status is allowed, in the same way as getDraftFilter.
            billHandleFilter.and(new QFilter("id", "=", 0L));
        }

        billHandleFilter.and(new QFilter("source", "!=", "cas"));
        billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
        billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
        billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
        billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        billHandleFilter.and(new QFilter("availableamount", ">", 0));
        if (settleType != null) {
            DynamicObject settleTypeObj = (DynamicObject) settleType;
            List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(), settleTypeObj.getString("settlementtype"));
            billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
        }

        if (otherFilter != null) {
            billHandleFilter.and(otherFilter);
        }

        DynamicObjectCollection billHandleDataArr = QueryServiceHelper.query("cdm_receivablebill", "id,claimnoticebillno,availableamount,amount", new QFilter[]{billHandleFilter});

        // Applies the same in-memory filters: no existing receipt bill per
        // RecBillHepler.existsRecBill, no claim notice number, and a draft that is still whole.
        List<Object> billIdList = billHandleDataArr.stream().filter(i -> !RecBillHepler.existsRecBill(i.getLong("id")))
                .filter(x -> EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                .filter(o -> o.getBigDecimal("availableamount").compareTo(o.getBigDecimal("amount")) == 0)
                .map(i -> i.get("id")).collect(Collectors.toList());

        QFilter qFilter = new QFilter("id", "in", billIdList);
        // Selected ids bypass the rules, so a draft the user already chose still appears in the
        // result.
        if (selectedDraftIds != null && selectedDraftIds.size() > 0) {
            qFilter.or(new QFilter("id", "in", selectedDraftIds));
        }

        return qFilter;
    }

    /**
     * Decides whether one receipt bill is eligible for automatic draft filling. It is used by
     * fillDraft after that method's cs123 check.
     */
    public static boolean needFillDraft(DynamicObject recBillData) {
        // Reads settlementtype through the settletype reference. It is null when the bill has no
        // settlement type, and then the method returns false.
        Object settlementType = recBillData.get(String.join(".", "settletype", "settlementtype"));
        // draftbill must be a non-null collection. A bill that already links any draft is never
        // refilled.
        DynamicObjectCollection draftBillColl = recBillData.getDynamicObjectCollection("draftbill");
        String settletnumber = recBillData.getString("settletnumber");
        //只有当没有关联票据，且结算方式为票据类，且票据号码已填写时才需要填充
        if (("1".equals(settlementType)
                || "2".equals(settlementType)
                || "5".equals(settlementType)
                || "6".equals(settlementType))
                && (draftBillColl.size() == 0 && StringUtils.isNotBlank(settletnumber))) {

            //匹配对应的票据类型并获取对应的CDM参数
            String type = "";
            // settlementType can't be null here, since it matched one of the four codes. That also
            // means type always receives one of the three parameter names.
            switch (settlementType.toString()) {
                case "6":
                    //银行承兑汇票
                case "5":
                    //商业承兑汇票
                    type = "isdraft";
                    break;
                case "1":
                    //支票
                    type = "ischeck";
                    break;
                case "2":
                    // 本票
                    type = "ispromissorynote";
                    break;
            }
            // The CDM parameter is read for the bill's org, so the same settlement type can be
            // enabled for one org and disabled for another.
            boolean isParamOpen = SystemParameterHelper.getCdmParameterBoolean(recBillData.getDynamicObject("org").getLong("id"), type);

            if (isParamOpen) {
                return true;
            }
        }
        return false;
    }
}
