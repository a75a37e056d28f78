/*
 * Pays schedules whose source is a payment bill waiting for scheduling (状态转换): no new bill is
 * pushed; the waiting bill itself stops waiting (iswaitsche false) and becomes the schedule's
 * payment bill, its scheduled entry linked to the schedule.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.bean.PushLinkInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.action.AbstractActionChain;
import kd.fi.cas.util.StringUtils;

/**
 * Builds no new bill: the chain runs convert first and then the fill step shared with
 * CombinePushPayBillExecutor on the same context, so a missing waiting bill throws out of convert
 * and the fill step never runs.
 */
public class SinglePushConvertPayBillExecutor implements IPushPayBillExecutor {

    private final List<PaySchePayInfo> payInfoList;

    public SinglePushConvertPayBillExecutor(List<PaySchePayInfo> payInfoList) {
        this.payInfoList = payInfoList;
    }

    @Override
    public PushContext execute(ExecutorCommonResource commonResource) {
        PushContext context = new PushContext(payInfoList);
        // The waiting bills come from the shared resource, keyed by bill id, and are looked up by
        // each schedule's source bill id.
        AbstractActionChain chain = AbstractActionChain.of(() -> convert(context, commonResource.getCasPayBills()));
        chain.setNext(CombinePushPayBillExecutor.fillAction(context, commonResource));
        chain.execute();
        return context;
    }

    /**
     * Schedules are handled in list order, and the first one whose waiting bill is absent aborts
     * the whole loop with its id in the message; bills of earlier schedules keep iswaitsche
     * already set to false in memory.
     */
    private void convert(PushContext context, Map<Long, DynamicObject> waitPayBills) {
        for (PaySchePayInfo payInfo : context.getPayInfoList()) {
            DynamicObject payBill = waitPayBills.get(payInfo.getSourceBillId());
            if (payBill == null) {
                String msg = ResManager.loadKDString("待排程的付款单[ID：%s]不存在。", "SinglePushConvertPayBillExecutor_01",
                        "fi-cas-business", new Object[0]);
                throw new KDBizException(String.format(msg, payInfo.getSourceBillId()));
            }
            payBill.set("iswaitsche", false);
            // The fund list is taken when hasFundAmt is true or hasBillAmt is false, so fund 50
            // with bill 100 goes to the fund list, fund 0 with bill 100 to the bill list, and
            // neither amount to the fund list.
            List<DynamicObject> payBills = payInfo.hasFundAmt() || !payInfo.hasBillAmt()
                    ? context.getFundPayBillList() : context.getBillPayBillList();
            // This compares by identity: two schedules with the same source bill id get the same
            // object from the map, so that bill is added once.
            if (payBills.stream().noneMatch(b -> b == payBill)) {
                payBills.add(payBill);
            }
            // An empty source entry id links every entry of the bill to the schedule; otherwise
            // only the entry whose id, read as a string, equals it.
            for (DynamicObject entry : payBill.getDynamicObjectCollection("entry")) {
                // 未指定分录时整单付款
                if (StringUtils.isEmpty(payInfo.getSourceEntryId()) || payInfo.getSourceEntryId().equals(entry.getString("id"))) {
                    PushLinkInfo linkInfo = new PushLinkInfo();
                    linkInfo.setPayBillId(payBill.getLong("id"));
                    linkInfo.setPayBillEntryId(entry.getLong("id"));
                    linkInfo.setPayScheId(payInfo.getScheId());
                    context.getLinkInfoList().add(linkInfo);
                }
            }
        }
    }
}
