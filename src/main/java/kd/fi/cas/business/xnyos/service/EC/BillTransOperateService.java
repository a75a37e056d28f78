/*
 * 互联互通：接收方执行操作。For each operation of the setting, calls the bill tenant's operation API
 * (DO_OP_API, answered there by BillTransDoOpApiImpl.doOp) with the target bills that the source
 * bills became. Each call is logged per source bill; a failed call stops the transfer with the
 * receiver's message. Without target bills there is nothing to operate.
 */
package kd.fi.cas.business.xnyos.service.EC;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.xnyos.service.BillTransReleationUtil;
import kd.fi.cas.business.xnyos.service.BillTransXnyosLogService;
import kd.fi.cas.xnyos.BillTransXnyosCommon;
import kd.fi.cas.xnyos.entity.BillTransSetApiEntity;

public class BillTransOperateService {

    public static final String DO_OP_API = "/v2/cas/billtrans_doop";

    private static final Log log = LogFactory.getLog(BillTransOperateService.class);

    static class Singleton {
        private static BillTransOperateService instance = new BillTransOperateService();
    }

    public static BillTransOperateService getInstance() {
        return Singleton.instance;
    }

    public void ctOpApi(CtsyTenant tenant_login, CtsyTenant tenant_bill, String billType, List<Long> srcIds,
                        List<BillTransSetApiEntity> ops, String logKey) {
        if (ops == null || ops.isEmpty() || srcIds == null || srcIds.isEmpty()) {
            return;
        }
        List<Long> targetIds = BillTransReleationUtil.getTargetIds(tenant_login, tenant_bill, billType,
                srcIds.toArray(new Long[0]));
        if (targetIds.isEmpty()) {
            log.info("BillTransOperateService.ctOpApi.{}no target bills:{},{}", logKey, billType, srcIds);
            return;
        }
        for (BillTransSetApiEntity op : ops) {
            Map<String, Object> params = new HashMap<>(4);
            params.put("entityKey", op.getTargetBillType());
            params.put("operateKey", op.getOpKey());
            params.put("ids", targetIds);
            log.info("BillTransOperateService.ctOpApi.{}{},{},{}", logKey, op.getTargetBillType(), op.getOpKey(), targetIds);
            Map<String, Object> result = BillTransXnyosCommon.invokeApiXnyos(tenant_bill, DO_OP_API, params);
            boolean success = Boolean.TRUE.equals(result.get("status"));
            String message = result.get("message") == null ? "" : result.get("message").toString();
            BillTransXnyosLogService.getInstance().saveLog(billType, op.getOpKey(), tenant_login, tenant_bill, srcIds,
                    success, message);
            if (!success) {
                throw new KDBizException(message);
            }
        }
    }
}
