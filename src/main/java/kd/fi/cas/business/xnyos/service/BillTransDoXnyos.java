/*
 * Transfers bills to other tenants according to a transfer configuration. doTransfer returns
 * quietly when the license check fails, and otherwise hands off to transferLicensed. That method
 * groups the bills per tenant with BillTransXnyosCommon.getTenantBills and calls xnyosTransfer for
 * each group that isNeedTrans approves. xnyosTransfer either pushes the bills and requests the
 * configured remote operations at once, or registers them for asynchronous handling.
 */
package kd.fi.cas.business.xnyos.service;

import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.XnyosLicenseCheck;
import kd.fi.cas.business.xnyos.service.EC.BillTransCtPushService;
import kd.fi.cas.business.xnyos.service.EC.BillTransECRegister;
import kd.fi.cas.business.xnyos.service.EC.BillTransOperateService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;
import kd.fi.cas.xnyos.entity.BillTransTenantBillEntity;

public class BillTransDoXnyos {
    private static Log log = LogFactory.getLog(BillTransDoXnyos.class);

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates exactly one instance without explicit locking.
     */
    static class Singleton {
        private static BillTransDoXnyos instance = new BillTransDoXnyos();
    }

    public static BillTransDoXnyos getInstance() {
        return Singleton.instance;
    }

    /**
     * 将单据同步到异地租户
     *
     * @param billTransSet 异地同步时的配置
     * @param billDatas    单据
     * @param isEvent      是否由事件触发
     */
    public void doTransfer(BillTransSetEntity billTransSet, DynamicObject[] billDatas, boolean isEvent) {
        try {
            if (!XnyosLicenseCheck.checkLicense()) {
                return;
            }
            transferLicensed(billTransSet, billDatas, isEvent);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error("BillTransDoXnyos.doTransfer error:", ex);
            throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(ex));
        }
    }

    /**
     * 许可检查通过后的同步；异常由 doTransfer 记录并转为 KDBizException
     */
    void transferLicensed(BillTransSetEntity billTransSet, DynamicObject[] billDatas, boolean isEvent) {
            // A missing configuration or one whose isValiadOp is false transfers nothing and
            // raises no error.
            if (billTransSet == null || !billTransSet.isValiadOp()) {
                log.info("BillTransDoXnyos.doTransfer.billTransSet is null or isOnlyValiad. isEvent:{}", isEvent);
                return;
            }

            log.info("BillTransDoXnyos.doTransfer.getTenantBills:{}.", isEvent);
            List<BillTransTenantBillEntity> tenantBills = BillTransXnyosCommon.getTenantBills(billTransSet, billDatas);
            log.info("BillTransDoXnyos.doTransfer.tenantBills:{}", SerializationUtils.toJsonString(tenantBills));
            // An empty grouping, for example when no bill maps to a tenant, ends the transfer with
            // only a log line.
            if (tenantBills == null || tenantBills.size() == 0) {
                log.info("BillTransDoXnyos.doTransfer.billTransSet is null");
                return;
            }
            CtsyTenant tenant_login = billTransSet.getTenant_login();
            log.info("BillTransDoXnyos.doTransfer.tenant_login:{},{}", isEvent, SerializationUtils.toJsonString(tenant_login));
            for (BillTransTenantBillEntity bill : tenantBills) {
                CtsyTenant tenant_bill = bill.getTenant();
                //判断是否需要同步
                if (BillTransXnyosCommon.isNeedTrans(tenant_login, tenant_bill)) {
                    // Each tenant group is handled on its own, so a group rejected by isNeedTrans
                    // does not affect the others.
                    xnyosTransfer(billTransSet, bill, isEvent);
                }
            }
            log.info("BillTransDoXnyos.doTransfer.end:{}.", isEvent);
    }

    /**
     * Handles one tenant group. The rule id comes from the bill type and the logged-in and bill
     * tenants, and is passed to both the immediate push and the asynchronous registration.
     */
    public void xnyosTransfer(BillTransSetEntity billTransSet, BillTransTenantBillEntity bill, boolean isEvent) {
        CtsyTenant tenant_login = billTransSet.getTenant_login();
        CtsyTenant tenant_bill = bill.getTenant();
        String billType = billTransSet.getBillType();
        String ruleId = BillTransXnyosCommon.getRuleId(billType, tenant_login, tenant_bill);
        //单据主键list
        List<Long> srcIds = bill.getBills();
        //单据编号list
        List<String> srcBillNos = bill.getBillNos();
        //接收方的转单配置
        List<BillTransSetPointEntity> pushPoints = billTransSet.getSetPointEntity();
        //接收方的ActionID配置
        List<BillTransSetApiEntity> ops = billTransSet.getSetApiEntitys();

        //如果是事件的话，不支持异步，不需要判断异步参数
        if (isEvent || !billTransSet.isAsync()) {
            //同步
            BillTransCtPushService.getInstance().ctPush(tenant_login, tenant_bill, billType, srcIds, ruleId, pushPoints, "push-sync.");
            // ctOpApi is called after the push with the same source ids and the configured
            // operation list; the prefixes "push-sync." and "doapi-sync." tell the two steps apart
            // in logs.
            BillTransOperateService.getInstance().ctOpApi(tenant_login, tenant_bill, billType, srcIds, ops, "doapi-sync.");
        }
        else {
            //异步
            BillTransECRegister.registerECXnyosService(tenant_login, tenant_bill, billType, srcIds, srcBillNos, ruleId, pushPoints, ops);
        }
    }
}
