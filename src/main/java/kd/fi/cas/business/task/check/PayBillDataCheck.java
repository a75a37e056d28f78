/*
 * Checks cash pay bills (cas_paybill) against bank pay bills (bei_bankpaybill) in both directions
 * and saves each kind of mismatch under the key cas_paybilldata_check. execute writes a title
 * entry, then runs checkPayBill and checkDownStreamBill. Each reads its full candidate set and
 * walks it in partitions of 5000, with one batched lookup per partition. Failing bill numbers are
 * collected into sets and joined into one message per failure kind. The two directions follow
 * different links: bank bills point up through sourcebillid, while cash bills point down through
 * bankpayingid.
 */
package kd.fi.cas.business.task.check;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.util.FiDataCheckUtil;
import kd.fi.cas.util.EmptyUtil;

public class PayBillDataCheck implements IFiDataCheckTask {


    private static final Log logger = LogFactory.getLog(PayBillDataCheck.class);


    /**
     * Returns false only when a stop is requested; otherwise it returns true, and mismatches are
     * reported only via saveResult.
     */
    @Override
    public boolean execute() {
        if (FiDataCheckUtil.isStop())
            return false;

        String msg = ResManager.loadKDString("出纳付款单数据一致性检查", "PayBillDataCheck_0", "fi-cas-business");
        FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");

        checkPayBill();
        checkDownStreamBill();
        return true;
    }


    /**
     * 检查银行付款单和上游 付款单是否一一对应
     */
    private static void checkPayBill() {
        // Only bank pay bills created from cas_paybill are checked; all of them are read unpaged
        // and newest first.
        QFilter[] beiFilter = new QFilter[]{new QFilter("srcbilltype", "=", "cas_paybill")};
        DynamicObjectCollection beiPayBills = QueryServiceHelper.query("bei_bankpaybill", "id,billno,bankpaystate,sourcebillid", beiFilter, "id desc", -1);
        List<List<DynamicObject>> lists = Lists.partition(beiPayBills, 5000);
        Set<String> noSrcbillList=new HashSet<>();
        Set<String> errStatusList=new HashSet<>(); // 状态不一致
        for (List<DynamicObject> subList: lists){
            // Ids rejected by EmptyUtil.isNoEmpty are not looked up, so the loop reports those
            // bank bills as having no source.
            Set<Long> sourcerIds = subList.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
            DynamicObjectCollection  casPaybills= QueryServiceHelper.query("cas_paybill","id,bankpaystatus",new QFilter[]{new QFilter("id", "in",sourcerIds)});
            //<sourcebillid，paystate>
            Map<Long,String > casPayStatusMap = casPaybills.stream().parallel().collect(HashMap::new, (m, d) -> m.put(d.getLong("id"), d.getString("bankpaystatus")), HashMap::putAll);
            Set<Long> casIds = casPayStatusMap.keySet();
            for(DynamicObject beiPayBill: subList){
                String billno = beiPayBill.getString("billno");
                long sourcebillid = beiPayBill.getLong("sourcebillid");
                String bankpaystatus = beiPayBill.getString("bankpaystate");
                // A bank bill whose source id is missing from cas_paybill is recorded and skipped,
                // so no status comparison is made for it.
                if (!casIds.contains(sourcebillid)){
                    noSrcbillList.add(billno);
                    continue;
                }
                String casBillStatus = casPayStatusMap.get(sourcebillid);
                // The cash side must hold "D", not the same code as the bank side. A bank bill in
                // "TS" is flagged when its cash bill's bankpaystatus is anything else, null
                // included.
                if ("TS".equals(bankpaystatus) && !"D".equals(casBillStatus) ){
                    errStatusList.add(billno);
                }
            }
        }
        // Nothing is saved for an empty set; otherwise one message lists every bill number,
        // comma-joined in HashSet order.
        if (EmptyUtil.isNoEmpty(noSrcbillList)){
            String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，银行付款单“%s”对应的付款单不存在，请检查。", "PayBillDataCheck_1", "fi-cas-business"), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }

        if(EmptyUtil.isNoEmpty(errStatusList)){
            String billStr = errStatusList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，银行付款单“%s”与对应的付款单状态不匹配，请检查。", "PayBillDataCheck_3", "fi-cas-business"), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }
    }

    /**
     * 检查状态为E的付款单是否都有对应的银行付款单
     */
    private static  void  checkDownStreamBill(){
        // Checks the downstream direction: each cash pay bill with billstatus "E" must reference
        // an existing bank pay bill through its bankpayingid.
        QFilter[] casFilter = {new QFilter("billstatus", "=", "E")};
        DynamicObjectCollection casPayBills = QueryServiceHelper.query("cas_paybill", "id,billno,bankpayingid", casFilter, "id desc", -1);
        List<List<DynamicObject>> lists = Lists.partition(casPayBills, 5000);
        Set<String> noSrcbillList = new HashSet<>();//没有银行付款单
        for (List<DynamicObject> subList: lists){
            Set<Long> bankpayIds = subList.parallelStream().map(d -> d.getLong("bankpayingid")).collect(Collectors.toSet());
            // Looks bank bills up by their own id, not by sourcebillid. A bank bill that exists
            // but names a different source bill therefore still satisfies this check.
            DynamicObjectCollection  bankPaybills = QueryServiceHelper.query("bei_bankpaybill","id",new QFilter[]{new QFilter("id", "in",bankpayIds)});
            Set<Long> sourceIds = bankPaybills.stream().parallel().map(data->data.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject data: subList){
                long bankpayingid = data.getLong("bankpayingid");
                String billno = data.getString("billno");
                // Each cash bill whose bankpayingid was not returned by the lookup is logged and
                // reported once by bill number.
                if (!sourceIds.contains(bankpayingid)){
                    logger.info("checkDownStreamBill(),current billno=[{}] downstream bill not exist……",billno);
                    noSrcbillList.add(billno);
                }
            }
        }
        // Uses message key PayBillDataCheck_2; as above, nothing is saved when no bill is missing.
        if (EmptyUtil.isNoEmpty(noSrcbillList)){
            String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳付款单数据一致性检查失败，付款单“%s”对应的银行付款单不存在，请检查。", "PayBillDataCheck_2", "fi-cas-business"), billStr);
            FiDataCheckUtil.saveResult("cas_paybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.PayBillDataCheck");
        }

    }







}
