/*
 * Pushes merged payment schedules (合并付款): the source bills are pushed once for fund and once for
 * draft payment, the pushed bills of a batch number are merged into one bill, and each entry of a
 * merged bill is linked to its schedule.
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
import kd.fi.cas.business.paysche.push.action.FillSchePayInfoAction;
import kd.fi.cas.business.paysche.push.action.LinkScheInfoAction;
import kd.fi.cas.business.paysche.push.action.MultiPushAndCombineAction;

public class CombinePushPayBillExecutor implements IPushPayBillExecutor {

    private final List<DynamicObject> sourceBillList;
    private final List<PaySchePayInfo> payInfoList;

    public CombinePushPayBillExecutor(List<DynamicObject> sourceBillList, List<PaySchePayInfo> payInfoList) {
        // 源单已不存在的付款计划不生成付款单
        this.sourceBillList = sourceBillList.stream().filter(Objects::nonNull).collect(Collectors.toList());
        this.payInfoList = payInfoList;
    }

    @Override
    public PushContext execute(ExecutorCommonResource commonResource) {
        PushContext context = new PushContext(payInfoList);
        AbstractActionChain chain = new MultiPushAndCombineAction(context, sourceBillList);
        chain.setNext(AbstractActionChain.of(context::assignIds))
                .setNext(new LinkScheInfoAction(context))
                .setNext(fillAction(context, commonResource));
        chain.execute();
        return context;
    }

    /** 带出付款计划的付款信息 */
    static FillSchePayInfoAction fillAction(PushContext context, ExecutorCommonResource commonResource) {
        FillSchePayInfoAction fillAction = new FillSchePayInfoAction(context);
        fillAction.setCommonResource(commonResource);
        return fillAction;
    }
}
