/*
 * Runs a host operation on records of the cash module. execOperateWithoutThrow gives every
 * failure, an exception of the operation included, inside the returned result.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    private static final Log logger = LogFactory.getLog(OperateServiceHelper.class);

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityKey, Object[] ids, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operationKey, entityKey, ids, option);
        } catch (Exception e) {
            logger.error("execOperateWithoutThrow " + entityKey + "." + operationKey + " error:", e);
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }
}
