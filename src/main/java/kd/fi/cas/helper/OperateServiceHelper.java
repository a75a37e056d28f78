/*
 * Runs a bill operation (save, delete, ...) through the host's operation service; execOperate
 * throws a KDBizException with the operation's error messages when it fails.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    /** 执行操作（单据对象或主键），失败时抛出异常 */
    public static OperationResult execOperate(String opKey, String entity, Object[] objs, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entity, objs, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /** 操作失败信息 */
    public static String decodeErrorMsg(OperationResult result) {
        return CasHelper.getFailResultMsg(result);
    }
}
