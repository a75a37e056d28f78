/*
 * Tells the balance model which bills changed: when the balance model is in use (extend config
 * useBalanceModel), one cas_balancemodellog record per bill with its entity, id, operation and the
 * org, account, currency and date whose balances it touches. Without the balance model nothing is
 * written.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.ExtendConfigHelper;

public class BalanceModelLogHelper {

    public static void doBalanceModelLog(DynamicObject[] bills, OperateType operateType) {
        if (bills == null || bills.length == 0 || !ExtendConfigHelper.useBalanceModel()) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_balancemodellog");
            log.set("billtype", bill.getDataEntityType().getName());
            log.set("billid", bill.getPkValue());
            log.set("operatetype", operateType.getValue());
            log.set("org", DynamicObjectHelper.getPk(bill, "org"));
            log.set("accountbank", DynamicObjectHelper.getPk(bill, "accountbank"));
            log.set("currency", DynamicObjectHelper.getPk(bill, "currency"));
            log.set("bizdate", bill.getDate("bizdate"));
            log.set("createtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
