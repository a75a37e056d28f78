/*
 * Pushes the selected source bills to fund pay bills and to draft bills in two batch pushes. It
 * then gives each payment schedule record its own target bill and merges all target bills sharing
 * a batch number into one bill per batch. The pay info list in the context drives which source
 * bills are pushed and how results are grouped. The merged bills are written to the context's fund
 * and bill maps, keyed by batch number, where the linking step later reads them. Fails if neither
 * side produces a bill.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

public class MultiPushAndCombineAction extends PushAction {
    private static final Log logger = LogFactory.getLog(MultiPushAndCombineAction.class);

    private PushContext context;
    private List<DynamicObject> sourceBillList;


    public MultiPushAndCombineAction(PushContext context, List<DynamicObject> sourceBillList) {
        this.context = context;
        this.sourceBillList = sourceBillList;
    }

    @Override
    public void doExecute() {
        // These maps are keyed by batch number and collect every target bill that will be merged
        // into that batch's single bill.
        Map<String, List<DynamicObject>> billPayBillMap = new HashMap<>(16);
        Map<String, List<DynamicObject>> fundPayBillMap = new HashMap<>(16);

        //业务单据ID-付款排程信息
        Map<Long, List<PaySchePayInfo>> sourceBillIdGroupedInfo = context.getPayInfoList().stream()
                .collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));
        // These maps hold, per batch number, the bill built from the pay info flagged as master
        // data; it becomes the head of the merged bill.
        Map<String, DynamicObject> masterFundPaybillMap = new HashMap<>(16);
        Map<String, DynamicObject> masterDraftPaybillMap = new HashMap<>(16);
        // 需要下推的业务单据
        List<DynamicObject> fundSourceBills = new ArrayList<>();
        List<DynamicObject> billSourceBills = new ArrayList<>();
        for (DynamicObject sourceBill : sourceBillList) {
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBill.getLong("id"));
            // A source bill whose records carry both amount types is pushed on both sides, once in
            // each batch.
            boolean hasFund = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasFundAmt());
            boolean hasBill = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasBillAmt());
            if (hasFund) {
                fundSourceBills.add(sourceBill);
            }
            if (hasBill) {
                billSourceBills.add(sourceBill);
            }
        }
        // 分别批量下推付款和草稿，获得单据ID相同的目标付款单分录ID-付款单集合和目标草稿分录ID-草稿单集合
        Map<Long, Map<String, DynamicObject>> batchFundPushResult = doPush(fundSourceBills);
        Map<Long, Map<String, DynamicObject>> batchBillPushResult = doPush(billSourceBills);
        for (DynamicObject sourceBill : sourceBillList) {
            Long sourceBillId = sourceBill.getLong("id");
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBillId);
            // A source bill missing from the push result yields an empty map, so every lookup
            // below returns null and is only logged.
            Map<String, DynamicObject> pushToFunds = batchFundPushResult.getOrDefault(sourceBillId, new HashMap<>(0));
            Map<String, DynamicObject> pushToBills = batchBillPushResult.getOrDefault(sourceBillId, new HashMap<>(0));
            // These sets are rebuilt for each source bill, so repeats of an entry id are detected
            // within one source bill only.
            Set<String> entryFunIds = new HashSet<>(16);
            Set<String> entryBillIds = new HashSet<>(16);
            for (int i = 0; i < payInfoList.size(); i++) {
                PaySchePayInfo payInfo = payInfoList.get(i);
                String batchNo = payInfo.getBatchSeqNo();
                String sourceEntryId = payInfo.getSourceEntryId();
                if (payInfo.hasFundAmt()) {
                    DynamicObject fundPay = pushToFunds.get(sourceEntryId);
                    if(fundPay == null){
                        logger.error("下推付款处理单失败，fundPay is null, sourceEntryId:{}",sourceEntryId);
                    }
                    //同一个批次号只有一张单据
                    List<DynamicObject> fundPayBillList = fundPayBillMap.get(batchNo);
                    if (fundPayBillList == null) {
                        fundPayBillList = new ArrayList<>(10);
                        fundPayBillMap.put(batchNo, fundPayBillList);

                    }
                    //业务单据分录ID相同的需要进行克隆
                    if (fundPay != null && !entryFunIds.add(sourceEntryId)) {
                        DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(fundPay, fundPay.getDataEntityType(),
                                true, true);
                        clonePayBill.set("id", DB.genLongId(fundPay.getDataEntityType().getAlias()));
                        fundPayBillList.add(clonePayBill);
                        // If several records in one batch are flagged as master, the last one
                        // processed decides the head bill.
                        if(payInfo.isMasterData()){
                            masterFundPaybillMap.put(batchNo,clonePayBill);
                        }
                    } else if (fundPay != null) {
                        fundPayBillList.add(fundPay);
                        if(payInfo.isMasterData()){
                            masterFundPaybillMap.put(batchNo,fundPay);
                        }
                    }
                }
                if (payInfo.hasBillAmt()) {
                    DynamicObject billPay = pushToBills.get(sourceEntryId);
                    if(billPay == null){
                        logger.error("下推付款处理单失败，billPay is null, sourceEntryId:{}",sourceEntryId);
                    }

                    List<DynamicObject> billPayBillList = billPayBillMap.get(batchNo);
                    if (billPayBillList == null) {
                        billPayBillList = new ArrayList<>(10);
                        billPayBillMap.put(batchNo, billPayBillList);
                    }
                    if (billPay != null && !entryBillIds.add(sourceEntryId)) {
                        DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(billPay, billPay.getDataEntityType(),
                                true, true);
                        clonePayBill.set("id", DB.genLongId(billPay.getDataEntityType().getAlias()));
                        billPayBillList.add(clonePayBill);
                        if(payInfo.isMasterData()){
                            masterDraftPaybillMap.put(batchNo,clonePayBill);
                        }
                    } else if (billPay != null) {
                        billPayBillList.add(billPay);
                        if(payInfo.isMasterData()){
                            masterDraftPaybillMap.put(batchNo,billPay);
                        }
                    }
                }
            }
        }
        // Both sides are checked before any merging, so one offending bill aborts the whole push
        // before the context is changed.
        validateTargetPayBill(fundPayBillMap);
        validateTargetPayBill(billPayBillMap);
        //合并付款处理单
        if (!fundPayBillMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> fundPayBills : fundPayBillMap.entrySet()) {
                List<DynamicObject> fundPayBillList = fundPayBills.getValue();
                String batchNo = fundPayBills.getKey();
                if (fundPayBillList.size() > 0) {
                    // When no master was recorded for the batch, the merge falls back to the first
                    // bill in the list.
                    DynamicObject fundPay = combine(fundPayBillList, masterFundPaybillMap.get(batchNo));
                    context.getFundPayBills().put(batchNo,fundPay);
                }
            }
        }
        //合并付款处理单
        if (!billPayBillMap.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> billPayBills : billPayBillMap.entrySet()) {
                List<DynamicObject> billPayBillList = billPayBills.getValue();
                String batchNo = billPayBills.getKey();
                if (billPayBillList.size() > 0) {
                    DynamicObject billPay = combine(billPayBillList,masterDraftPaybillMap.get(batchNo));
                    context.getBillPayBills().put(batchNo,billPay);
                }
            }
        }
        // If both result maps in the context are still empty, the push has produced nothing, and
        // the action fails instead of letting later steps run with no bills.
        if (context.getFundPayBills().size() == 0 && context.getBillPayBills().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("下推失败", "MultiPushAndCombineAction_01", "fi-cas-business", new Object[0]));
        }
    }

    /**
     * A target bill with rows in "billhead_lk" came from a header-level push instead of an
     * entry-level one, and merging such bills is rejected. The error names the source bill type
     * and id.
     */
    private void validateTargetPayBill(Map<String, List<DynamicObject>> payBillMap){
        for (Map.Entry<String, List<DynamicObject>> payBills : payBillMap.entrySet()) {
            List<DynamicObject> payBillList = payBills.getValue();
            for(DynamicObject payBill:payBillList){
                Long sourceBillId = payBill.getLong("sourcebillid");
                String sourceBillType = payBill.getString("sourcebilltype");
                DynamicObjectCollection targetRows = payBill.getDynamicObjectCollection("billhead_lk");
                if(targetRows!=null && targetRows.size()>0){
                    String errMsg = ResManager.loadKDString("付款失败，因为合并付款的排程单对应的业务源单[类型：%1$s，ID：%2$s]非分录下推。", "MultiPushAndCombineAction_02", "fi-cas-business",new Object[0]);
                    throw new KDBizException(String.format(errMsg,sourceBillType,String.valueOf(sourceBillId)));
                }
            }
        }
    }

    /**
     * 选出主表数据
     */
    private DynamicObject combine(List<DynamicObject> payBillList,DynamicObject masterPayBill) {
        // The head bill is changed in place and returned, so the entries of every other bill in
        // the batch end up in its "entry" collection.
        DynamicObject headBill = masterPayBill!=null?masterPayBill:payBillList.get(0);
        DynamicObjectCollection entryList = headBill.getDynamicObjectCollection("entry");
        // Bills are compared with equals, so only the head itself is left out, while its clones,
        // which are separate objects, are merged in.
        List<DynamicObject> otherPayBills = payBillList.stream().filter(payBill -> !payBill.equals(headBill))
                .collect(Collectors.toList());
        for (DynamicObject targetBill : otherPayBills) {
            entryList.addAll(targetBill.getDynamicObjectCollection("entry"));
        }
        return headBill;
    }

}
