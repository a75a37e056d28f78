/*
 * Runs the host's operations on bills for the cash module and gives back the operation result.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    /** 执行操作，失败时不抛出异常，由调用方处理结果 */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, pks, option);
    }
}
