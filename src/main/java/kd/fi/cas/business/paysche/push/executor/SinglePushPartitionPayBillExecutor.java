/*
 * Pushes payment schedules that are not merged: the source bills are pushed for fund and for draft
 * payment, every schedule gets a payment bill of its own (a clone when several schedules pay the
 * same source entry), and each entry is linked to its schedule.
 */
package kd.fi.cas.business.paysche.push.executor;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.IPushPayBillExecutor;
import kd.fi.cas.business.paysche.push.PushContext;
import kd.fi.cas.business.paysche.push.action.AbstractActionChain;
import kd.fi.cas.business.paysche.push.action.LinkScheInfoAction;
import kd.fi.cas.business.paysche.push.action.SinglePushAction;

public class SinglePushPartitionPayBillExecutor implements IPushPayBillExecutor {

    private final List<DynamicObject> sourceBillList;
    private final List<PaySchePayInfo> payInfoList;

    public SinglePushPartitionPayBillExecutor(List<DynamicObject> sourceBillList, List<PaySchePayInfo> payInfoList) {
        // 源单已不存在的付款计划不生成付款单
        this.sourceBillList = sourceBillList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        this.payInfoList = payInfoList;
    }

    @Override
    public PushContext execute(ExecutorCommonResource commonResource) {
        PushContext context = new PushContext(payInfoList);
        AbstractActionChain chain = new SinglePushAction(context, sourceBillList);
        chain.setNext(AbstractActionChain.of(context::assignIds))
                .setNext(new LinkScheInfoAction(context))
                .setNext(CombinePushPayBillExecutor.fillAction(context, commonResource));
        chain.execute();
        return context;
    }
}
