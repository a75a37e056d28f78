/*
 * Common checks of the cash module: emptiness of values, objects and collections (as EmptyUtil),
 * the failure text of an operation result, the display value of a property and flags cut to the
 * length of their field.
 */
package kd.fi.cas.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cas.util.EmptyUtil;

public class CasHelper {

    public static boolean isEmpty(Object obj) {
        return EmptyUtil.isEmpty(obj);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /** 操作失败信息: the result's message, else its error messages joined. */
    public static String getFailResultMsg(OperationResult result) {
        String errors = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.joining("\r\n"));
        return EmptyUtil.isNoEmpty(errors) ? errors : result.getMessage();
    }

    /** 多语言属性的当前值 */
    public static String getLocalValue(DynamicObject obj, String prop) {
        Object value = obj == null ? null : obj.get(prop);
        return value == null ? "" : value.toString();
    }

    /** 对账标识截断到字段长度 255 */
    public static String subFlag(String flag) {
        return subFlag(flag, 255);
    }

    /** 截断到指定长度, null 仍为 null */
    public static String subFlag(String flag, int maxLength) {
        return flag != null && flag.length() > maxLength ? flag.substring(0, maxLength) : flag;
    }
}
