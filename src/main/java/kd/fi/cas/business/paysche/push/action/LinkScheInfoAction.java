/*
 * Links each generated pay bill entry back to the payment schedule record it came from, and
 * appends the links to the context's link list. The context's pay info list is first indexed into
 * FIFO queues, keyed by fund or bill prefix plus the source bill id, the source entry id, or the
 * batch number joined with either id. The combined bills keyed by batch number then use the batch
 * queues, and the uncombined bill lists use the plain queues. The fund side is always handled
 * before the bill side.
 */
package kd.fi.cas.business.paysche.push.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.util.StringUtils;

public class LinkScheInfoAction extends AbstractActionChain {

    private PushContext context;

    /**
     * Each key starts with one of these prefixes, so a pay info with both a fund and a bill amount
     * is queued twice under separate keys and the fund and bill sides never consume each other's
     * entries.
     */
    private static final String PREFIX_BILL="bill_";
    private static final String PREFIX_FUND="fund_";
    private static final String PREFIX_UNDER_LINE="_";


    public LinkScheInfoAction(PushContext context){
        this.context=context;
    }

    @Override
    public void doExecute() {
        // One pay info is queued in the head map and in the entry map at once, and the two queues
        // are polled separately.
        Map<String, Queue<PaySchePayInfo>> headMap = new HashMap<>(context.getPayInfoList().size());
        Map<String, Queue<PaySchePayInfo>> entryMap = new HashMap<>(context.getPayInfoList().size());
        Map<String, Queue<PaySchePayInfo>> headMapBatch = new HashMap<>(context.getPayInfoList().size());
        Map<String, Queue<PaySchePayInfo>> entryMapBatch = new HashMap<>(context.getPayInfoList().size());
        for(PaySchePayInfo payInfo : context.getPayInfoList()){
            if(payInfo.hasFundAmt()){
                // For example, a fund pay info with source bill 100, entry 200 and batch "B1" is
                // queued under "fund_100" and "fund_200", and also under "fund_B1_100" and
                // "fund_B1_200".
                mappingPayInfo(payInfo, PREFIX_FUND+payInfo.getSourceBillId(), headMap);
                mappingPayInfo(payInfo, PREFIX_FUND+payInfo.getSourceEntryId(), entryMap);
                // Pay infos without a batch number never reach the batch maps, so only batched
                // records can be linked to a combined bill.
                if (StringUtils.isNotEmpty(payInfo.getBatchSeqNo()))
                {
                    mappingPayInfo(payInfo, PREFIX_FUND+payInfo.getBatchSeqNo()+PREFIX_UNDER_LINE+payInfo.getSourceBillId(), headMapBatch);
                    mappingPayInfo(payInfo, PREFIX_FUND+payInfo.getBatchSeqNo()+PREFIX_UNDER_LINE+payInfo.getSourceEntryId(), entryMapBatch);
                }
            }
            if (payInfo.hasBillAmt()) {
                mappingPayInfo(payInfo,PREFIX_BILL+payInfo.getSourceBillId() , headMap);
                mappingPayInfo(payInfo, PREFIX_BILL+payInfo.getSourceEntryId(), entryMap);
                if (StringUtils.isNotEmpty(payInfo.getBatchSeqNo()))
                {
                    mappingPayInfo(payInfo, PREFIX_BILL+payInfo.getBatchSeqNo()+PREFIX_UNDER_LINE+payInfo.getSourceBillId(), headMapBatch);
                    mappingPayInfo(payInfo, PREFIX_BILL+payInfo.getBatchSeqNo()+PREFIX_UNDER_LINE+payInfo.getSourceEntryId(), entryMapBatch);
                }
            }
        }
        //处理合并分录
        Map<String, DynamicObject> fundPayBills = context.getFundPayBills();
        if (!fundPayBills.isEmpty()) {
            for (Map.Entry<String, DynamicObject> fundPayBill : fundPayBills.entrySet()) {
                String key = fundPayBill.getKey();
                // The map key is the batch number, so the prefix becomes "fund_B1_" for batch "B1"
                // and matches the keys built for the batch maps above.
                List<PushLinkInfo> linkList = generateLinkInfo(fundPayBill.getValue(),PREFIX_FUND+key+PREFIX_UNDER_LINE, headMapBatch, entryMapBatch);
                context.getLinkInfoList().addAll(linkList);
            }
        }

        //处理付款分录
        List<DynamicObject> fundPayBillList = context.getFundPayBillList();
        if(fundPayBillList.size()>0){
            for (DynamicObject funPay : fundPayBillList) {
                // Uncombined fund bills use the plain prefix, so entry 200 is looked up as
                // "fund_200".
                List<PushLinkInfo> linkList = generateLinkInfo(funPay,PREFIX_FUND, headMap, entryMap);
                context.getLinkInfoList().addAll(linkList);
            }
        }
        //处理合并分录
        Map<String, DynamicObject> billPayBills = context.getBillPayBills();
        if (!billPayBills.isEmpty()) {
            for (Map.Entry<String, DynamicObject> billPayBill : billPayBills.entrySet()) {
                String key = billPayBill.getKey();
                // Same as the fund case, but with the "bill_" prefix, so it draws from the
                // draft-side queues only.
                List<PushLinkInfo> linkList = generateLinkInfo(billPayBill.getValue(),PREFIX_BILL+key+PREFIX_UNDER_LINE, headMapBatch, entryMapBatch);
                context.getLinkInfoList().addAll(linkList);
            }
        }
        //处理付款分录
        List<DynamicObject> billPayBillList = context.getBillPayBillList();
        for (DynamicObject billPayBill : billPayBillList) {
            List<PushLinkInfo> linkList = generateLinkInfo(billPayBill,PREFIX_BILL, headMap, entryMap);
            context.getLinkInfoList().addAll(linkList);
        }

    }

    /**
     * Queues keep insertion order, so payment records are handed out in the order of the context's
     * pay info list.
     */
    private void mappingPayInfo(PaySchePayInfo payInfo, String key, Map<String, Queue<PaySchePayInfo>> map) {
        Queue<PaySchePayInfo> entryQueue = map.computeIfAbsent(key, o -> new LinkedList<>());
        entryQueue.add(payInfo);
    }

    /**
     * Builds one link per entry of the given pay bill. Each link consumes the next queued pay info
     * for that entry's source, so two entries pointing at the same source take two different
     * schedule records.
     */
    private List<PushLinkInfo> generateLinkInfo(DynamicObject payBill, String prefix ,Map<String, Queue<PaySchePayInfo>> headMap,
                                                      Map<String, Queue<PaySchePayInfo>> entryMap) {
        List<PushLinkInfo> linkList = new ArrayList<>();
        DynamicObjectCollection entryList = payBill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryList) {
            String sourceEntryId = entry.getString("e_sourcebillentryid");
            Long sourceBillId = entry.getLong("e_sourcebillid");
            // An entry id of "0" is treated the same as an empty one, and the match falls back to
            // the source bill id.
            boolean entryIdIsNull = StringUtils.isEmpty(sourceEntryId) || sourceEntryId.equals("0");
            PaySchePayInfo payScheInfo;
            //根据source_billentry_id 在entrymap 中判断
            if (entryIdIsNull) {
                // poll removes the pay info from this queue only, so the next entry with the same
                // key gets the next record.
                payScheInfo = headMap.get(prefix+sourceBillId).poll();
            } else {
                payScheInfo = entryMap.get(prefix+sourceEntryId).poll();
            }

            // Once a queue is empty the entry gets no link, and processing continues with the next
            // entry.
            if(payScheInfo==null){
                continue;
            }
            PushLinkInfo linkInfo = new PushLinkInfo();
            linkInfo.setPayBillId((Long)payBill.getPkValue());
            linkInfo.setPayBillEntryId(entry.getLong("id"));
            linkInfo.setPayScheId(payScheInfo.getScheId());
            linkList.add(linkInfo);

        }
        return linkList;
    }
}
