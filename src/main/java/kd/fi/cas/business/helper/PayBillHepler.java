/*
 * Static routines for payment bills. dealReverse saves a copy of a bill with every amount negated
 * and, when the original already has bank journal rows, books the copy as well. A group of methods
 * decides whether a bill is settled by letter of credit and queues realtime write-back tasks to
 * lc_arrival, or writes back to the letter of credit on save and delete. isNeedBookJournal decides
 * per bill whether a bank journal entry is needed. The fill methods complete the payee account,
 * the payee bank and the bank details before submit. The only shared state is the static journal
 * adapter and the fixed set of write-back operations.
 */
package kd.fi.cas.business.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.arap.ArApSettleRecordCheck;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.PaymentBillBookJournalBuilder;
import kd.fi.cas.business.service.LetterCreditService;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskConsumer;
import kd.fi.cas.business.writeback.WriteBackTaskHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.info.WriteBackTaskInfo;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.annotation.SdkDeprecated;

public class PayBillHepler {
    /**
     * One adapter is shared by every dealReverse call. It validates the reversed copy and then
     * books it to the bank journal.
     */
    private static JournalServiceAdapter journalServiceAdapter = new JournalServiceAdapter();
    private static final Log logger = LogFactory.getLog(PayBillHepler.class);

    /**
     * closedCallBack compares the closing action id with this key, so only the return of the
     * credit selection starts the letter-of-credit linking and the pay operation.
     */
    public static final String KEY_CALLBACK_SELECTCREDIT = "CALLBACK_SELECTCREDIT";

    /**
     * For these operations the task sent to lc_arrival carries no bill data. For any other
     * operation the payment bill itself is passed under the key "info".
     */
    private static final Set<WriteBackOperateEnum> LC_ARRIVAL_WB_OPS =
            Sets.newHashSet(WriteBackOperateEnum.DELETE, WriteBackOperateEnum.PAY,
                    WriteBackOperateEnum.CANCELPAY, WriteBackOperateEnum.CHARGEBACK);

    /**
     * 处理冲销：生成金额取反的付款单
     * @param payBill
     */
    public static DynamicObject dealReverse(DynamicObject payBill) {

        //保存原来的业务单据
        payBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        // The original is saved with the HOTEDBILL mark before it is cloned. The saved original
        // therefore keeps that mark, and the copy is switched to HOTBILL further down.
        SaveServiceHelper.save(new DynamicObject[]{payBill});

        //获取复制对象
        DynamicObject newPayBill = (DynamicObject)OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
        // The clone's header amounts are negated so the two bills cancel each other; for example,
        // actpayamt 100.00 becomes -100.00 and the pair sums to zero. The copy goes straight to
        // the paid status instead of passing through the normal flow.
        newPayBill.set("actpayamt", newPayBill.getBigDecimal("actpayamt").negate());
        newPayBill.set("fee", newPayBill.getBigDecimal("fee").negate());
        newPayBill.set("localamt", newPayBill.getBigDecimal("localamt").negate());
        newPayBill.set("dpamt", newPayBill.getBigDecimal("dpamt").negate());
        newPayBill.set("dplocalamt", newPayBill.getBigDecimal("dplocalamt").negate());
        newPayBill.set("billstatus", BillStatusEnum.PAY.getValue());
        // The number comes from the coding rule for cas_paybill. When no rule produces one, the
        // current time formatted as a 14-digit yyyyMMddHHmmss string is used instead.
        String generateNumber = CodeRuleHelper.generateNumber("cas_paybill", newPayBill, null, null);
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newPayBill.set("billno", generateNumber);
        newPayBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        // The voucher flag is cleared, so the copy does not inherit the original's voucher state.
        newPayBill.set("isvoucher", null);
        DynamicObjectCollection entrys = newPayBill.getDynamicObjectCollection("entry");
        // Every entry amount is negated. Settled is reset to zero and unsettled is taken from the
        // payable, which has already been negated at this point; for example, payable 50 becomes
        // -50, unsettled becomes -50 and settled becomes 0.
        entrys.forEach(entry -> {
            entry.set("e_payableamt", entry.getBigDecimal("e_payableamt").negate());
            entry.set("e_payablelocamt", entry.getBigDecimal("e_payablelocamt").negate());
            entry.set("e_discountamt", entry.getBigDecimal("e_discountamt").negate());
            entry.set("e_discountlocamt", entry.getBigDecimal("e_discountlocamt").negate());
            entry.set("e_actamt", entry.getBigDecimal("e_actamt").negate());
            entry.set("e_localamt", entry.getBigDecimal("e_localamt").negate());
            entry.set("e_lockamt", entry.getBigDecimal("e_lockamt").negate());
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").negate());
            entry.set("e_settledamt", BigDecimal.ZERO);
            entry.set("e_unsettledamt", entry.getBigDecimal("e_payableamt"));
        });
        // The source fields point the copy back to the original's primary key, so the reversal can
        // be traced to the bill it reverses.
        newPayBill.set("sourcebilltype", "cas_paybill");
        newPayBill.set("sourcebillid", String.valueOf(payBill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{newPayBill});

        // The flag defaults to true, so a bill without an org still goes on to the journal check.
        // An org decides through its bill-book-journal system parameter.
        boolean isBillBook = true;
        DynamicObject org = newPayBill.getDynamicObject("org");
        if (org != null) {
            isBillBook = SystemParameterHelper.isBillBookJournal(org.getLong("id"));
        }
        if(!isBillBook) {
            return newPayBill;
        } else {
            // The query looks for bank journal rows whose source is the original bill. Only when
            // such rows exist is the copy validated and then booked, in that order, so the
            // reversal mirrors the original's journal state.
            QFilter filter = new QFilter("sourcebilltype", "=", "cas_paybill").and("sourcebillid", "=", Long.parseLong(payBill.getString("id")));
            boolean exists = QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{filter});
            //原单已存在流水时，新单同样记账
            if (exists) {
                journalServiceAdapter.validateBook(new PaymentBillBookJournalBuilder(), newPayBill);
                journalServiceAdapter.book(newPayBill);
            }
            return newPayBill;
        }
    }

    /**
     * 判断结算方式是否是信用证结算方式
     * @param settleType
     * @return
     */
    public static boolean isCreditSettlement(DynamicObject settleType) {
        // This is the credit case of the typed check below: true when the settle type's
        // settlementtype equals the CREDIT value.
        return isLCSettlement(settleType, SettleMentTypeEnum.CREDIT);
    }

    /**
     * 判断结算方式的结算类型是否为指定类型
     * @param settleType
     * @return
     */
    public static boolean isLCSettlement(DynamicObject settleType, SettleMentTypeEnum typeEnum) {
        // A null or empty settle type gives false. Any exception while reading the field is logged
        // and turned into false, so callers never receive an exception from this check.
        try {
            return EmptyUtil.isNoEmpty(settleType) && typeEnum.getValue().equals(settleType.getString("settlementtype"));
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * 根据结算方式、结算单号 判断是否是信用证结算
     * @param payBill
     * @return
     */
    public static boolean isLCSettlement(DynamicObject payBill) {
        // When the bill's entity has no settletype property, the bill is never treated as a
        // letter-of-credit settlement.
        if (!payBill.containsProperty("settletype")) {
            return false;
        }
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        String settleNumber = payBill.getString("settletnumber");
        String sourceBillType = payBill.getString("sourcebilltype");
        // Bills generated from lc_arrival answer false here even when they use credit settlement.
        // The write-back callers add an explicit lc_arrival source test for that case.
        if ("lc_arrival".equals(sourceBillType)) {
            return false;
        }
        // Both conditions are required: a credit-type settlement and a non-empty settlement
        // number.
        return isCreditSettlement(settleType) && StringUtils.isNotEmpty(settleNumber);
    }

    /**
     * 根据付款单结算号的值判断是否是信用证来的单子
     * @param settletnumber
     * @return
     */
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber) {
        // The method runs one exists query against lc_arrival per call, matching arrivalno to the
        // settlement number. Any failure is rethrown as KDBizException carrying only the message.
        try {
            if (!isCreditSettlement(settleType) || !StringUtils.isNotEmpty(settletnumber)) {
                return false;
            }
            if (!QueryServiceHelper.exists("lc_arrival", new QFilter[]{new QFilter("arrivalno","=", settletnumber)})) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 根据付款单结算号的值判断是否是信用证来的单子
     * @param settletnumber
     * @return
     */
    private static boolean isArrivalSettlement(DynamicObject settleType, String settletnumber, Set<String> existArrivalNos) {
        // This is the query-free variant for batches. It matches only numbers in existArrivalNos,
        // which the caller has loaded in a single query beforehand.
        try {
            if (!isCreditSettlement(settleType) || !existArrivalNos.contains(settletnumber)) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 付款申请单付款后，填写到来单的回写字段中
     * @param paymentBill
     * @param writebackoperate
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(DynamicObject paymentBill, WriteBackOperateEnum writebackoperate,
            Class<T> writebackconsumer) {

        // A task is queued only when two things hold. First, the source is a payment apply bill or
        // an arrival, or the bill is a letter-of-credit settlement. Second, its credit settlement
        // number exists as an arrivalno in lc_arrival.
        String sourcebilltype = paymentBill.getString("sourcebilltype");
        //非付款申请单生成或者非关联信用证付款申请单，不回写到来单
        if (("cas_payapplybill".equals(sourcebilltype) ||
                "lc_arrival".equals(sourcebilltype) || isLCSettlement(paymentBill))
                && isArrivalSettlement(paymentBill.getDynamicObject("settletype"), paymentBill.getString("settletnumber"))) {
            try {
                // Operations listed in LC_ARRIVAL_WB_OPS queue a task without parameters. Other
                // operations hand the bill to the consumer through the "info" parameter map.
                if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer);
                } else {
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", paymentBill);
                    WriteBackTaskHelper.addRealtimeTask(paymentBill, "lc_arrival", writebackoperate, writebackconsumer, param);
                }
            } catch (Exception ex) {
                // Any failure while queueing is rethrown as KDBizException with only the original
                // message.
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 付款申请单付款后，填写到来单的回写字段中
     * @param paymentBills
     * @param writebackoperate
     */
    public static <T extends WriteBackTaskConsumer> void payApplyBillWriteBackArrival(List<DynamicObject> paymentBills, WriteBackOperateEnum writebackoperate,
                                                                                      Class<T> writebackconsumer) {
        // The same qualification rule is applied per bill here. Instead of one call per bill, a
        // WriteBackTaskInfo is collected for each qualifying bill and all of them are submitted at
        // the end in one batch call.
        List<WriteBackTaskInfo> taskInfos = new ArrayList<>(paymentBills.size());
        for (DynamicObject paymentBill : paymentBills) {
            String sourcebilltype = paymentBill.getString("sourcebilltype");
            //非付款申请单生成或者非关联信用证付款申请单，不回写到来单
            if (!("cas_payapplybill".equals(sourcebilltype) ||
                    "lc_arrival".equals(sourcebilltype) || isLCSettlement(paymentBill))
                    || !isArrivalSettlement(paymentBill.getDynamicObject("settletype"), paymentBill.getString("settletnumber"))) {
                // Bills that fail either the source test or the arrival-number test are skipped.
                // Each skipped bill still costs one exists query if it reached the arrival check.
                continue;
            }

            try {
                if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    // The primary key is cast to Long, so these bills must have Long keys.
                    taskInfo.setBillId((Long)paymentBill.getPkValue());
                    taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    taskInfos.add(taskInfo);
                } else {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long)paymentBill.getPkValue());
                    taskInfo.setDataEntity(paymentBill.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", paymentBill);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }

        // A single batch submission is made for every collected task under the same operation and
        // consumer. The list may be empty when no bill qualified.
        WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
    }

    /**
     * 付款申请单付款后，填写到来单的回写字段中
     * @param payBills
     * @param writebackoperate
     */
    public static <T extends WriteBackTaskConsumer> void batchPayApplyBillWriteBackArrival(DynamicObject[] payBills, WriteBackOperateEnum writebackoperate,
                                                                                      Class<T> writebackconsumer) {

        // Settlement numbers are gathered into a set so that repeated numbers, including repeated
        // nulls, appear only once in the IN filter.
        Set<String> settleNumbers = new HashSet<>(payBills.length);
        for (DynamicObject payBill : payBills) {
            String settleNumber = payBill.getString("settletnumber");
            settleNumbers.add(settleNumber);
        }

        // existArrivalNos ends up holding exactly the settlement numbers that exist as arrivalno
        // in lc_arrival. It is filled by a single query rather than one query per bill.
        Set<String> existArrivalNos = new HashSet<>(16);
        if (settleNumbers.size() > 0) {
            DataSet arrBillDs = QueryServiceHelper.queryDataSet("paybillHelper_getArrival", "lc_arrival",
                    "id, arrivalno", new QFilter[]{new QFilter("arrivalno","in", settleNumbers)}, null);
            try {
                // Only the arrivalno column is read from each row. The id column is fetched but
                // not used.
                while (arrBillDs.hasNext()) {
                    Row row = arrBillDs.next();
                    String billNo = row.getString("arrivalno");
                    existArrivalNos.add(billNo);
                }
            } finally {
                // The DataSet is closed in finally, so it is released even when reading a row
                // fails.
                if (arrBillDs != null) {
                    arrBillDs.close();
                }
            }
        }


        // The parallel filter reads only bill fields and the preloaded set, so no query runs
        // inside the stream. Its rule is the same as in the single-bill and list variants.
        DynamicObject[] list = Arrays.stream(payBills).parallel().filter(d -> {
            return ("cas_payapplybill".equals(d.getString("sourcebilltype")) || "lc_arrival".equals(d.getString("sourcebilltype")) ||
                    isLCSettlement(d))
                    && isArrivalSettlement(d.getDynamicObject("settletype"), d.getString("settletnumber"), existArrivalNos);
        }).toArray(DynamicObject[]::new);
        // When no bill qualifies, the method returns without queueing anything.
        if (EmptyUtil.isEmpty(list)) {
            return;
        }

        try {
            if (LC_ARRIVAL_WB_OPS.contains(writebackoperate)) {
                // Operations in LC_ARRIVAL_WB_OPS are queued in one batch with an empty parameter
                // map.
                WriteBackTaskHelper.batchAddRealtimeTask(list, "lc_arrival", writebackoperate, writebackconsumer, new HashMap<String, Object>());
            } else {
                // For all other operations, each bill travels in its own task's "info" parameter,
                // as in the list variant.
                List<WriteBackTaskInfo> taskInfos = new ArrayList<>(list.length);
                for (DynamicObject info : list) {
                    WriteBackTaskInfo taskInfo = new WriteBackTaskInfo();
                    taskInfo.setBillId((Long)info.getPkValue());
                    taskInfo.setDataEntity(info.getDataEntityType().getName());
                    taskInfo.setSourceEntity("lc_arrival");
                    Map<String, Object> param = new HashMap<>(1);
                    param.put("info", info);
                    taskInfo.setParam(param);
                    taskInfos.add(taskInfo);
                }

                WriteBackTaskHelper.batchAddRealtimeTaskList(taskInfos, writebackoperate, writebackconsumer);
            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }

    }

    /**
     * 查找收款、付款单关联的结算记录
     * @param billId
     */
    @Deprecated
    public static Set<Long> getViewSettle(Object billId, String billType){
        // The method returns an empty set for a null id. It also returns an empty set for an id
        // that is not a Long or is zero, since only a non-zero Long id is looked up.
        Set<Long> settleRecordIds = new HashSet<>(0);
        if (billId == null) {
            return settleRecordIds;
        }
        // A single id is wrapped in a one-element list, and the result comes from the list
        // overload.
        if (billId instanceof Long && (Long)billId != 0) {
            settleRecordIds = PayBillHepler.getViewSettle(Collections.singletonList((Long) billId), billType);
        }
        return settleRecordIds;
    }

    /**
     * 查找收款、付款单关联的结算记录
     * @param bill
     */
    @Deprecated
    @SdkDeprecated
    public static Set<Long> getViewSettle(DynamicObject bill) {
        Set<Long> settleRecordIds = new HashSet<>(0);
        // The method returns an empty set for a null bill or a primary key of 0. The key is cast
        // to Long, so the bill must have a Long key.
        if(bill == null || (Long) bill.getPkValue() == 0) {
            return settleRecordIds;
        }
        // The bill's entity name is used as the bill type for the lookup.
        return PayBillHepler.getViewSettle((Long) bill.getPkValue(), bill.getDataEntityType().getName());
    }

    /**
     * 查找收款、付款单关联的结算记录
     * @param billIds
     */
    @Deprecated
    public static Set<Long> getViewSettle(List<Long> billIds, String billType) {
        // Both appointed field names default to "id".
        return PayBillHepler.getViewSettle(billIds, billType, "id", "id");
    }

    /**
     * 查找收款、付款单关联的结算记录
     * @param billIds
     */
    @Deprecated
    public static Set<Long> getViewSettle(List<Long> billIds, String billType, String appointField, String appointField2) {
        // All overloads end here and delegate the settle-record lookup to ArApSettleRecordCheck.
        return ArApSettleRecordCheck.getViewSettle(billIds, billType, appointField, appointField2);
    }

    /**
     * 校验付款单关联的草稿是否全部覆盖了付款申请单的草稿(付款申请单锁定的草稿)
     *
     * @param payBill              付款单
     * @param draftLockBillIdList  付款申请单锁定的草稿id集合
     * @return
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftLockBillIdList) {
        // A null bill, or a null or empty list of locked drafts, always gives false.
        if (payBill == null || draftLockBillIdList == null || draftLockBillIdList.size() < 1) {
            return false;
        }
        // The candidate apply-bill ids are the source ids of every entry plus the header's source
        // id. The set removes repeats.
        Set<Long> payBillIds = payBill.getDynamicObjectCollection("entry").stream().
                map(entry -> entry.getLong("e_sourcebillid")).collect(Collectors.toSet());
        payBillIds.add(payBill.getLong("sourcebillid"));
        // The ids are loaded as cas_payapplybill. When nothing loads, the method answers false.
        DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(payBillIds.toArray(),
                EntityMetadataCache.getDataEntityType("cas_payapplybill"));
        if (payApplyBills == null || payApplyBills.length < 1) {
            return false;
        }
        // The drafts of all loaded apply bills are pooled from their cas_payinfo entries, with the
        // helper's second argument set to false.
        List<Long> tDraftBillList = new ArrayList<>();
        for (DynamicObject payApplyBill : payApplyBills) {
            tDraftBillList.addAll(PayApplyBillHelper
                    .getDraftBillList(payApplyBill.getDynamicObjectCollection("cas_payinfo"), false));
        }
        // The result is true only when every locked draft is in the pool. For example, locked
        // [1,2] with pooled [1,2,3] gives true, while pooled [1] gives false.
        return tDraftBillList.containsAll(draftLockBillIdList);
    }

    public static void callCancleDraw(Set<Long> draftTradeBillIdSet, boolean isDeleteByPsd) {
        // A null or empty id set does nothing.
        if(null == draftTradeBillIdSet || draftTradeBillIdSet.size() == 0){
            return;
        }
        logger.info("callCancleDraw is start:{}", SerializationUtils.toJsonString(draftTradeBillIdSet));
        // The three filters are combined, so only trade bills that are in the set, have status C
        // and have transfer status success are cancelled.
        QFilter id_qFilter = new QFilter("id", "in", draftTradeBillIdSet);
        QFilter billStatuas_qFilter = new QFilter("billstatus", "=", "C");
        QFilter draftStatus_qFilter = new QFilter("draftbilltranstatus", "=", "success");
        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id", new QFilter[]{id_qFilter, billStatuas_qFilter, draftStatus_qFilter});
        if(null != draftTradeBills && draftTradeBills.size() > 0){
            List<Long> idList = draftTradeBills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // The option tells the cancel operation that the call comes from cas. dealbypsd is
            // added only when isDeleteByPsd is true.
            OperateOption create = OperateOption.create();
            create.setVariableValue("cancelbycas", "y");
            if(isDeleteByPsd){
                create.setVariableValue("dealbypsd", "y");
            }
            logger.info("will canceldrawbill is start:{}", SerializationUtils.toJsonString(idList));
            // canceldrawbill runs on the matching trade bills through OperateServiceHelper, with
            // the final argument set to true.
            OperateServiceHelper.execOperate("canceldrawbill", "cdm_drafttradebill", idList.toArray(), create, true);
        }
    }

    /**
     * 根据系统参数判断是否需要记录银行流水
     * @param paymentBill
     * @return true or false
     */
    public static boolean isNeedBookJournal(DynamicObject paymentBill ) {
        // The single-bill form wraps the bill in a list. It returns false when the map is empty,
        // otherwise the one value in the map.
        Map<Long, Boolean> results = isNeedBookJournal(Collections.singletonList(paymentBill));
        return results.size() == 0 ? false : results.values().iterator().next();
    }

    /**
     * 根据系统参数判断是否需要记录银行流水
     * @param paymentBills
     * @return true or false
     */
    public static Map<Long, Boolean> isNeedBookJournal(List<DynamicObject> paymentBills) {
        // A null or empty list gives an empty map.
        if (paymentBills == null || paymentBills.size() == 0) {
            return new HashMap<>();
        }
        // Results are keyed by bill id. If two bills share an id, the later bill's result replaces
        // the earlier one.
        Map<Long, Boolean> returns = new HashMap<>(paymentBills.size());
        for (DynamicObject paymentBill : paymentBills) {
            Long payBillId = paymentBill.getLong("id");
            long orgId = DynamicObjectHelper.getPk(paymentBill, "org");
            // When the org takes the bill-book-journal path and the bill has a settle type, the
            // answer depends only on that settle type's configuration. The account checks below
            // are then skipped.
            if (CasBankJournalHelper.considerBillBookJournal(orgId)) {
                DynamicObject settle  = (DynamicObject) paymentBill.get("settletype");
                if(settle != null){
                    String settleType = settle.getString("settlementtype");
                    boolean book = ExtendConfigHelper.bookBySettleType(settleType);
                    returns.put(payBillId, book);
                    continue;
                }
            }
            // In the fallback, two cases give false right away: both the payer and payee accounts
            // are virtual, or the payer account has no bank while the payee account exists without
            // a bank. Otherwise the bill books the journal when a payer bank account, a payer cash
            // account or a payee bank account is set, and its settle type is not a promise
            // settlement.
            DynamicObject bankAcct = paymentBill.getDynamicObject("payeracctbank");
            long payeeAcctBankId = paymentBill.getLong("payeeacctbank");
            if (CasHelper.isNotEmpty(bankAcct)) {
                DynamicObject payeeAcctBank = null;
                if (CasHelper.isNotEmpty(payeeAcctBankId)) {
                    payeeAcctBank = AccountBankHelper.getAccountBankById(payeeAcctBankId);
                }
                //同时是虚拟账户的，直接返回false
                boolean isVirtual = bankAcct.getBoolean("isvirtual");
                if (isVirtual && payeeAcctBank != null && payeeAcctBank.getBoolean("isvirtual")) {
                    returns.put(payBillId, false);
                    continue;
                }

                DynamicObject bank = bankAcct.getDynamicObject("bank");
                // 同时没有选择付款银行和收款银行的，直接返回false
                if (CasHelper.isEmpty(bank) && (payeeAcctBank != null && CasHelper.isEmpty(payeeAcctBank.getDynamicObject("bank")))) {
                    returns.put(payBillId, false);
                    continue;
                }
            }

            // 付款账户或收款账户不为空，且非承诺结算方式时记录银行流水
            returns.put(payBillId, (!CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctbank")) || !CasHelper.isEmpty(paymentBill.getDynamicObject("payeracctcash"))
                            || !CasHelper.isEmpty(Long.valueOf(paymentBill.getLong("payeeacctbank")))) && !DraftHelper.isSettlePromise(paymentBill.get("settletype")));

        }
        // Each bill gets exactly one entry, whichever rule decided it.
        return returns;

    }


    /**
     * 回写信用证
     * @param lcOperate
     * @param bizCondition
     * @param option
     * @param dataEntities
     */
    public static void writeBackLetterCredit(String lcOperate, boolean bizCondition, OperateOption option, DynamicObject[] dataEntities) {
        // The method does nothing for a null or empty array, or when the caller's bizCondition is
        // false.
        if (dataEntities == null || dataEntities.length == 0 || !bizCondition) {
            return;
        }

        // 筛选出关联信用证的单据
        List<DynamicObject> lcOpenPayBillList = Arrays.stream(dataEntities).filter(data -> {
            DynamicObject settleType = data.getDynamicObject("settletype");
            String settletNumber = data.getString("settletnumber");
            return StringUtils.isNotBlank(settletNumber) && settleType != null
                    && SettleMentTypeEnum.CREDITOPEN.getValue().equals(settleType.getString("settlementtype"));
        }).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(lcOpenPayBillList)) {
            LetterCreditService.writeBackLetterCredit(lcOperate, lcOpenPayBillList);
            //清空结算号
            String clearSettletNumber = option.getVariableValue("clearSettletNumber", "");
            if ("delete".equals(lcOperate) && "true".equals(clearSettletNumber)) {
                lcOpenPayBillList.forEach(d -> d.set("settletnumber", ""));
                SaveServiceHelper.update(lcOpenPayBillList.toArray(new DynamicObject[0]));
            }
        }

        //原结算号有值时，先按原结算号回写删除信用证，再恢复当前结算号
        String oldSettletNumber = option.getVariableValue("srcLcNoHaveValueClear", "");
        if(Sets.newHashSet("save", "submit").contains(lcOperate)
                && EmptyUtil.isNotBlank(oldSettletNumber)){
            List<DynamicObject> payBillList = Arrays.stream(dataEntities).collect(Collectors.toList());
            // The current numbers are captured by id before they are overwritten. This is what
            // lets the restore step below put them back; get(0) takes the first number recorded
            // for an id.
            Map<Long, List<String>> idToSettletNumberMap = payBillList.stream().collect(Collectors.groupingBy(e -> e.getLong("id"), Collectors.mapping(o -> o.getString("settletnumber"), Collectors.toList())));
            payBillList.forEach(d -> {
                d.set("settletnumber", oldSettletNumber);
            });
            // The delete runs on all bills, not only the CREDITOPEN ones, because each now carries
            // the old settlement number.
            LetterCreditService.writeBackLetterCredit("delete", payBillList);
            Arrays.stream(dataEntities).forEach(d -> {
                d.set("settletnumber", idToSettletNumberMap.get(d.getLong("id")).get(0));
            });
        }
    }


    /**
     * 需要清空信用证结算号时，按删除操作回写到单
     * @param option
     * @param dataEntities
     */
    public static void writeBackArrival(OperateOption option, DynamicObject[] dataEntities) {
        // The method acts only when exactly one bill is passed.
        if(dataEntities == null || dataEntities.length != 1){
            return;
        }
        DynamicObject info = dataEntities[0];
        // Only a bill that already comes from the database is written back. The option must also
        // hold isClearCreditSettletNumber "true".
        if(info.getDataEntityState().getFromDatabase()){
            String isClearCreditSettletNumber = option.getVariableValue("isClearCreditSettletNumber", "");
            if("true".equals(isClearCreditSettletNumber)){
                Map<String, Object> paramMap = new HashMap<>(4);
                // The bill is reloaded by id and entity name, so the DELETE task for lc_arrival
                // receives the stored state. The task uses PaymentDisposeConsumer and an empty
                // parameter map.
                DynamicObject backInfo = BusinessDataServiceHelper.loadSingle(info.get("id"), info.getDynamicObjectType().getName());
                WriteBackTaskHelper.addRealtimeTask(backInfo, "lc_arrival", WriteBackOperateEnum.DELETE, PaymentDisposeConsumer.class, paramMap);
            }
        }
    }

    public static void payBillOpDelRela(OperateOption option, DynamicObject[] dataEntities) {
        // The caller's option is changed in place. Setting clearSettletNumber makes the delete
        // write-back also clear and persist the settlement numbers.
        option.setVariableValue("clearSettletNumber", "true");
        writeBackLetterCredit("delete", true, option, dataEntities);
    }

    public static void closedCallBack(String actionId, IFormView view, Object returnData) {
        // Only the credit-selection callback is handled. A null return value ends the method
        // without loading the bill or invoking pay.
        if (StringUtils.equals(actionId, KEY_CALLBACK_SELECTCREDIT)) {
            if (returnData == null) {
                return;
            }
            //存在关联信用证，调pay操作
            Map<String, Object> data = (Map<String, Object>) returnData;
            // The returned map must hold the bill id under paybillid and the chosen
            // letter-of-credit number under lcBillNo.
            Object payBillId = data.get("paybillid");
            String lcBillNo = (String) data.get("lcBillNo");
            // Only the fields listed here are loaded. writeBackLetterCredit and the update work on
            // this partial object.
            DynamicObject dbData = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill",
                    "id,billno,bizdate,settletype,settletnumber,org,payerbank,dpcurrency,actpayamt,payeetype,payeename,currency");
            if(dbData != null) {
                // 在独立事务中关联信用证
                TXHandle tx = TX.requiresNew();
                try {
                    dbData.set("settletnumber", lcBillNo);
                    SaveServiceHelper.update(dbData);
                    // saveValidate runs first and save runs second, both with a fresh option, so
                    // no clearing flags reach these write-backs.
                    PayBillHepler.writeBackLetterCredit("saveValidate", true, OperateOption.create(), new DynamicObject[]{dbData});
                    PayBillHepler.writeBackLetterCredit("save", true, OperateOption.create(), new DynamicObject[]{dbData});
                } catch (Exception e1) {
                    tx.markRollback();
                    logger.error("pay select lettercredit error:", e1);
                    throw new KDBizException(e1.getMessage());
                } finally {
                    tx.close();
                }
            }
            // 继续执行支付操作
            if (view != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("lcBillNo", lcBillNo);
                view.invokeOperation("pay", option);
            }
        }
    }


    /**
     * 是否非银企直连方式：支付渠道是银企直连时返回false
     * @param billIds
     * @return
     */
    public static boolean isNonBeiChannel(Object[] billIds, IFormView formView) {
        // Only paymentchannel is queried for the ids, and the array overload then decides.
        DynamicObjectCollection bills = QueryServiceHelper.query("cas_paybill", "paymentchannel", new QFilter("id", "in", billIds).toArray());
        return isNonBeiChannel(bills.toArray(new DynamicObject[0]), formView);
    }


    /**
     * 是否非银企直连方式：支付渠道是银企直连时返回false
     * @param bills
     * @return
     */
    public static boolean isNonBeiChannel(DynamicObject[] bills, IFormView formView) {
        // A single bill on the BEI channel makes the result false without a notification. If no
        // bill is BEI, including an empty array, a tip is shown and the result is true.
        for (DynamicObject bill : bills) {
            boolean isBeiChannel = PaymentChannelEnum.BEI.getValue().equalsIgnoreCase(bill.getString("paymentchannel"));
            if (isBeiChannel) {
                return false;
            }
        }
        formView.showTipNotification(ResManager.loadKDString("本单选择的支付渠道不支持提交银企付款。", "PayBillHepler_0", "fi-cas-business", new Object[0]));
        return true;
    }


    /**
     * 付款单提交前预处理：填充付款对象银行
     * @param payBills
     */
    public static void fillPayeeBankByAcct(DynamicObject[] payBills) {

        // 筛选出需要填充收付款账户的数据：选择了付款对象、没有选择收付款账户、并且付款对象关联银行账号不为空
        List<DynamicObject> needProcessList = Arrays.stream(payBills).filter(
                bill -> EmptyUtil.isNoEmpty(bill.get("payee")) &&
                EmptyUtil.isEmpty(bill.get("payeeacctbank")) &&
                EmptyUtil.isNoEmpty(bill.getString("payeebanknum"))
        ).collect(Collectors.toList());
        // Only bills that have a payee, no payee account and a payee bank number are processed. If
        // none remain, the method stops.
        if(needProcessList.isEmpty()) {
            return;
        }

        // 根据不同的付款对象类型进行填充
        Map<String, List<DynamicObject>> typeGroupMap = needProcessList.stream().filter(d -> EmptyUtil.isNoEmpty(d.getString("payeetype"))).collect(Collectors.groupingBy(d -> d.getString("payeetype")));

        // Company, supplier and customer payees are matched against bank accounts. Employee payees
        // go to the payeer lookup. Bills with an empty or other payee type are not filled.
        List<DynamicObject> accBankBills = new ArrayList<>();
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.COMPANY.getValue(), Collections.emptyList()));
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.SUPPLIER.getValue(), Collections.emptyList()));
        accBankBills.addAll(typeGroupMap.getOrDefault(AsstActTypeEnum.CUSTOMER.getValue(), Collections.emptyList()));
        fillAccBankByAccountBank(accBankBills);

        // 员工通过收款人信息填充
        fillBankForEmployee(typeGroupMap.getOrDefault(AsstActTypeEnum.EMPLOYEE.getValue(), Collections.emptyList()));
    }

    /**
     * 根据银行账号填充收付款账户
     */
    private static void fillAccBankByAccountBank(List<DynamicObject> bills) {
        // An empty list returns at once, before any system parameter or payee data is loaded.
        if (bills.isEmpty()) {
            return;
        }

        // 提取组织ID
        Set<Long> orgIds = bills.stream().filter(bill1 -> EmptyUtil.isNoEmpty(bill1.getDynamicObject("org")))
                .map(bill1 -> bill1.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());

        // 获取内部账户来源配置
        Map<String, Object> internalAccSourceMap = Collections.emptyMap();
        // The internalaccsource parameter is read once for all orgs of the bills. The result is
        // keyed by the org id as a string.
        if(!orgIds.isEmpty()) {
            internalAccSourceMap = SystemParameterHelper.getSystemParamsByOrgIds("0efa1992000000ac", new ArrayList<>(orgIds), "internalaccsource");
        }

        // 构建收付款方数据MAP，用于内部账户查找内部单位
        Map<String, Map<Object, DynamicObject>> typeToPayeeDataMap = new HashMap<>();
        // Payee ids are grouped by payee type for batch loading. Company payees are left out
        // because their payee id is used directly as the org to check.
        Map<String, Set<Object>> typeToPayeeIds = new HashMap<>();
        for (DynamicObject bill : bills) {
            String payeeType = bill.getString("payeetype");
            if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                continue;
            }

            Object payeeId = bill.get("payee");
            if (EmptyUtil.isNoEmpty(payeeId)) {
                typeToPayeeIds.computeIfAbsent(payeeType, k -> new HashSet<>()).add(payeeId);
            }
        }

        // There is one cache load per payee type, and the type value serves as the entity name.
        // Types that load nothing get no entry, and their bills are skipped later.
        for (Map.Entry<String, Set<Object>> entry : typeToPayeeIds.entrySet()) {
            Map<Object, DynamicObject> payeeDataMap = BusinessDataServiceHelper.loadFromCache(entry.getKey(),
                    "id,internal_company,entry_bank.bankaccount,entry_bank.bank",
                    new QFilter[]{new QFilter("id", "in", entry.getValue())});
            if(EmptyUtil.isNoEmpty(payeeDataMap)) {
                typeToPayeeDataMap.put(entry.getKey(), payeeDataMap);
            }
        }

        // 分组处理：内部账户查找内部单位 & 外部账户查找银行账户
        Map<DynamicObject, Long> billToCheckOrgMap = new HashMap<>();
        // billToCheckOrgMap pairs a bill with the org its bank account must be authorized for.
        // externalBills only try to fill the bank from the payee's own bank entries.
        List<DynamicObject> externalBills = new ArrayList<>();

        for (DynamicObject bill : bills) {
            String payeeType = bill.getString("payeetype");

            // Company payees are skipped in two cases: a cash bill type with a cash-out business
            // type, or money settlement whose business type is not cash in.
            if (AsstActTypeEnum.COMPANY.getValue().equals(payeeType)) {
                // 排除现金支付业务和货币资金结算方式的单据
                DynamicObject billType = bill.getDynamicObject("billtype");
                String businessType = bill.getString("businesstype");
                if (billType != null && BillTypeConstants.PAYBILL_CASH.equals(billType.getPkValue()) &&
                        PayBusinessTypeEnum.CASHOUT.getValue().equals(businessType)) {
                    continue;
                }

                DynamicObject settleType = bill.getDynamicObject("settletype");
                if (settleType != null && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype")) &&
                        !PayBusinessTypeEnum.CASHIN.getValue().equals(businessType)) {
                    continue;
                }

                // For a company payee, the payee id itself is the org the bank account must be
                // authorized for.
                long payeeId = Long.parseLong(bill.get("payee").toString());
                billToCheckOrgMap.put(bill, payeeId);
            } else {
                // 非公司类型的收付款方：判断内部账户来源
                Object payeeId = bill.get("payee");
                if (EmptyUtil.isEmpty(payeeId)) {
                    continue;
                }

                // 判断是否从内部单位获取
                DynamicObject org = bill.getDynamicObject("org");
                boolean isInternalAccSource = false;
                if (EmptyUtil.isNoEmpty(org)) {
                    Object paramValue = internalAccSourceMap.get(String.valueOf(org.getLong("id")));
                    // A missing parameter counts as "2". Only "1" or "3" select internal accounts.
                    // For example, "3" with an internal company set checks authorization against
                    // that company's id, while "2" sends the bill to the external path.
                    String paramStr = paramValue != null ? paramValue.toString() : "2";
                    isInternalAccSource = "1".equals(paramStr) || "3".equals(paramStr);
                }

                // 从预加载的收付款方收集数据中获取
                Map<Object, DynamicObject> payeeDataMap = typeToPayeeDataMap.get(payeeType);
                DynamicObject payeeData = EmptyUtil.isNoEmpty(payeeDataMap) ? payeeDataMap.get(payeeId) : null;
                DynamicObject internalCompany = EmptyUtil.isNoEmpty(payeeData) ? payeeData.getDynamicObject("internal_company") : null;

                // Internal mode also requires the payee to have an internal company. Without one,
                // the bill falls back to the external path.
                if (isInternalAccSource && EmptyUtil.isNoEmpty(internalCompany)) {
                    // 内部账户模式：用内部单位查找组织
                    billToCheckOrgMap.put(bill, internalCompany.getLong("id"));
                } else {
                    // 外部账户模式
                    externalBills.add(bill);
                }
            }
        }

        // 内部账户查找内部单位逻辑
        if (!billToCheckOrgMap.isEmpty()) {
            // 提取内部账户的银行账号
            Set<String> accBankNums = billToCheckOrgMap.keySet().stream()
                    .map(d -> d.getString("payeebanknum"))
                    .collect(Collectors.toSet());

            // 查询符合条件的银行账户
            QFilter numFilter = new QFilter("bankaccountnumber", "in", accBankNums);
            // Only accounts in these statuses are candidates. Accounts in other statuses are never
            // filled in.
            QFilter statusFilter = new QFilter("acctstatus", "in", new String[]{"normal", "freeze", "closing", "changing"});
            // Banks and their bebank are loaded together with the accounts, so filling the bank
            // needs no further query.
            Map<Object, DynamicObject> bankAccountMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks",
                    "id,bankaccountnumber,bank,bank.bebank", new QFilter[]{numFilter, statusFilter});

            // 构建账号到账户的映射（一对多）
            if (bankAccountMap != null && !bankAccountMap.isEmpty()) {
                // Accounts are grouped by account number, because one number can belong to several
                // account records.
                Map<String, List<DynamicObject>> numToAccountsMap = bankAccountMap.values().stream()
                        .collect(Collectors.groupingBy(acc -> acc.getString("bankaccountnumber")));

                // 提取所有账号ID，批量校验组织授权
                Set<Long> allAccountIds = bankAccountMap.values().stream()
                        .map(acc -> acc.getLong("id"))
                        .collect(Collectors.toSet());
                // Authorized orgs are fetched once for every candidate account. A null or empty
                // result becomes an empty map, so no account passes.
                Map<Long, Set<Long>> accountAuthorityMap = AccountBankHelper.getUserAuthorityOrgsByAccIds(allAccountIds);
                if (EmptyUtil.isEmpty(accountAuthorityMap)) {
                    accountAuthorityMap = Collections.emptyMap();
                }

                // 为每个内部账户单据查找匹配的银行账户
                for (Map.Entry<DynamicObject, Long> entry : billToCheckOrgMap.entrySet()) {
                    DynamicObject bill = entry.getKey();
                    long checkOrgId = entry.getValue();

                    // When no account has the bill's payee bank number, the bill stays unchanged.
                    List<DynamicObject> matchedAccounts = numToAccountsMap.get(bill.getString("payeebanknum"));
                    if (EmptyUtil.isEmpty(matchedAccounts)) {
                        continue;
                    }

                    // 查找第一个授权通过的账户
                    for (DynamicObject account : matchedAccounts) {
                        // The first account authorized for the bill's check org wins. For example,
                        // with two accounts sharing a number, one authorized for org 100 and one
                        // for 200, a bill checked against 200 gets the second.
                        Set<Long> authorityOrgs = accountAuthorityMap.get(account.getLong("id"));
                        if (EmptyUtil.isNoEmpty(authorityOrgs) && authorityOrgs.contains(checkOrgId)) {
                            bill.set("payeeacctbank", account.getLong("id"));
                            bill.set("payeeaccformid", "bd_accountbanks");

                            // 自动填充付款对象银行
                            DynamicObject bank = account.getDynamicObject("bank");
                            // The payee bank and its name are filled from the account's bebank
                            // only when both are still empty. Values the user entered are kept.
                            if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isEmpty(bill.getDynamicObject("payeebank")) && EmptyUtil.isEmpty(bill.getString("payeebankname"))) {
                                bill.set("payeebank", bank.getDynamicObject("bebank"));
                                bill.set("payeebankname", EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank")) ? bank.getDynamicObject("bebank").getString("name") : null);
                            }
                            // The loop stops at the first authorized account, so later matches
                            // never override it.
                            break;
                        }
                    }
                }
            }
        }

        // 外部账户查找银行账户逻辑
        for (DynamicObject bill : externalBills) {
            // On the external path no payee account is set. Only the payee bank and bank name can
            // be filled, from the payee's own bank entries.
            String payeeType = bill.getString("payeetype");
            Object payeeId = bill.get("payee");
            Map<Object, DynamicObject> payeeDataMap = typeToPayeeDataMap.get(payeeType);
            DynamicObject payeeData = EmptyUtil.isNoEmpty(payeeDataMap) ? payeeDataMap.get(payeeId) : null;
            // A payee that is missing from the preloaded data is skipped.
            if (payeeData == null) {
                continue;
            }

            // 已有付款对象银行或银行名称时不处理
            if (!EmptyUtil.isEmpty(bill.getDynamicObject("payeebank")) || !EmptyUtil.isEmpty(bill.getString("payeebankname"))) {
                // A bill that already has a payee bank or a bank name is left untouched.
                continue;
            }

            // 在收款人银行分录中匹配银行账号
            String acctBankNum = bill.getString("payeebanknum");
            // The first bank entry whose account equals the payee bank number decides. The loop
            // breaks there even if that entry has no bank.
            for (DynamicObject entryBank : payeeData.getDynamicObjectCollection("entry_bank")) {
                if (acctBankNum.equals(entryBank.getString("bankaccount"))) {
                    DynamicObject bank = entryBank.getDynamicObject("bank");
                    if (EmptyUtil.isNoEmpty(bank)) {
                        bill.set("payeebank", bank);
                        bill.set("payeebankname", bank.getString("name"));
                    }
                    break;
                }
            }
        }
    }

    /**
     * 处理员工类型：通过收款人信息查找账户与银行
     */
    private static void fillBankForEmployee(List<DynamicObject> bills) {
        // An empty list returns before any query is made.
        if(bills.isEmpty()) {
            return;
        }

        // 收集所有员工ID
        Set<Long> payeeIds = bills.stream().map(d -> d.getLong("payee")).collect(Collectors.toSet());

        // 查询员工银行信息
        QFilter filter = new QFilter("payer", "in", payeeIds).and("status", "=", "C");
        // The lookup loads er_payeer records with status C whose payer is one of the employee
        // payees.
        Map<Object, DynamicObject> payeerMap = BusinessDataServiceHelper.loadFromCache("er_payeer", "id,payer,payeraccount,payerbank", new QFilter[]{filter});
        // When no records are found, no employee bill is filled.
        if (EmptyUtil.isEmpty(payeerMap)) {
            return;
        }

        // 按 员工ID_账号 分组
        Map<String, List<DynamicObject>> payeerGroupMap = new HashMap<>();
        // Records are grouped under the key payer id, underscore, account; for example "1001_ABC".
        // A bill then matches by its payee id and payee bank number.
        for (DynamicObject payeer : payeerMap.values()) {
            String key = payeer.getDynamicObject("payer").getLong("id") + "_" + payeer.getString("payeraccount");
            payeerGroupMap.computeIfAbsent(key, k -> new ArrayList<>()).add(payeer);
        }

        // Each bill builds the same key from its payee id and payee bank number.
        for (DynamicObject bill : bills) {
            long payeeId = bill.getLong("payee");
            String acctBankNum = bill.getString("payeebanknum");
            List<DynamicObject> matchList = payeerGroupMap.get(payeeId + "_" + acctBankNum);

            // 只有唯一匹配时才进行填充
            if (matchList != null && matchList.size() == 1) {
                // Filling happens only when exactly one record matches. Two records with the same
                // employee and account leave the bill unchanged.
                DynamicObject payeerDy = matchList.get(0);
                // The payee account points to the er_payeer record, and the form id tells which
                // entity that id belongs to.
                bill.set("payeeacctbank", payeerDy.getLong("id"));
                bill.set("payeeaccformid", "er_payeer");

                // 自动填充付款对象银行
                DynamicObject bank = payeerDy.getDynamicObject("payerbank");
                // The bank is copied only when both the payee bank and the bank name are still
                // empty.
                if (EmptyUtil.isNoEmpty(bank) && EmptyUtil.isEmpty(bill.getDynamicObject("payeebank")) && EmptyUtil.isEmpty(bill.getString("payeebankname"))) {
                    bill.set("payeebank", bank);
                    bill.set("payeebankname", bank.getString("name"));
                }
            }
        }
    }

    /**
     * 付款单，填充付款对象银行
     *
     * @param payBills
     */
    public static void fillPayeeBankData(DynamicObject[] payBills) {
        // 获取需要通过支行名称获取付款对象银行的数据，并保存所有数据中的银行名称
        Set<String> payeeBankNameSet = Arrays.stream(payBills)
                .filter(d1 -> EmptyUtil.isEmpty((d1.getDynamicObject("payeebank")))) // 付款对象银行为空
                .filter(d1 -> EmptyUtil.isNoEmpty(d1.getString("payeebankname"))) // 付款对象银行名称不为空
                .map(d1 -> (d1.getString("payeebankname"))).collect(Collectors.toSet());
        // 根据支行名称获取银行，如果唯一，则赋值到付款对象银行中
        if (EmptyUtil.isNoEmpty(payeeBankNameSet)) {
            // Branch names are matched only among enabled, audited bebank records.
            QFilter qFilter = new QFilter("name", "in", payeeBankNameSet);
            qFilter = qFilter.and(new QFilter("enable", "=", "1"));
            qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
            Map<Object, DynamicObject> bankList = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", new QFilter[]{qFilter});
            // Banks are grouped by name, so a name shared by several banks can be recognised as
            // ambiguous.
            Map<String, List<DynamicObject>> bankNameGroupMap = bankList.values().stream().collect(Collectors.groupingBy(bank -> bank.getString("name")));
            // A bill gets a bank only when exactly one bank has its name. Ambiguous names leave
            // the payee bank empty.
            Arrays.stream(payBills).filter(d1 -> EmptyUtil.isEmpty((d1.getDynamicObject("payeebank")))) // 付款对象银行为空
                    .filter(d1 -> EmptyUtil.isNoEmpty(d1.getString("payeebankname"))) // 付款对象银行名称不为空
                    .forEach(d1 -> {
                        List<DynamicObject> bankDyList = bankNameGroupMap.get(d1.getString("payeebankname"));
                        if (bankDyList != null && bankDyList.size() == 1) {
                            d1.set("payeebank", bankDyList.get(0));
                        }
                    });
        }

        // 获取已有付款对象银行的数据
        Set<Object> allBankIdSet = Arrays.stream(payBills)
                .filter(d1 -> EmptyUtil.isNoEmpty((d1.getDynamicObject("payeebank")))) // 付款对象银行不为空
                .map(d1 -> d1.getDynamicObject("payeebank").getPkValue())
                .collect(Collectors.toSet());
        // When no bill has a payee bank after the name lookup, there is nothing more to fill.
        if (EmptyUtil.isEmpty(allBankIdSet)) {
            return;
        }

        // 获取已经存在的银行
        QFilter qFilter = new QFilter("id", "in", allBankIdSet);
        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
        qFilter = qFilter.and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        // Banks are reloaded by id with the same enable and audit filters. Banks that fail these
        // filters are missing from the map, so their bills are skipped below.
        Map<Object, DynamicObject> bankMap = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,name,union_number,country,provincetxt,citytxt", new QFilter[]{qFilter});
        // The map from loadFromCache is keyed by id, so converting it to a Long-keyed map meets no
        // duplicate keys.
        Map<Long, DynamicObject> idAndBankMap = bankMap.values().stream().collect(Collectors.toMap(b -> b.getLong("id"), Function.identity()));

        // 赋值银行支行-行号-国家-省-市
        for (DynamicObject d : payBills) {
            DynamicObject payeeBank = d.getDynamicObject("payeebank");
            if (EmptyUtil.isEmpty(payeeBank)) {
                continue;
            }

            // Each bill's bank is looked up by the long id of its current payee bank.
            DynamicObject bank = idAndBankMap.get(payeeBank.getLong("id"));
            if (EmptyUtil.isEmpty(bank)) {
                continue;
            }

            // The bank name is filled only when empty, so a branch name the user typed is kept.
            if (EmptyUtil.isEmpty(d.getString("payeebankname"))) {
                // 如果银行名称未填写，将银行名称赋值为银行
                d.set("payeebankname", bank.getString("name"));
            }

            // The bank's line number, country, province and city are copied onto the bill.
            fillBankExtraFields(d, bank);
        }
    }

    /**
     * Each of the four receiving fields is copied from the bank only while it is empty on the
     * bill, so values already entered are never overwritten.
     */
    private static void fillBankExtraFields(DynamicObject payBill, DynamicObject bank) {
        // 收款人银行行号
        if (EmptyUtil.isEmpty(payBill.getString("recbanknumber"))) {
            payBill.set("recbanknumber", bank.getString("union_number"));
        }
        // 收款人国家
        if (EmptyUtil.isEmpty(payBill.get("reccountry"))) {
            payBill.set("reccountry", bank.get("country"));
        }
        // 收款人省份
        if (EmptyUtil.isEmpty(payBill.getString("recprovince"))) {
            payBill.set("recprovince", bank.getString("provincetxt"));
        }
        // 收款人城市
        if (EmptyUtil.isEmpty(payBill.getString("reccity"))) {
            payBill.set("reccity", bank.getString("citytxt"));
        }
    }
}
