/*
 * Runs host operations on cash bills by id or object. The flag withoutRight tells the operation to
 * skip the user's permission check (the option variable "ishasright"), for operations the cash
 * module runs on the user's behalf.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entity, Object[] pksOrObjects, OperateOption option,
                                              boolean withoutRight) {
        if (withoutRight) {
            option.setVariableValue("ishasright", "true");
        }
        return OperationServiceHelper.executeOperate(opKey, entity, pksOrObjects, option);
    }
}
