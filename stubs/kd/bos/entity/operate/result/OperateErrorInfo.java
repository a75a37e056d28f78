/*
 * Stand-in for the host platform's operation error: a message about one record.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements IOperateInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
