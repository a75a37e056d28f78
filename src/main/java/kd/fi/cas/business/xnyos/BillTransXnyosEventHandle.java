/*
 * Syncs sub-organisation bills in a sub-tenant when a business entity event arrives. It runs only
 * if the license check passes and the login tenant is present and is not the ERP tenant. It parses
 * the event's business keys as long ids and loads those records of the event's form, selecting
 * only the transfer fields plus id and billno. It then hands them to BillTransDoXnyos.doTransfer
 * with the transfer setting chosen by form and operation. Any exception is logged and rethrown as
 * KDBizException, so the failure reaches the event caller.
 */
package kd.fi.cas.business.xnyos;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.xnyos.service.BillTransDoXnyos;
import kd.fi.cas.business.xnyos.service.BillTransSetService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetEntity;

/**
 * 互联互通中的单据转换,
 * 此处处理子组织单据同步处理
 */
public class BillTransXnyosEventHandle implements IEventServicePlugin {
    private static Log log = LogFactory.getLog(BillTransXnyosEventHandle.class);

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
            CtsyTenant tenant_login = BillTransXnyosCommon.getLoginTenant();
            boolean isErp = BillTransXnyosCommon.isErpTenant(tenant_login);
            if (tenant_login == null || isErp) {
                log.info("BillTransXnyosEventHandle iserp.");
                return null;
            }
            EntityEvent event = (EntityEvent) evt;
            String formId = event.getEntityNumber();
            String opKey = event.getOperation();
            log.info("BillTransXnyosEventHandle.begin:{},{}", formId, opKey);
            List<String> businessKeys = event.getBusinesskeys();
            // Long.parseLong throws NumberFormatException on a non-numeric key; the catch in handleEvent
            // turns it into a KDBizException.
            List<Long> ids = businessKeys.stream().map(o -> Long.parseLong(o)).collect(Collectors.toList());
            QFilter filters = new QFilter("id", "in", ids);

            String seletor = getSelectors(formId);
            log.info("BillTransXnyosEventHandle.ids:{}; {}", seletor, ids == null ? " is null" : ids.toString());
            DynamicObject[] dys = BusinessDataServiceHelper.load(formId, seletor, filters.toArray());
            // When none of the ids match a record of this form there is nothing to transfer, so
            // doTransfer is never called.
            if (dys == null || dys.length == 0) {
                log.info("BillTransXnyosEventHandle dys is null.");
                return null;
            }
            BillTransDoXnyos.getInstance().doTransfer(getBillTransSet(formId, opKey), dys, true);
        return null;
    }

    //根据formId和操作确定转换设置
    protected BillTransSetEntity getBillTransSet(String formId, String opKey) {
        // The service takes the operation key first and the form id second, the reverse of this
        // method's parameters.
        return BillTransSetService.getInstance().getBillTransSetEntity(opKey, formId, true);
    }

    private String getSelectors(String formId) {
        List<String> orgFields = BillTransXnyosCommon.getNeedFields(formId);
        // This adds to the list returned by getNeedFields, so that list must be modifiable; if it
        // held only org, the selector would become org,id,billno.
        orgFields.add("id");
        orgFields.add("billno");
        return StringUtils.join(orgFields.toArray(), ",");
    }
}
