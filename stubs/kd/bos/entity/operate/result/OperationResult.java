/*
 * Stand-in for the host platform's operation result: success, message, the ids that passed and
 * the error messages of the records that did not.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds a record's error; the result is then a failure. */
    public void addErrorInfo(OperateErrorInfo error) {
        validateResult.getAllErrorInfo().add(error);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(validateResult.getAllErrorInfo());
    }

    public String getSponsor() {
        return "standin";
    }
}
