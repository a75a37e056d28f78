/*
 * Creates the tenant payment setting once, when an entity event fires in a non-ERP tenant. If the
 * marker entity cas_tenantpayset_inertlog has no rows, it saves a cas_tenantpayset for the tenant
 * base data with status A, payment allowed and enabled. It then saves a marker row, so the marker
 * table, not the setting table, decides whether initialisation has already run. The event's form
 * and operation are only logged. Any exception is logged and rethrown as KDBizException.
 */
package kd.fi.cas.business.xnyos;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.xnyos.BillTransXnyosCommon;

/**
 * 互联互通中子租户首次初始化租户支付设置
 */
public class CasTenantPaySetEventHandle implements IEventServicePlugin {
    private static Log log = LogFactory.getLog(CasTenantPaySetEventHandle.class);

    public Object handleEvent(KDBizEvent evt) {
        try {
            if (!XnyosLicenseCheck.checkLicense()) {
                return null;
            }
            return handleEventLicensed(evt);
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(BillTransXnyosCommon.getExceptionErrInfo(e));
        }
    }

    /**
     * 许可检查通过后的处理；异常由 handleEvent 记录并转为 KDBizException
     */
    Object handleEventLicensed(KDBizEvent evt) {
            boolean isErp = BillTransXnyosCommon.isErpTenant(BillTransXnyosCommon.getLoginTenant());
            if (isErp) {
                log.info("CasTenantPaySetEventHandle isErp");
                return null;
            }
            EntityEvent event = (EntityEvent) evt;
            String formId = event.getEntityNumber();
            String opKey = event.getOperation();
            log.info("CasTenantPaySetEventHandle.begin:{},{}", formId, opKey);
            // Without tenant base data there is nothing to link the setting to, so initialisation
            // is skipped and is tried again on the next event.
            DynamicObject tenantBaseData = BillTransXnyosCommon.getTenantBaseData();
            if (tenantBaseData == null) {
                log.info("CasTenantPaySetEventHandle.tenantBaseData is null.");
                return null;
            }
            // 已有插入记录时不再重复初始化
            QFilter qFilter = new QFilter("1", "=", 1);
            // The constant 1 = 1 filter matches every row, so any marker row at all, whatever its
            // tenant field, counts as already initialised.
            boolean exists = QueryServiceHelper.exists("cas_tenantpayset_inertlog", new QFilter[]{qFilter});
            if (!exists) {
                DynamicObject cas_tenantpayset = BusinessDataServiceHelper.newDynamicObject("cas_tenantpayset");
                cas_tenantpayset.set("tenant", tenantBaseData);
                cas_tenantpayset.set("status", "A");
                cas_tenantpayset.set("allowpay", "1");//租户允许支付:默认允许，
                cas_tenantpayset.set("enable", "1");

                SaveServiceHelper.save(new DynamicObject[]{cas_tenantpayset});

                // The marker is written only after the setting save returns; if that save throws,
                // no marker exists and the next event retries the whole initialisation.
                DynamicObject cas_tenantpayset_inertlog = BusinessDataServiceHelper.newDynamicObject("cas_tenantpayset_inertlog");
                cas_tenantpayset_inertlog.set("tenant", tenantBaseData);
                cas_tenantpayset_inertlog.set("billstatus", "A");
                SaveServiceHelper.save(new DynamicObject[]{cas_tenantpayset_inertlog});
            }
        return null;
    }

}
