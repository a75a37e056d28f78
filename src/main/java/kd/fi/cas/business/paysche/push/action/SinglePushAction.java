/*
 * Sorts the context's payment-schedule entries by source bill, pushes the source bills in a fund
 * batch and a bill batch, and then gathers the pushed payment bills into the context's fund and
 * bill lists. A source bill joins a batch when at least one of its entries has that kind of
 * amount, so one source bill can be in both batches. The inherited doPush returns, for each source
 * bill id, a map from source entry id to the pushed bill. When several entries share one source
 * entry, the first gets the pushed bill and each later one gets a clone with a new id. As a
 * result, every entry with an amount yields its own bill.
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
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.paysche.bean.PaySchePayInfo;
import kd.fi.cas.business.paysche.push.PushContext;

public class SinglePushAction extends PushAction {

    private static final Log logger = LogFactory.getLog(SinglePushAction.class);

    private PushContext context;

    private List<DynamicObject> sourceBills;

    /**
     * The context's pay info list is expected to hold entries for every bill in sourceBills,
     * looked up by the bill's "id".
     */
    public SinglePushAction(PushContext context, List<DynamicObject> sourceBills) {
        this.context = context;
        this.sourceBills = sourceBills;

    }

    @Override
    public void doExecute() {
        // 源单单据id分组
        Map<Long, List<PaySchePayInfo>> sourceBillIdGroupedInfo = context.getPayInfoList().stream().collect(Collectors.groupingBy(PaySchePayInfo::getSourceBillId));

        // 对源单分为资金下推单据，票据下推单据结合
        List<DynamicObject> fundSourceBills = new ArrayList<>();
        List<DynamicObject> billSourceBills = new ArrayList<>();
        for (DynamicObject sourceBill : sourceBills) {
            // For example, a bill whose entries are one fund-only and one bill-only goes into both
            // lists below. A bill with neither amount goes into neither list.
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBill.getLong("id"));
            // 该单据的平行子单据资金是否全部为空
            boolean hasFund = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasFundAmt()); // 只要存在一个有资金金额，就按资金下推
            // 该单据的平行子单据票据是否全部为空
            boolean hasBill = payInfoList.stream().filter(value -> value != null).anyMatch(value -> value.hasBillAmt()); // 只要存在一个有票据金额，就按票据下推
            if (hasFund) {
                fundSourceBills.add(sourceBill);
            }
            if (hasBill) {
                billSourceBills.add(sourceBill);
            }
        }
        // 资金批量
        Map<Long, Map<String, DynamicObject>> batchFundPushResult = doPush(fundSourceBills);

        // 票据批量
        Map<Long, Map<String, DynamicObject>> batchBillPushResult = doPush(billSourceBills);

        // Fund and bill use separate sets, so an entry that has both amounts takes the original
        // bill in each branch and is not cloned.
        Set<String> entryFunIds = new HashSet<>(16);
        Set<String> entryBillIds = new HashSet<>(16);

        for (DynamicObject sourceBill : sourceBills) {
            Long sourceBillId = sourceBill.getLong("id");
            List<PaySchePayInfo> payInfoList = sourceBillIdGroupedInfo.get(sourceBillId);

            // A bill missing from a batch result gets an empty map here, so its entries reach the
            // null branches and are only logged.
            Map<String, DynamicObject> pushToFunds = batchFundPushResult.getOrDefault(sourceBillId, new HashMap<>(0));

            Map<String, DynamicObject> pushToBills = batchBillPushResult.getOrDefault(sourceBillId, new HashMap<>(0));

            for (PaySchePayInfo payScheInfo : payInfoList) {
                String entryId = payScheInfo.getSourceEntryId();
                if (payScheInfo.hasFundAmt()) {
                    DynamicObject payBill = pushToFunds.get(entryId);
                    if (payBill != null) {
                        // For example, three entries on source entry A with fund amounts add the
                        // pushed bill once and then two clones, giving three bills in the fund
                        // list.
                        if (!entryFunIds.add(entryId)) {
                            // 同一分录重复时克隆单据并生成新id
                            DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
                            // The new id comes from DB.genLongId for the entity's alias, so a
                            // clone does not share the original bill's id.
                            clonePayBill.set("id", DB.genLongId(payBill.getDataEntityType().getAlias()));
                            context.getFundPayBillList().add(clonePayBill);
                        } else {
                            context.getFundPayBillList().add(payBill);
                        }
                    } else {
                        // Nothing is thrown here, so the fund list can end up shorter than the
                        // number of entries that have fund amounts.
                        logger.error("下推付款处理单失败，hasFundAmt payBill is null, sourceEntryId:{}", entryId);
                    }
                }
                // This check runs even when the fund branch has already run, so an entry with both
                // amounts contributes to both lists.
                if (payScheInfo.hasBillAmt()) {
                    DynamicObject payBill = pushToBills.get(entryId);
                    if (payBill != null) {
                        if (!entryBillIds.add(entryId)) {
                            DynamicObject clonePayBill = (DynamicObject) OrmUtils.clone(payBill, payBill.getDataEntityType(), true, true);
                            clonePayBill.set("id", DB.genLongId(payBill.getDataEntityType().getAlias()));
                            context.getBillPayBillList().add(clonePayBill);
                        } else {
                            context.getBillPayBillList().add(payBill);
                        }
                    } else {
                        logger.error("下推付款处理单失败，hasBillAmt payBill is null, sourceEntryId:{}", entryId);
                    }
                }
            }
        }
    }
}
