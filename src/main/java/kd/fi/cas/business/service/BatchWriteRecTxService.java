/*
 * Writes receipt bills back to receivables as one step of an eventual-consistency transaction. For
 * the "rec" operation it loads the bill entries and looks only at those whose core document is an
 * ar_finarbill. Hot-account bills go into a set and are removed from the id list. Claim-center
 * entries that have a core bill become settlement requests. It then calls the receivables services
 * in order: settlement, ordinary write-back for the remaining ids, then the hot-field update. For
 * "rec" it returns the remaining ids.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.pojo.RecParam;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.util.EmptyUtil;

/**
 * 功能描述：收款单回写应收的最终一致性事务服务
 */
public class BatchWriteRecTxService extends EventualConsistencyService {
    private static final Log logger = LogFactory.getLog(BatchWriteRecTxService.class);

    public DtxResponse execute(Object input, Object o) throws Exception {
        RecParam param = (RecParam) input;
        // Ids are removed from this list as hot bills are found, so the ordinary write-back and
        // the response see only the rest.
        List<Long> recIdList = param.getIds();

        //需要结算的收款单分录
        List<Map<String, Object>> paramList = new ArrayList<>(10);
        Set<Long> hotBillIdSet = new HashSet<>(16);
        if ("rec".equals(param.getOperate())){
            // The query joins the entries, so a bill gives one row per entry and the same recId
            // can appear many times. The set and the repeated remove make that harmless.
            DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill",
                    "id,sourcebilltype,hotaccount,entry.id as entryId,entry.e_settleorg.id as settleOrgId," +
                            "entry.claimcomtrol as claimcomtrol,entry.e_corebilltype as entryCoreBillType," +
                            "entry.e_receivableamt as entryRecAmount,entry.e_corebillid as entryCoreBillId," +
                            "entry.e_corebillentryid as entryCoreBillEntryId",
                    new QFilter[]{new QFilter("id", "in",recIdList)});

            for (DynamicObject recBill : recBills) {
                long recId = recBill.getLong("id");
                String hotAccount = recBill.getString("hotaccount");
                String sourceBillType = recBill.getString("sourcebilltype");
                //核心单据是应收单时才处理
                if ("ar_finarbill".equals(recBill.get("entryCoreBillType"))){
                    //来源为收款认领单时，热点业务单据只更新热点信息，其余按核心单据结算
                    if("cas_claimcenterbill".equals(sourceBillType)){
                        // Only claim-center entries with claimcomtrol set are considered. A hot
                        // bill goes to the hot set and stops there. Otherwise an entry with a core
                        // bill id becomes a settlement map, with that id parsed from a string to a
                        // Long. The bill also stays in recIdList, so it gets the ordinary
                        // write-back as well.
                        if(recBill.getBoolean("claimcomtrol")){
                            if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount)){
                                hotBillIdSet.add(recId);
                                // recId is a primitive long, which cannot narrow to int, so it is
                                // boxed and remove(Object) removes the id value rather than an
                                // index.
                                recIdList.remove(recId);
                                continue;
                            }
                            if (EmptyUtil.isNoEmpty(recBill.getString("entryCoreBillId"))){
                                Map<String, Object> map = new HashMap<>();
                                map.put("recbillid",recBill.getLong("id"));
                                map.put("recbillentryid",recBill.getLong("entryId"));
                                map.put("corebillid",Long.valueOf(recBill.getString("entryCoreBillId")));
                                map.put("corebillentryid",recBill.getLong("entryCoreBillEntryId"));
                                map.put("receivableamt",recBill.getBigDecimal("entryRecAmount"));
                                map.put("settleorg",recBill.getLong("settleOrgId"));
                                //需要生成日记账
                                map.put("needbuildjournal",Boolean.TRUE);
                                paramList.add(map);
                            }
                        }
                    }else if (HotAccountEnum.HOTBILL.getValue().equals(hotAccount)){
                        // For bills from other sources, hot ones go only to the hot set; the rest
                        // stay in recIdList for the ordinary write-back.
                        hotBillIdSet.add(recId);
                        recIdList.remove(recId);
                    }
                }
            }


        }
        //结算
        if (paramList.size() > 0) {
            // Each call is a remote call to the ar app, and any exception leaves execute. For
            // operations other than "rec" nothing was filtered, so every id goes to
            // RecBillListener with the operation name as the method.
            logger.info("begin ReceiptClaimSetlleService : " + paramList);
            DispatchServiceHelper.invokeBizService("fi", "ar", "ReceiptClaimSetlleService",
                    "settle", new Object[]{paramList});
        }
        //存量修改
        if (recIdList.size() > 0) {
            logger.info("begin RecBillListener too : " + recIdList);
            DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener",
                    param.getOperate(), new Object[]{recIdList});
        }
        //更新热点业务字段信息
        if (hotBillIdSet.size()>0){
            logger.info("[BatchWriteRecTxService]hotRecBill writeBack : {}", hotBillIdSet);
            // The hot set is passed as a list to rec4InfoChange, which updates only the
            // hot-account fields.
            DispatchServiceHelper.invokeBizService("fi", "ar", "RecBillListener",
                    "rec4InfoChange", new Object[]{new ArrayList<>(hotBillIdSet)});
        }

        //收款操作返回已回写的收款单id
        if ("rec".equals(param.getOperate())){
            // The response holds the ids that went through the ordinary write-back, as a set;
            // other operations return null.
            CommonDtxResponse dtxResponse = new CommonDtxResponse();
            dtxResponse.put("recIdList",new HashSet<>(recIdList));
            return dtxResponse;
        }
        return null;
    }
}
