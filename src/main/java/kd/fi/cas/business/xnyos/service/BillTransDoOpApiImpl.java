/*
 * Runs a named operation on a list of bill ids for one form on behalf of a remote caller, and
 * wraps the outcome in an API result. doOp first checks the form against a configured whitelist.
 * It then narrows the ids with getNeedDoIds to bills whose status or flags fit the operation, and
 * executes the operation with option variables that ask to skip right and data-permission checks.
 * For the ids that succeeded, it resets the match flag after submit or audit, runs automatic
 * settlement for reversing receipts after receivingrec, and records the operation log.
 * getClaimHoted feeds doSettle, and createApiResult builds every response, including the early
 * returns.
 */
package kd.fi.cas.business.xnyos.service;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

public class BillTransDoOpApiImpl {
    private final static Log log = LogFactory.getLog(BillTransDoOpApiImpl.class);
    /**
     * Consulted only by updateMatchFlag, and only together with its form check; an operation
     * outside this set leaves matchflag untouched even on receipt or payment bills.
     */
    private static Set<String> OP_MATCHFLAG = Sets.newHashSet("submit", "audit");   //提交和审核通过更新单据的匹配标志为未匹配0
    /**
     * 执行异地OS提供的actionid操作
     *
     * @param entityKey    系统标识
     * @param operateKey   操作标识
     * @param ids          主键id
     * @return 接口结果
     */
    public static CustomApiResult doOp(String entityKey, String operateKey, List<Long> ids) {
        log.info("BillTransDoOpApiImpl.doOp:{},{},{}", entityKey, operateKey, ids == null ? "null" : ids.toString());

        Set<String> whiteList = ExtendConfigHelper.getCtOpApiFormWhiteList();
        // A form missing from the configured whitelist ends the call before any query, with an
        // empty data list and a failure status.
        if (!whiteList.contains(entityKey)) {
            String errMsg =  String.format(ResManager.loadKDString("表单【%s】不在白名单允许范围内，请联系管理员配置。", "BillTransDoOpApiImpl_0", "fi-cas-business", new Object[0]),entityKey);
            log.info("BillTransDoOpApiImpl.doOp.formNotInWhiteList:{}", entityKey);
            return createApiResult(new ArrayList<>(0), errMsg, Boolean.FALSE);
        }

        // A null id list becomes an empty one, so getNeedDoIds and the success response below can
        // still use it.
        if(ids == null){ids = new ArrayList<>(2);}
        Set<Long> needDoOpBillIds = getNeedDoIds(entityKey,operateKey,ids);
        // When no bill qualifies, the call counts as a success and returns the caller's ids. For
        // example, auditing ids whose bills are all already in status C runs no operation and
        // reports status true.
        if(needDoOpBillIds.size() == 0){
            log.info("BillTransDoOpApiImpl.needDoOpBillIds is empty");
            return createApiResult(ids, "", Boolean.TRUE);
        }

        log.info("BillTransDoOpApiImpl.operateKey:{};needDoOpBillIds:{}", operateKey, needDoOpBillIds);
        // Any exception from the operation or the follow-up steps is turned into a failed result
        // carrying its message and an empty data list.
        try {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("skipCheckDataPermission", "true");
            option.setVariableValue("skipCheckSpecialDataPermission", "true");

            OperationResult opResult = OperationServiceHelper.executeOperate(operateKey, entityKey, needDoOpBillIds.toArray(), option);
            //执行更新匹配标志
            log.info("BillTransDoOpApiImpl.updateMatchFlag.");
            // Only primary keys the operation reported as successful get their flag reset; they
            // come back as plain objects, so each is converted through its string form to Long.
            updateMatchFlag(entityKey, operateKey, (List<Long>) opResult.getSuccessPkIds().stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toList()));

            //对接收款单的红冲单进行结算处理
            log.info("BillTransDoOpApiImpl.doSettle.");
            // doSettle itself returns at once for anything but a successful receivingrec, so it
            // can be called for every operation.
            doSettle(operateKey, opResult);

            //记录单据操作的日志
            log.info("BillTransDoOpApiImpl.doErrLog.");
            BillTransXnyosLogService.getInstance().doErrLog(entityKey, operateKey, needDoOpBillIds, opResult);

            // The data returned is the list of successful keys, not the filtered ids, and the
            // status follows opResult.isSuccess(), with the message built by
            // BillTransXnyosCommon.errMsg.
            return createApiResult(opResult.getSuccessPkIds(), BillTransXnyosCommon.errMsg(entityKey,opResult), opResult.isSuccess());
        } catch (Exception e) {
            log.info("BillTransDoOpApiImpl error message:" + e.getMessage());
            return createApiResult(new ArrayList<>(0), e.getMessage(), Boolean.FALSE);
        }
    }

    /**
     * 收款操作成功后，对红冲收款单与其对应的蓝单执行自动结算
     *
     * @param operateKey  动作编码
     * @param opResult    结果
     */
    public static void doSettle(String operateKey, OperationResult opResult) {
        // Nothing is settled when the operation as a whole reports failure, even if some bills are
        // in the success list.
        if(!opResult.isSuccess()){
            return;
        }
        if(!"receivingrec".equalsIgnoreCase(operateKey)){
            return;
        }
        //根据红单的sourcebilltype和sourcebillid得到蓝单：认领单来源时查询认领生成的收款单，否则直接加载原单
        // 如果没有蓝单，则跳过
        Set<Long> sucIds = (Set<Long>) opResult.getSuccessPkIds().stream().map(o -> Long.valueOf(o.toString())).collect(Collectors.toSet());
        log.info("BillTransDoOpApiImpl.doSettle:{},{}", operateKey, sucIds.toString());
        DynamicObject[] targetBillDatas = BusinessDataServiceHelper.load(sucIds.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
        // hotaccount "2" marks the reversing (red) receipts; only those are settled, and the
        // others loaded here are ignored.
        Set<DynamicObject> hotRecBills = Arrays.stream(targetBillDatas).filter(o -> "2".equals(o.getString("hotaccount"))).collect(Collectors.toSet());
        if (hotRecBills.size() > 0) {
            for (DynamicObject targetHotRecbill : hotRecBills) {
                try {
                    long sourcebillid = targetHotRecbill.getLong("sourcebillid");
                    String sourcebilltype = targetHotRecbill.getString("sourcebilltype");
                    DynamicObject[] targetOldRecBill;
                    // For a red bill made from a claim bill, the blue receipt is looked up through
                    // getClaimHoted; otherwise sourcebillid is the blue receipt's own id and is
                    // loaded directly.
                    if ("cas_claimcenterbill".equals(sourcebilltype)) {
                        targetOldRecBill = getClaimHoted(targetHotRecbill);
                    } else {
                        targetOldRecBill = BusinessDataServiceHelper.load(new Object[]{sourcebillid}, MetadataServiceHelper.getDataEntityType("cas_recbill"));
                    }
                    if (targetOldRecBill == null || targetOldRecBill.length == 0) {
                        continue;
                    }
                    log.info( "结算处理蓝单id:{},红单id:{}", targetOldRecBill[0].getPkValue(), targetHotRecbill.getPkValue());
                    // Only the first blue bill is settled against the red one; on the claim path,
                    // that is the newest by createtime thanks to getClaimHoted's sort. Each side
                    // is passed as a one-element array to the fi/ar recself autoSettle service.
                    Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "recself", "autoSettle", new Object[]{new DynamicObject[]{targetOldRecBill[0]}, new DynamicObject[]{targetHotRecbill}});
                    String message = SerializationUtils.toJsonString(result);
                    log.info("BillTransDoOpApiImpl autoSettle result:" + message);
                } catch (Exception exc) {
                    // A failure for one red bill is logged and does not stop settlement of the
                    // others or fail doOp.
                    log.error("BillTransDoOpApiImpl.autoSettle.error:", exc);
                    continue;
                }
            }
        }
    }


    /**
     * 通过红冲获取蓝单 sourcebilltype sourcebillid
     *
     * @param targetHotRecbill 目标：已经创建的红单
     * @return 目标蓝单
     */
    public static DynamicObject[] getClaimHoted(DynamicObject targetHotRecbill) {
        //认领单生成的原单要获取生成时间最近的那张
        QFilter filter = new QFilter("sourcebillid", "=", targetHotRecbill.getLong("sourcebillid")).and("sourcebilltype", "=", "cas_claimcenterbill").and("billstatus","=","D");
        //查询认领单生成的已收款收款单
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("cas_recbill", new QFilter[]{filter}, "id",100);
        // Finding no paid receipt (billstatus D) generated from the same claim bill gives null,
        // which doSettle treats as "no blue bill"; at most 100 keys are queried.
        if(EmptyUtil.isEmpty(pkids)){
            return null;
        }
        DynamicObject[] targetOldRecBillS = BusinessDataServiceHelper.load(pkids.toArray(), MetadataServiceHelper.getDataEntityType("cas_recbill"));
        // Red bills are dropped, and the rest are sorted newest createtime first, so index 0 is
        // the latest blue receipt. For example, receipts created at 09:00 and 10:00 come back as
        // [10:00, 09:00]; the array is empty if every match was red.
        targetOldRecBillS = Arrays.stream(targetOldRecBillS).filter(o -> !"2".equals(o.getString("hotaccount"))).sorted(Comparator.comparing((DynamicObject o) -> o.getDate("createtime")).reversed()).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        return targetOldRecBillS;
    }

    public static <T> CustomApiResult createApiResult(List<T> datas, String msg, boolean isSuc) {
        CustomApiResult apiResult = new CustomApiResult();
        String info = ResManager.loadKDString("接收方：", "BillTransDoOpApiService_1", "bos-ext-tmc", new Object[0]);
        apiResult.setData(datas);
        // The localized receiver label is always prefixed, so even an empty msg yields a non-empty
        // message.
        apiResult.setMessage(info + msg);
        apiResult.setStatus(isSuc);
        return apiResult;
    }

    /**
     * 根据操作和单据状态、初始化标志 筛选需要操作的单据
     * @param operateKey 操作标识
     * @param ids 主键id
     * @return 需要更新的实体主键id
     */
    private static Set<Long> getNeedDoIds(String entityKey, String operateKey, List<Long> ids)
    {

        // A Set is used, so duplicate ids in the input collapse to one entry.
        Set<Long> returns = new HashSet<>(ids.size());

        // delete and deletehotrecbills only require that the id exists in entityKey; every other
        // operation also filters on the state that must hold before it runs.
        if(!"delete".equals(operateKey) && !"deletehotrecbills".equals(operateKey))
        {
            ArrayList<String> billstatus = new ArrayList<>();
            String isfinishinit = "";//初始化标志
            String isrefund = "";//是否退款标志
            String changestatus = "";
            //审核
            if("audit".equals(operateKey))
            {
                billstatus.add("B");
            }
            else if("unaudit".equals(operateKey))
            {
                billstatus.add("C");
            }
            //提交
            else if("unsubmit".equals(operateKey))
            {
                billstatus.add("B");
            }
            else if("submit".equals(operateKey))
            {
                billstatus.add("A");
            }
            //反初始化
            else if("antiinit".equals(operateKey))
            {
                // antiinit takes only bills already initialised (isfinishinit true), while
                // finishinit takes only those not yet initialised.
                isfinishinit = "1";
            }
            //初始化
            else if("finishinit".equals(operateKey))
            {
                isfinishinit = "0";
            }
            //收款
            else if("receivingrec".equals(operateKey))
            {
                billstatus.add("C");
            }
            //取消收款
            else if("cancelrec".equals(operateKey))
            {
                billstatus.add("D");
            }
            //付款
            else if("pay".equals(operateKey))
            {
                billstatus.add("C");
            }
            //取消付款
            else if("cancelpay".equals(operateKey))
            {
                billstatus.add("D");
            }
            //转退款
            else if("transrefund".equals(operateKey))
            {
                // transrefund accepts bills not yet marked as refund; cancelrefund accepts only
                // those already marked.
                isrefund = "0";
            }
            //取消退款转收款
            else if("cancelrefund".equals(operateKey))
            {
                isrefund = "1";
            }
            else if("transchange".equals(operateKey) && entityKey.equals("cas_paybill"))
            {
                // transchange is split by form: payment bills must have changestatus "changed",
                // while receipt bills may be in status C or D.
                changestatus = "changed";
            }
            else if("transchange".equals(operateKey) && entityKey.equals("cas_recbill"))
            {
                billstatus.add("C");
                billstatus.add("D");
            }
            else if("invalid".equals(operateKey))
            {
                // invalid accepts a bill in any of statuses A, B or C.
                billstatus.add("A");
                billstatus.add("B");
                billstatus.add("C");
            }

            // An operation matching none of the branches keeps only this id filter, so it runs on
            // every listed bill that exists.
            QFilter filter = new QFilter("id", "in", ids);
            if(!ObjectUtils.isEmpty(billstatus))
            {
                filter.and(new QFilter("billstatus", "in", billstatus));
            }

            //初始化标志过滤
            if(!ObjectUtils.isEmpty(isfinishinit))
            {
                // The string flag is turned into a boolean for the query: "1" gives true and "0"
                // gives false, while the empty default adds no condition.
                filter.and(new QFilter("isfinishinit","=","1".contentEquals(isfinishinit)));
            }
            if(!ObjectUtils.isEmpty(isrefund))
            {
                filter.and(new QFilter("isrefund","=","1".contentEquals(isrefund)));
            }
            if(!ObjectUtils.isEmpty(changestatus))
            {
                filter.and(new QFilter("changestatus","=", changestatus));
            }
            log.info("BillTransDoOpApiImpl doOp.filter:{}", SerializationUtils.toJsonString(filter));

            // For example, audit with ids [1, 2], where bill 1 is in status B and bill 2 in status
            // A, yields {1}.
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id", filter.toArray());
            List<Long> needIds = bills.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            log.info("BillTransDoOpApiImpl needIds:" + needIds);

            returns.addAll(needIds);
        }
        else {
            //删除、删除红冲单据操作
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, "id", filter.toArray());
            returns.addAll(bills.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        }
        return returns;
    }


    /**
     * 更新现金的匹配标志为0: 重新匹配
     * @param operateKey    操作
     */
    private static void updateMatchFlag(String formid, String operateKey, List<Long> ids){
        if(ids == null || ids.size() == 0){
            return;
        }

        // Only submit and audit reset the flag; other operations return here.
        if(!OP_MATCHFLAG.contains(operateKey)){
            return;
        }

        log.info("BillTransDoOpApiImpl.updateMatchFlag:{},{},{}.", formid, operateKey, ids.toString());
        // Only receipt and payment bills have their matchflag written; any other form is skipped.
        if(formid.equals("cas_recbill") || formid.equals("cas_paybill")){
            // Only id and matchflag are loaded, so the update writes back just the flag value "0".
            DynamicObject[] targetBills =  BusinessDataServiceHelper.load(formid, "id,matchflag", new QFilter[]{new QFilter("id", "in", ids)});
            log.info("BillTransDoOpApiImpl.updateMatchFlag.size:{}", targetBills.length);
            for(DynamicObject targetBill : targetBills){
                targetBill.set("matchflag", "0");
            }
            if(targetBills != null && targetBills.length > 0){
                SaveServiceHelper.update(targetBills);
            }
        }
    }

}
