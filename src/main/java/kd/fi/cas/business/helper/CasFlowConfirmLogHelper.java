/*
 * Flow-confirm log of the cash module: each automatic match of a transaction detail with a bill
 * is kept as a cas_flowconfirmlog record (detail, bill, amount, direction, claim way, match id).
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

public class CasFlowConfirmLogHelper {

    /** 保存匹配日志 */
    public static void saveMatchLog(List<AutoMatchInfoParam> matchInfos, String receredWay) {
        List<DynamicObject> logs = new ArrayList<>(matchInfos.size());
        for (AutoMatchInfoParam info : matchInfos) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_flowconfirmlog");
            log.set("sourceentity", info.getSourceEntity());
            log.set("sourcebillid", info.getSourceBillId());
            log.set("sourcebillno", info.getSourceBillNo());
            log.set("targetentity", info.getTargetEntity());
            log.set("targetbillid", info.getTargetBillId());
            log.set("targetbillno", info.getTargetBillNo());
            log.set("amount", info.getAmount());
            log.set("direction", info.getDirection());
            log.set("matchid", info.getMatchId());
            log.set("receredway", receredWay);
            log.set("createtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
