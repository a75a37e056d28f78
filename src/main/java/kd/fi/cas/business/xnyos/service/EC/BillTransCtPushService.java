/*
 * 互联互通：跨租户下推。Pushes the source bills of the login tenant into the bill's tenant through the
 * host's cross-tenant conversion, once per push of the setting, with the setting's rule. Each push
 * is logged per bill; a failed push stops the transfer with its message.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ctbotp.service.CtBillPushServiceHelper;
import kd.fi.cas.business.xnyos.service.BillTransXnyosLogService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetPointEntity;

public class BillTransCtPushService {

    private static final Log log = LogFactory.getLog(BillTransCtPushService.class);

    static class Singleton {
        private static BillTransCtPushService instance = new BillTransCtPushService();
    }

    public static BillTransCtPushService getInstance() {
        return Singleton.instance;
    }

    public void ctPush(CtsyTenant tenant_login, CtsyTenant tenant_bill, String billType, List<Long> srcIds,
                       String ruleId, List<BillTransSetPointEntity> pushPoints, String logKey) {
        if (pushPoints == null || pushPoints.isEmpty() || srcIds == null || srcIds.isEmpty()) {
            return;
        }
        for (BillTransSetPointEntity point : pushPoints) {
            String targetBillType = StringUtils.isBlank(point.getTargetBillType()) ? billType : point.getTargetBillType();
            log.info("BillTransCtPushService.ctPush.{}{},{},{}", logKey, billType, targetBillType, srcIds);
            OperationResult result = CtBillPushServiceHelper.push(ruleId, tenant_login, tenant_bill, billType,
                    targetBillType, srcIds);
            String message = BillTransXnyosCommon.errMsg(targetBillType, result);
            BillTransXnyosLogService.getInstance().saveLog(billType, "push", tenant_login, tenant_bill, srcIds,
                    result.isSuccess(), message);
            if (!result.isSuccess()) {
                throw new KDBizException(message);
            }
        }
    }
}
