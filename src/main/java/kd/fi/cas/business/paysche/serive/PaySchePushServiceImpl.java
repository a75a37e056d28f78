/*
 * Payment schedules on the cash side. pushPayBill lets PushPayBillExecutorFactory split the
 * schedules into executors (merged, pushed one by one, waiting bills converted), runs them on the
 * shared base data, saves all payment bills they made in one transaction and answers one result
 * per linked bill entry, or a failure per schedule. fixPayScheBill, chargeBack and deletePayBill
 * take the amounts back from the payment bills through ReleaseAmountService (fix, back, delete).
 */
package kd.fi.cas.business.paysche.serive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.paysche.bean.ChargeBackInfo;
import kd.fi.cas.business.paysche.bean.PayRpcResult;
import kd.fi.cas.business.paysche.bean.PayScheFixInfo;
import kd.fi.cas.business.paysche.bean.PayScheFixResult;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.bean.ReleaseAmtInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.PushPayBillExecutorFactory;
import kd.fi.cas.business.paysche.push.PushPayBillExecutorResult;
import kd.fi.cas.enums.PayScheOpType;
import kd.fi.cas.helper.OperateServiceHelper;

/**
 * Pushing is all-or-nothing per call, while fix works per schedule and charge-back or delete per
 * call; failures come back as results with the exception message instead of being thrown.
 */
public class PaySchePushServiceImpl implements IPayScheService {

    private static final Log logger = LogFactory.getLog(PaySchePushServiceImpl.class);

    /**
     * This entity name is used to load and save bills and to pick the status-convert schedules
     * whose source is a payment bill.
     */
    private static final String PAY_BILL = "cas_paybill";

    @Override
    public List<PayRpcResult> pushPayBill(List<PaySchePayInfo> payInfoList) {
        // The whole push runs under this handle; the catch marks it for rollback, so a failure in
        // any executor or in the save leaves none of the pushed bills behind.
        try (TXHandle tx = TX.required()) {
            try {
                // Waiting payment bills are loaded before the factory splits the schedules, and
                // the executors then share one common resource.
                PushPayBillExecutorResult executors =
                        PushPayBillExecutorFactory.getExecutors(payInfoList, loadWaitPayBills(payInfoList));
                List<DynamicObject> payBills = new ArrayList<>();
                List<PushLinkInfo> linkInfos = new ArrayList<>();
                // Executors run in list order, and the bills and link infos of all of them are
                // gathered into single lists for one save.
                for (IPushPayBillExecutor executor : executors.getExecutorList()) {
                    PushContext context = executor.execute(executors.getCommonResource());
                    payBills.addAll(context.getPayBills());
                    linkInfos.addAll(context.getLinkInfoList());
                }
                // When no executor produced a bill, the thrown exception is caught below, so every
                // schedule fails with the push-failed message.
                if (payBills.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01",
                            "fi-cas-business", new Object[0]));
                }
                OperateOption option = OperateOption.create();
                // The save operation gets the variable isSchePush set to "true" in its option.
                option.setVariableValue("isSchePush", "true");
                // All gathered bills go to a single save call before any result is built.
                OperateServiceHelper.execOperate("save", PAY_BILL, payBills.toArray(new DynamicObject[0]), option);
                return pushResults(payInfoList, payBills, linkInfos);
            } catch (Exception e) {
                logger.error("排程单付款失败", e);
                tx.markRollback();
                // On any failure each input schedule gets its own failure result with the same
                // message, even if only one schedule caused it, because the rollback undoes the
                // bills of the others too.
                return payInfoList.stream().map(info -> fail(info.getScheId(), e)).collect(Collectors.toList());
            }
        }
    }

    /** 状态转换的付款计划：源单为待排程的付款单 */
    private Map<Long, DynamicObject> loadWaitPayBills(List<PaySchePayInfo> payInfoList) {
        // The distinct ids ensure a waiting bill shared by several schedules is loaded only once;
        // with no status-convert schedule the array is empty and the map comes back empty.
        Object[] ids = payInfoList.stream().filter(p -> p.isStatusConvert() && PAY_BILL.equals(p.getSourceBillType()))
                .map(PaySchePayInfo::getSourceBillId).distinct().toArray();
        // The capacity is twice the id count; with 3 ids it is 6.
        Map<Long, DynamicObject> payBills = new HashMap<>(ids.length * 2);
        for (DynamicObject payBill : BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(PAY_BILL))) {
            payBills.put(payBill.getLong("id"), payBill);
        }
        return payBills;
    }

    /** One success per linked bill entry; a schedule no entry is linked to failed. */
    private List<PayRpcResult> pushResults(List<PaySchePayInfo> payInfoList, List<DynamicObject> payBills,
                                           List<PushLinkInfo> linkInfos) {
        // If the same bill id appears twice, the first object is kept and the merge function
        // prevents a duplicate-key exception.
        Map<Long, DynamicObject> billById = payBills.stream()
                .collect(Collectors.toMap(b -> b.getLong("id"), b -> b, (b1, b2) -> b1));
        List<PayRpcResult> results = new ArrayList<>(payInfoList.size());
        for (PaySchePayInfo payInfo : payInfoList) {
            // Links are matched by schedule id: a schedule linked to two bill entries yields two
            // success results, and one with no link yields a single failure.
            List<PushLinkInfo> links = linkInfos.stream()
                    .filter(l -> payInfo.getScheId().equals(l.getPayScheId())).collect(Collectors.toList());
            if (links.isEmpty()) {
                results.add(fail(payInfo.getScheId(), new KDBizException(ResManager.loadKDString(
                        "付款计划未生成付款单。", "PaySchePushServiceImpl_01", "fi-cas-business", new Object[0]))));
            }
            for (PushLinkInfo link : links) {
                PayRpcResult result = new PayRpcResult();
                result.setScheId(payInfo.getScheId());
                result.setSuccess(true);
                result.setPayBillId(link.getPayBillId());
                // Each link's bill id must be among the saved bills; the bill number is read from
                // the bill object after the save call.
                result.setPayBillNo(billById.get(link.getPayBillId()).getString("billno"));
                result.setPayBillEntryId(link.getPayBillEntryId());
                results.add(result);
            }
        }
        return results;
    }

    @Override
    public List<PayScheFixResult> fixPayScheBill(List<PayScheFixInfo> fixInfoList) {
        // Each fix is released in its own call, so a failing schedule records its message and
        // leaves success unset without stopping the next ones.
        List<PayScheFixResult> results = new ArrayList<>(fixInfoList.size());
        for (PayScheFixInfo fixInfo : fixInfoList) {
            PayScheFixResult result = new PayScheFixResult();
            result.setPayScheId(fixInfo.getPayScheId());
            // A fix carries no reason, so null is passed for it.
            ReleaseAmtInfo releaseInfo = releaseInfo(fixInfo.getPayScheId(), fixInfo.getBatchPayId(),
                    fixInfo.getPayBillIdList(), fixInfo.getPayEntryIdList(), fixInfo.getFixAmt(), null);
            try {
                result.setDeletedPayEntryIds(release(Collections.singletonList(releaseInfo), PayScheOpType.FIX));
                result.setSuccess(true);
            } catch (Exception e) {
                logger.error("排程单调整失败", e);
                result.setMessage(e.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    @Override
    public PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList) {
        // Charge-back and delete share one path and differ only in the operation type given to
        // ReleaseAmountService.
        return chargeBack(chargeBackInfoList, PayScheOpType.BACK);
    }

    @Override
    public PayRpcResult deletePayBill(List<ChargeBackInfo> chargeBackInfoList) {
        return chargeBack(chargeBackInfoList, PayScheOpType.DELETE);
    }

    private PayRpcResult chargeBack(List<ChargeBackInfo> chargeBackInfoList, PayScheOpType opType) {
        // All infos are released together in one call, so a single exception fails the whole batch
        // and the result has a null schedule id.
        List<ReleaseAmtInfo> releaseInfos = chargeBackInfoList.stream().map(c -> releaseInfo(c.getPayScheId(),
                c.getBatchPayId(), c.getPayBillIdList(), c.getPayEntryIdList(), c.getChargeBackAmt(), c.getBackReason()))
                .collect(Collectors.toList());
        try {
            PayRpcResult result = new PayRpcResult();
            result.setDeletedPayEntryIds(release(releaseInfos, opType));
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            logger.error("排程单退单/删除失败", e);
            return fail(null, e);
        }
    }

    /** Releases the amounts from the payment bills; gives the ids of the entries emptied and dropped. */
    private Set<Long> release(List<ReleaseAmtInfo> releaseInfos, PayScheOpType opType) {
        // The bill ids of all infos are merged and deduplicated, so a bill touched by several
        // schedules is loaded once and every info works on the same object.
        Object[] payBillIds = releaseInfos.stream().flatMap(r -> r.getPayBillIdList().stream()).distinct().toArray();
        DynamicObject[] payBills = BusinessDataServiceHelper.load(payBillIds, EntityMetadataCache.getDataEntityType(PAY_BILL));
        // The loaded array is copied into an ArrayList because List.of gives an unmodifiable list.
        ReleaseAmountService service = new ReleaseAmountService(new ArrayList<>(List.of(payBills)), releaseInfos, opType);
        // Amounts are released first, then releaseWriteBackLock and then waitEcTx are called, in
        // this order.
        service.releaseAmt();
        service.releaseWriteBackLock();
        service.waitEcTx();
        // The LinkedHashSet copy keeps the service set's iteration order.
        return new LinkedHashSet<>(service.getDeletedPayEntryIdSet());
    }

    private static ReleaseAmtInfo releaseInfo(Long payScheId, Long batchPayId, List<Long> payBillIds,
                                              List<Long> payEntryIds, BigDecimal amount, String reason) {
        ReleaseAmtInfo info = new ReleaseAmtInfo();
        info.setPayScheId(payScheId);
        info.setBatchPayId(batchPayId);
        // Null id lists become empty lists and a null amount becomes zero, so ReleaseAmountService
        // never gets a null here.
        info.setPayBillIdList(payBillIds == null ? new ArrayList<>() : payBillIds);
        info.setPayEntryIdList(payEntryIds == null ? new ArrayList<>() : payEntryIds);
        info.setReleaseAmt(amount == null ? BigDecimal.ZERO : amount);
        info.setBackReason(reason);
        return info;
    }

    /**
     * The schedule id is null for the batch failures of charge-back and delete.
     */
    private static PayRpcResult fail(Long scheId, Exception e) {
        PayRpcResult result = new PayRpcResult();
        result.setScheId(scheId);
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        return result;
    }
}
