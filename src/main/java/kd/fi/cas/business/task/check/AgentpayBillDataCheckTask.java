/*
 * Cross-checks cash agent-pay bills (cas_agentpaybill) against bank agent-pay bills
 * (bei_bankagentpay) in both directions and records each kind of mismatch through
 * FiDataCheckUtil.saveResult. execute writes a title entry, then runs the upstream check and the
 * downstream check, in that order. Each check reads its full candidate set and walks it in
 * fixed-size partitions, with one batched lookup per partition. It gathers the failing bill
 * numbers into sets and joins each set into one message. Every saveResult call passes the same
 * key, module and class name.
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

public class AgentpayBillDataCheckTask implements IFiDataCheckTask{

    private static final Log logger = LogFactory.getLog(PayBillDataCheck.class);
    /**
     * Returns false without running any check only when FiDataCheckUtil.isStop() reports a stop;
     * otherwise it returns true even if mismatches were found, because findings are reported
     * solely through saveResult.
     */
    @Override
    public boolean execute() {
        if (FiDataCheckUtil.isStop())
            return false;

        String msg = ResManager.loadKDString("出纳代发单数据一致性检查", "AgentpayBillDataCheck_0", "fi-cas-business");
        // Written before the checks run; if both checks find nothing, this is the only entry saved
        // for the key.
        FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");

        // 检查银行代发单和上游出纳代发单的一致性
        checkAgentPayBill();
        //检查下游单据和出纳单据的一致性
        checkDownStreamBill();
        return true;
    }

    /**
     *   (1)校验出纳代发单和银行代发单的存在性；
         （2）校验代发单状态和银行代发单状态的匹配性；
     */
    private static  void checkAgentPayBill(){
        QFilter[] beiFilter = new QFilter[]{new QFilter( "sourcebillid", "is not null",null)};
       // Reads every bank agent-pay bill that names a source bill, unpaged (limit -1) and newest
       // id first. Partitioning keeps each later "in" lookup to at most 5000 ids; for example,
       // 12001 rows give batches of 5000, 5000 and 2001.
       DynamicObjectCollection  beiBills= QueryServiceHelper.query("bei_bankagentpay", "id,billno,paystate,sourcebillid", beiFilter, "id desc", -1);
       List<List<DynamicObject>> lists = Lists.partition(beiBills, 5000);
       // Sets report each bill number once, and the joined message follows HashSet iteration order
       // rather than the id order of the query.
       Set<String> noSrcbillList=new HashSet<>();
       Set<String> errStatusList=new HashSet<>();
       for (List<DynamicObject> subList: lists){
           // Rows whose sourcebillid fails EmptyUtil.isNoEmpty are left out of the lookup, so the
           // loop below normally files them under noSrcbillList.
           Set<Long> sourcerIds = subList.parallelStream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid"))).map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
           DynamicObjectCollection  casPaybills= QueryServiceHelper.query("cas_agentpaybill","id,bankagentpaystatus",new QFilter[]{new QFilter("id", "in",sourcerIds)});
           //<sourcebillid，paystate>
           Map<Long,String > casPayStatusMap = casPaybills.stream().parallel().collect(HashMap::new, (m, d) -> m.put(d.getLong("id"), d.getString("bankagentpaystatus")), HashMap::putAll);
           // Ids actually found in cas_agentpaybill; a source id missing here means the referenced
           // cash bill does not exist.
           Set<Long> casIds = casPayStatusMap.keySet();
           for(DynamicObject beiPayBill: subList){
               String billno = beiPayBill.getString("billno");
               long sourcebillid = beiPayBill.getLong("sourcebillid");
               String bankpaystatus = beiPayBill.getString("paystate");
               if (!casIds.contains(sourcebillid)){
                   logger.info("checkAgentPayBill(),current billno=[{}], it's sourcebillid[{}] not exist……",billno,sourcebillid);
                   noSrcbillList.add(billno);
                   continue;
               }
               String casBillStatus = casPayStatusMap.get(sourcebillid);
               // Only the "TS" bank state is compared. A bank bill in "TS" is flagged when its
               // cash bill's bankagentpaystatus is anything other than "TS", including null; bank
               // bills in any other state are never flagged.
               if ("TS".equals(bankpaystatus) && !"TS".equals(casBillStatus) ){
                   errStatusList.add(billno);
               }
           }
       }
       // Saves one result per failure kind, listing all bill numbers comma-joined (e.g. "B1,B2");
       // nothing is saved when the set is empty.
       if (EmptyUtil.isNoEmpty(noSrcbillList)){
           String billStr = noSrcbillList.parallelStream().collect(Collectors.joining(","));
           String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，银行代发单“%s”对应的代发单不存在，请检查。", "AgentpayBillDataCheck_1", "fi-cas-business"), billStr);
           FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
       }
       if(EmptyUtil.isNoEmpty(errStatusList)){
           String billStr = errStatusList.parallelStream().collect(Collectors.joining(","));
           String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，银行代发单“%s”与对应的代发单状态不匹配，请检查。", "AgentpayBillDataCheck_3", "fi-cas-business"), billStr);
           FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
       }
    }

    /**
     * 检查代发单和银行代发单是否一一对应
     */
    private static void checkDownStreamBill(){
        // Checks the opposite direction: every cash agent-pay bill whose bankagentpaystatus is
        // "OS" must be the source of at least one bank agent-pay bill. Batches here hold 1000 ids.
        QFilter[] casFilter = {new QFilter("bankagentpaystatus", "=", "OS")};
        DynamicObjectCollection casPayBills = QueryServiceHelper.query("cas_agentpaybill", "id,billno", casFilter, "id desc", -1);
        List<List<DynamicObject>> lists = Lists.partition(casPayBills, 1000);
        Set<String> noDownstreamBillNos = new HashSet<>();
        for (List<DynamicObject> subList: lists){
            Set<Long> sourceIds = subList.parallelStream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection  bankApbills = QueryServiceHelper.query("bei_bankagentpay","sourcebillid",new QFilter[]{new QFilter("sourcebillid", "in",sourceIds)});
            // Only presence matters, so several bank bills pointing to the same cash bill collapse
            // into one id.
            Set<Long> existSrcIds = bankApbills.stream().map(d->d.getLong("sourcebillid")).collect(Collectors.toSet());
            for (DynamicObject data: subList){
                if (!existSrcIds.contains(data.getLong("id"))){
                    String billno = data.getString("billno");
                    noDownstreamBillNos.add(billno);
                    logger.info("checkDownStreamBill(),current billno=[{}] downstream bill not exist……",billno);
                }
            }
        }
        // Reports the same way as checkAgentPayBill, under message key AgentpayBillDataCheck_2.
        if (EmptyUtil.isNoEmpty(noDownstreamBillNos)){
            String billStr = noDownstreamBillNos.parallelStream().collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("出纳代发单数据一致性检查失败，代发单“%s”对应的银行代发单不存在，请检查。", "AgentpayBillDataCheck_2", "fi-cas-business"), billStr);
            FiDataCheckUtil.saveResult("cas_agentpaybilldata_check", "cas", false, msg, "kd.fi.cas.business.task.check.AgentpayBillDataCheckTask");
        }
    }


}
