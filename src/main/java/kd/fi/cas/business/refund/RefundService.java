/*
 * Confirms a refund automatically for a payment bill or an agent payment bill, linked to a bank
 * transaction detail. Every autoRenote overload reaches one entry point. That entry point locks
 * the business bill and then the transaction detail, and releases both afterwards. Inside the
 * locks, doAutoRenote marks the detail, pushes and prepares one receipt bill, saves it, and runs
 * receivingrec and refund_backstage on it. It then links the refund detail id and writes a log.
 * Each write step commits in its own new transaction, and failures come back as a failed
 * OperationResult built by saveErrLog instead of being thrown. Matching the detail to the receipt
 * is then handed to a background thread.
 */
package kd.fi.cas.business.refund;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.arap.ArApRecHelper;
import kd.fi.cas.business.helper.CasFlowConfirmLogHelper;
import kd.fi.cas.business.helper.RecFillPropHelper;
import kd.fi.cas.business.opservice.impl.RecBillSaveImpl;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.helper.BookDateHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.MutexServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PayAndRecFillTypeHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.log.RefundLogExecutor;
import kd.fi.cas.param.AutoMatchInfoParam;
import kd.fi.cas.util.EmptyUtil;

/**
 * description: 代发银行自动认领、认领退款
 **/
public class RefundService {

    private static final Log logger = LogFactory.getLog(RefundService.class);

    static final String HAND_MARK_RENOTE = "1";

    /**
     * 标记退款失败
     * @return java.lang.Long
     */
    public Long insertMarkLog(DynamicObject transDetailBill, String operate){
        RefundLogExecutor logExecutor = new RefundLogExecutor(transDetailBill.getDataEntityType().getName(), operate);
        // The placeholder result is failed with the message running, so the log reads as in
        // progress until updateLogResult overwrites it using the id returned here.
        OperationResult result = new OperationResult();
        result.setSuccess(false);
        result.setMessage("running");
        Long[] logIds = logExecutor.saveAutoRenoteLog(result, null, transDetailBill);
        // Only the first id produced by saveAutoRenoteLog is handed back to the caller.
        return logIds[0];
    }

    /**
     * 更新日志
     * @param logId
     * @param result
     */
    public void updateLogResult(Long logId, OperationResult result){
        // No entity or operate key is given, because this executor only updates an existing log
        // found by its id.
        RefundLogExecutor logExecutor = new RefundLogExecutor();
        logExecutor.updateLogResult(logId, result);
    }

    public boolean checkHaveRefundBills(DynamicObject transDetailBill){
        // The lookback window is read as a raw parameter string and passed unparsed to both pay
        // bill filter builds.
        String queryDays = SystemParameterHelper.getAppCustomParameter("deatil_refund_query_days");
        QFilter payBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill, false, queryDays);
        // The checks run in order and stop at the first hit: pay bills under the builder with its
        // flag false, then with the flag true, then agent bills.
        boolean payBillExists = QueryServiceHelper.exists("cas_paybill", payBillFilter.toArray());
        if(payBillExists) {
            return true;
        }
        QFilter differPayBillFilter = RefundHelper.buildPayBillFilterByTransBill(transDetailBill, true, queryDays);
        if(QueryServiceHelper.exists("cas_paybill", differPayBillFilter.toArray())){
            return true;
        }
        QFilter agentBillFilter = RefundHelper.buildAgentBillFilterByTransBill(transDetailBill);
        // Agent bills are fetched with plain and encrypted entry amounts, because existence alone
        // does not decide. filterAgentAmtByTransDetail narrows them against the detail, and the
        // method is true only if any bill remains.
        DynamicObjectCollection agentList = QueryServiceHelper.query("cas_agentpaybill",
                "id,isencryption,entry.e_amount,entry.e_encryptamount", agentBillFilter.toArray());
        if(CollectionUtils.isEmpty(agentList)){
            return false;
        }
        List<DynamicObject> filterAgentList = RefundHelper.filterAgentAmtByTransDetail(agentList, transDetailBill);
        return !filterAgentList.isEmpty();
    }

    /**
     * The shorter overloads fill the unused entry ids or detail id with null, and all of them end
     * with isHaveFee false.
     */
    public OperationResult autoRenote(Long billId, String billType){
        return autoRenote(billId, billType, null, null);
    }

    public OperationResult autoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds){
        return autoRenote(billId, billType, agentRefundEntryIds, null);
    }

    public OperationResult autoRenote(Long billId, String billType, Long transDetailId){
        return autoRenote(billId, billType, null, transDetailId);
    }

    public OperationResult autoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds, Long transDetailId, boolean isHaveFee) {
        // Any bill type other than cas_paybill is treated as an agent bill when choosing the log
        // operate key.
        String operate = "cas_paybill".equals(billType) ? "paybillAutoRenote" : "agentbillAutoRenote";
        RefundLogExecutor logExecutor = new RefundLogExecutor(billType, operate);
        // Locks are keyed by the id string, the entity and the operation. If either lock fails, a
        // failed result is logged and no processing happens.
        boolean lockBizSuccess = MutexServiceHelper.request(String.valueOf(billId), billType, "autoRenote");
        if(!lockBizSuccess){
            String msg = ResManager.loadKDString("业务单据已在确认退票中。", "RefundService_2", "fi-cas-business");
            return saveErrLog(loadPayOrAgentBill(billId, billType), new KDBizException(msg), logExecutor, null);
        }

        boolean lockTransDetailSuccess = transDetailId == null || MutexServiceHelper.request(String.valueOf(transDetailId), "bei_transdetail_cas", "autoRenote");
        if(!lockTransDetailSuccess){
            //释放业务单据锁
            MutexServiceHelper.release(String.valueOf(billId), billType, "autoRenote");
            String msg = ResManager.loadKDString("交易明细已在确认退票中。", "RefundService_3", "fi-cas-business");
            return saveErrLog(loadPayOrAgentBill(billId, billType), new KDBizException(msg), logExecutor, null);
        }
        // Both locks are released whether doAutoRenote returns or throws, so they are held only
        // for the length of this call.
        try {
            return doAutoRenote(billId, billType, agentRefundEntryIds, transDetailId, isHaveFee, logExecutor);
        }finally {
            //释放业务单据锁
            MutexServiceHelper.release(String.valueOf(billId), billType, "autoRenote");
            //释放流水明细锁
            if (transDetailId != null) {
                MutexServiceHelper.release(String.valueOf(transDetailId), "bei_transdetail_cas", "autoRenote");
            }
        }
    }

    private DynamicObject loadPayOrAgentBill(Long billId, String billType){
        // Loads only the fields used later. The entry ids let pushRecBill default to every agent
        // entry.
        return BusinessDataServiceHelper.loadSingle(billId, billType, "id,currency,org,refunddetailid,billno,entry.id");
    }

    private OperationResult doAutoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds, Long transDetailId, boolean isHaveFee, RefundLogExecutor logExecutor){
        DynamicObject payOrAgentBill = loadPayOrAgentBill(billId, billType);
        // A bill without entries has nothing to push, so the flow stops before any detail is
        // marked.
        if(payOrAgentBill.getDynamicObjectCollection("entry").isEmpty()){
            return saveErrLog(payOrAgentBill, new KDBizException("business bill no entry"), logExecutor, null);
        }

        //标记流水退款失败
        DynamicObject transDetail = transDetailId != null ? QueryServiceHelper.queryOne("bei_transdetail_cas", "id,billno,bizdate,debitamount,creditamount,bankcheckflag,company,refundsource",
                new QFilter("id", "=", transDetailId).toArray()) : null;

        // The detail is marked only when it was loaded, has a credit amount, has no refund source,
        // and its company has the refund-source check off. The mark commits in its own
        // transaction, independent of later steps. A non-exception failure is returned as-is,
        // without writing a renote log.
        if(EmptyUtil.isNoEmpty(transDetail) && EmptyUtil.isNoEmpty(transDetail.getBigDecimal("creditamount")) && EmptyUtil.isEmpty(transDetail.getString("refundsource")) && !RefundHelper.getIsRefundSourceCheck(transDetail.getLong("company"))){
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    OperationResult result = OperateServiceHelper.execOperateWithoutThrow("markrenote", "bei_transdetail_cas", new Object[]{transDetailId}, OperateOption.create());
                    if(!result.isSuccess()){
                        return result;
                    }
                }catch (Exception e){
                    tx.markRollback();
                    logger.error("TransDetail mark renote error: ", e);
                    return saveErrLog(payOrAgentBill, e, logExecutor, null);
                }
            }
        }

        DynamicObject revBill;
        try {
            //下推
            revBill = pushRecBill(payOrAgentBill, billType, agentRefundEntryIds, transDetail);
            // Fee handling applies only to pay bills, with a loaded detail, and only when the
            // caller passes isHaveFee true.
            if (isHaveFee && "cas_paybill".equals(billType) && EmptyUtil.isNoEmpty(transDetail)) {
                processFeeRefund(revBill, transDetail);
            }
        }catch (Exception e){
            logger.error("auto refund push error", e);
            return saveErrLog(payOrAgentBill, e, logExecutor, null);
        }
        // Wrapped in an array because the save and operation calls below take arrays.
        DynamicObject[] revBills = {revBill};
        //保存
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The save commits alone. On failure the unsaved receipt is still passed, so the
                // error log can reference it.
                SaveServiceHelper.save(revBills);
            }catch (Exception e){
                tx.markRollback();
                logger.error("auto refund dosave error: ", e);
                return saveErrLog(payOrAgentBill, e, logExecutor, revBills);
            }
        }

        // This try exists so that background matching is scheduled on every path from here on,
        // including error returns. Failures before this point return without scheduling it.
        try {
            //单据互信
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // These flags are read by the receivingrec operation on the receipt.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("WF", "true");
                    option.setVariableValue("DETAIL_AUTO_RENOTE", "true");
                    option.setVariableValue("ignoreValidation", "true");
                    logger.info("auto refund executing receivingrec");
                    // The ids are read after the save, so they are the ids of the stored receipts.
                    Object[] recIds = Arrays.stream(revBills).map(r -> r.getLong("id")).toArray();
                    OperateServiceHelper.execOperate("receivingrec", "cas_recbill", recIds, option);
                    logger.info("auto refund execute end receivingrec");
                }catch (Exception e){
                    tx.markRollback();
                    logger.error("auto refund receivingrec error: ", e);
                    return saveErrLog(payOrAgentBill, e, logExecutor,  revBills);
                }
            }

            // A fresh option describes the source for the refund operation. The entry ids are
            // added as JSON only when the caller supplied some.
            OperateOption option = OperateOption.create();
            option.setVariableValue("operateKey", "renote");
            option.setVariableValue("billType", billType);
            option.setVariableValue("billId", String.valueOf(payOrAgentBill.getPkValue()));
            if (CollectionUtils.isNotEmpty(agentRefundEntryIds)) {
                option.setVariableValue("entryIds", JSONObject.toJSONString(agentRefundEntryIds));
            }
            OperationResult result;
            //退款
            try {
                // Unlike the earlier steps, this call is not wrapped in a new transaction. An
                // exception becomes a logged failed result.
                result = OperateServiceHelper.execOperate("refund_backstage", "cas_recbill", revBills, option, true);
            }catch (Exception e){
                logger.error("auto refund doRefund error: ", e);
                return saveErrLog(payOrAgentBill, e, logExecutor, revBills);
            }
            // The refund detail id is linked only on success. On failure the message is logged and
            // the failed result is still logged and returned.
            if(result.isSuccess()){
                //将认领退款的refunddetailid更新为交易明细
                updateRefundDetailId(billType, (Long)payOrAgentBill.getPkValue(), transDetailId, agentRefundEntryIds);
            }else{
                String failResultMsg = CasHelper.getFailResultMsg(result);
                logger.error("auto refund doRefund fail: " + failResultMsg);
            }

            //保存日志
            logExecutor.saveAutoRenoteLog(result, revBills, payOrAgentBill);

            return result;
        }finally {
            // Runs once with the request context. The lambda uses the detail and receipt captured
            // from this call.
            ThreadPools.executeOnceIncludeRequestContext("detail_renote_match",() -> autoMatchTransDetail(transDetail, revBill));
        }
    }

    private void processFeeRefund(DynamicObject revBill, DynamicObject transDetail) {
        // Suppose the credit amount is 1000 and actrecamt is 1005. Then actrecamt becomes 1000 and
        // fee becomes 5. If actrecamt does not exceed the credit amount, the bill is left
        // unchanged.
        BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
        BigDecimal actRecAmt = revBill.getBigDecimal("actrecamt");
        if(EmptyUtil.isNoEmpty(creditAmount) && EmptyUtil.isNoEmpty(actRecAmt) && actRecAmt.compareTo(creditAmount) > 0){
            BigDecimal fee = actRecAmt.subtract(creditAmount);
            revBill.set("actrecamt", creditAmount);
            revBill.set("fee", fee);
            //清空本币相关
            revBill.set("localamt", BigDecimal.ZERO);
            DynamicObjectCollection entries = revBill.getDynamicObjectCollection("entry");
            if(EmptyUtil.isNoEmpty(entries)){
                entries.forEach(e->{
                    e.set("e_localamt", BigDecimal.ZERO);
                });
            }
            RecFillPropHelper.calculateAmtByRecamt(revBill);
        }
    }

    public OperationResult autoRenote(Long billId, String billType, Collection<Long> agentRefundEntryIds, Long transDetailId){
        // The four-argument overload defaults isHaveFee to false.
        return autoRenote(billId, billType, agentRefundEntryIds, transDetailId, false);
    }

    /**
     * 下推收款单
     * @param payOrAgentBill
     * @param billType
     * @param agentRefundEntryIds
     * @param transDetail
     * @return
     */
    public DynamicObject pushRecBill(DynamicObject payOrAgentBill, String billType, Collection<Long> agentRefundEntryIds, DynamicObject transDetail){
        DynamicObject[] revBills;
        // A pay bill is pushed whole under the pay conversion rule. An agent bill is pushed only
        // for the chosen entries under the agent rule.
        if("cas_paybill".equals(billType)) {
            revBills = CasBotpHelper.push(payOrAgentBill, "cas_recbill", ConvertRuleIdEnum.AUTO_RENOTE_PAY_REV.getRuleId());
        } else {
            if(CollectionUtils.isEmpty(agentRefundEntryIds)){
                // With no entry ids given, every entry of the agent bill is selected, and
                // collecting into a set drops duplicate ids.
                agentRefundEntryIds = payOrAgentBill.getDynamicObjectCollection("entry").stream().map(en -> en.getLong("id")).collect(Collectors.toSet());
            }
            revBills = CasBotpHelper.push(payOrAgentBill, "entry", agentRefundEntryIds, "cas_recbill", ConvertRuleIdEnum.AUTO_RENOTE_AGENT_REV.getRuleId());
        }
        // Only the first pushed receipt is kept and prepared.
        DynamicObject revBill = revBills[0];

        DynamicObject[] revBillArr = {revBill};

        RecBillSaveImpl recBillSave = new RecBillSaveImpl();
        // These preparation steps run on the unsaved receipt so that the later save and operations
        // receive a filled-in bill.
        recBillSave.process(revBill);
        PayAndRecFillTypeHelper.fillReceBillEntryType(revBill);
        ArApRecHelper.lockEntryAmtForArBill(revBill);
        DynamicObjectHelper.subStringPropMaxLenth(revBill, "txt_description");
        BookDateHelper.resetBookDate(revBillArr);
        RecFillPropHelper.fillPayerBankData(revBillArr);
        // The receipt is given audited status before it is ever saved.
        revBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
        //交易明细id
        if(transDetail != null) {
            revBill.set("refunddetailid", transDetail.get("id"));
            revBill.set("bizdate", transDetail.get("bizdate"));
            revBill.set("payeedate", transDetail.get("bizdate"));
        }
        return revBill;
    }



    /**
     * Returns true at once if the receipt id is not locked. Otherwise it polls up to 600 times, 50
     * ms apart (about 30 seconds), and returns true as soon as the lock clears. It returns false
     * if the id is still locked after the last poll.
     */
    private boolean checkTx(DynamicObject revBill) {
        String revId = String.valueOf(revBill.getLong("id"));
        List<String> revIds = Collections.singletonList(revId);
        List<String> lockedIds = TxCheckUtil.getLocked(revIds);
        if ((lockedIds.contains(revId))) {
            for (int i = 0; i < 600; i++) {
                logger.info("checkTx retry num:" + i + ", revId=" + revId);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    logger.info("checkTx error", e);
                }
                List<String> locks = TxCheckUtil.getLocked(revIds);
                if (!locks.contains(revId)) {
                    return true;
                }
            }
        }else{
            return true;
        }
        return false;

    }


    /**
     * 将认领退款的refunddetailid更新为交易明细
     */
    public static void updateRefundDetailId(String billType, Long payOrAgentId, Long transDetailId, Collection<Long> agentEntryIds){
        // For a pay bill, a bare object holding only the primary key and refunddetailid is written
        // with update.
        if("cas_paybill".equals(billType)){
            DynamicObject updatePayBill = new DynamicObject(EntityMetadataCache.getDataEntityType(billType), payOrAgentId);
            updatePayBill.set("refunddetailid", transDetailId);
            SaveServiceHelper.update(updatePayBill);
        }else{
            // For agent bills, a batch SQL statement sets one row per entry id. A null or empty
            // set of entry ids updates nothing.
            if(CollectionUtils.isNotEmpty(agentEntryIds)){
                List<Object[]> paramsList = agentEntryIds.stream()
                        .map(agentEntryId -> new Object[]{transDetailId, agentEntryId}).collect(Collectors.toList());
                String sql = "update T_CAS_AgentPayBillEntry set frefunddetailid = ? where fentryid = ?";
                DB.executeBatch(DBRouteConst.cas, sql, paramsList);
            }
        }
    }

    private static OperationResult saveErrLog(DynamicObject bill, Exception e, RefundLogExecutor logExecutor, DynamicObject[] revBills){
        OperationResult opResult = new OperationResult();
        opResult.setSuccess(false);
        // The exception message becomes the result message. revBills is null when no receipt
        // existed yet.
        opResult.setMessage(e.getMessage());
        logExecutor.saveAutoRenoteLog(opResult, revBills, bill);
        return opResult;
    }

    /**
     * description: 银行流水认领退款后，自动认领匹配流水 <br/>
     **/
    private void autoMatchTransDetail(DynamicObject transDetail, DynamicObject revBill){
        // With no transaction detail there is nothing to match.
        if(transDetail != null){
            try {
                //校验是否提交
                if (!checkTx(revBill)) {
                    logger.info("checkTx still locked, skip autoMatchTransDetail, revId=" + revBill.getLong("id"));
                    return;
                }
                BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
                BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
                boolean debitEmpty = EmptyUtil.isEmpty(debitAmount);
                boolean creditEmpty = EmptyUtil.isEmpty(creditAmount);
                String direction;
                String sourceEntity;
                ReceredWayEnum receredWayEnum;
                // Exactly one of the two amounts must be set. When both or neither are set,
                // nothing is matched.
                if (!debitEmpty || !creditEmpty) {
                    if ((debitEmpty && creditEmpty) || (!debitEmpty && !creditEmpty)) {
                        return;
                    }
                    if(!debitEmpty){
                        // For example, a debit of 200 gives pay from bei_intelpay with reverse
                        // matching, while a debit of -200 gives rec. A credit of 300 gives rec
                        // from bei_intelrec with auto matching.
                        direction = debitAmount.compareTo(BigDecimal.ZERO) > 0 ? "pay" : "rec";
                        sourceEntity = "bei_intelpay";
                        receredWayEnum = ReceredWayEnum.REVERSEMATCH;
                    }else{
                        direction = creditAmount.compareTo(BigDecimal.ZERO) > 0 ? "rec" : "pay";
                        sourceEntity = "bei_intelrec";
                        receredWayEnum = ReceredWayEnum.AUTOMATCH;
                    }

                    BigDecimal amt;
                    //是否协同其他工作流
                    if(revBill.getBoolean("relateotherflow")){
                        // Only when the receipt is flagged relateotherflow does a pay direction
                        // use unmatchamountpay. Every other case uses unmatchamountrec.
                        amt = "pay".equals(direction) ? revBill.getBigDecimal("unmatchamountpay") : revBill.getBigDecimal("unmatchamountrec");
                    }else{
                        amt = revBill.getBigDecimal("unmatchamountrec");
                    }

                    List<AutoMatchInfoParam> autoMatchInfoList = new ArrayList<>(1);
                    // Builds a single match entry that pairs the detail with the receipt, with a
                    // fresh global id generated for it.
                    AutoMatchInfoParam autoMatchInfoParam = new AutoMatchInfoParam(sourceEntity, transDetail.getString("billno"), transDetail.getLong("id"), "cas_recbill",
                            revBill.getString("billno"), revBill.getLong("id"), 0L, DynamicObjectHelper.getPk(revBill, "currency"), "", amt, transDetail.getString("bankcheckflag"), transDetail.getDate("bizdate"), String.valueOf(DB.genGlobalLongId()), direction);
                    autoMatchInfoList.add(autoMatchInfoParam);
                    logger.info("start autoMatchTransDetail");
                    // The list goes to the bei AutoMatchHelperService through dispatch, and then
                    // the same list and way are recorded by saveMatchLog.
                    DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{autoMatchInfoList, receredWayEnum.getValue(), null, true, null});
                    CasFlowConfirmLogHelper.saveMatchLog(autoMatchInfoList, receredWayEnum.getValue());
                }
            }catch (Exception e){
                // Errors are only logged, because this runs in the background after the result has
                // already been returned.
                logger.error("auto renote autoMatchTransDetail error: ",e);
            }
        }
    }
}
