/*
 * Fills in the source bill type on payment change bills that lack one and saves them in a new
 * transaction, returning the outcome as JSON from an RpcResult.
 */
package kd.fi.cas.business.service;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;
import kd.fi.cas.helper.SBillTypeHelper;

public class PayChgHisDataUpgrade {

    private static final Log LOGGER = LogFactory.getLog(PayChgHisDataUpgrade.class);

    public String upgrade() {
        RpcResult result = new RpcResult();
        // 查询出单据类型为空的付款变更单
        QFilter qf = new QFilter("sbilltype", "=", "");
        qf.or(new QFilter("sbilltype", "=", " "));
        DynamicObject[] payChgBills = BusinessDataServiceHelper.load("cas_paychgbill", String.join(",", "sourcetype", "sourcebillid", "sbilltype"), new QFilter[] {qf});
        // 给单据类型赋值
        SBillTypeHelper.setSBillType(payChgBills);
        // 保存单据
        try (TXHandle handle = TX.requiresNew("PayChgHisDataUpgrade.upgrade")) {
            try {
                SaveServiceHelper.save(payChgBills);
            } catch (Exception ex) {
                result.setStatusCode(RpcResultStatusCode.ERROR);
                result.setMessage(ex.getMessage());
                LOGGER.error(ex);
                handle.markRollback();
            }
        }
        return JSON.toJSONString(result);
    }
}
