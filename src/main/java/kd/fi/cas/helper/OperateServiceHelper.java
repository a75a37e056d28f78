/*
 * Runs the host's operations on bills for the cash module and gives back the operation result
 * (execOperate throws when it failed; execOperateWithoutThrow gives every failure, an exception of
 * the operation included, inside the result), and turns a failed result into one error text.
 * withoutRight runs an operation without the user's permission check.
 */
package kd.fi.cas.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    private static final Log logger = LogFactory.getLog(OperateServiceHelper.class);

    /** 执行操作，返回操作结果 */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, pks, option);
    }

    /** 执行操作（单据对象或主键），失败时抛出异常 */
    public static OperationResult execOperate(String operateKey, String entity, Object[] objs, OperateOption option) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, objs, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    /**
     * 执行操作，失败时抛出异常; withoutRight tells the operation to skip the user's permission check
     * (option variable "ishasright"), for operations the cash module runs on the user's behalf.
     */
    public static OperationResult execOperate(String operateKey, String entity, Object[] objs, OperateOption option,
                                              boolean withoutRight) {
        if (withoutRight) {
            option.setVariableValue("ishasright", "true");
        }
        return execOperate(operateKey, entity, objs, option);
    }

    /** 执行操作，失败时不抛出异常，由调用方处理结果 */
    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] pks, OperateOption option) {
        try {
            return OperationServiceHelper.executeOperate(operateKey, entity, pks, option);
        } catch (Exception e) {
            logger.error("execOperateWithoutThrow " + entity + "." + operateKey + " error:", e);
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    /** 操作失败信息：各条错误信息换行拼接，没有时取结果信息 */
    public static String decodeErrorMsg(OperationResult result) {
        String errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\n"));
        return errors.isEmpty() ? result.getMessage() : errors;
    }
}
