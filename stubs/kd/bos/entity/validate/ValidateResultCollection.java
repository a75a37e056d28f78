/*
 * Stand-in for the host platform's validation results of an operation.
 */
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (OperateErrorInfo e : errors) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getMessage());
        }
        return sb.toString();
    }
}
