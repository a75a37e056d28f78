/*
 * Outcome of a manual bank reconciliation match: success or the failure message, and, after a
 * successful match, the reconciliation info of the account.
 */
package kd.fi.cas.business.service.bean;

import java.util.Map;

public class CheckByHandResult {

    private final boolean success;
    private final String errorMsg;
    private Map<String, Object> bankVcCheckInfo;

    private CheckByHandResult(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public static CheckByHandResult success() {
        return new CheckByHandResult(true, null);
    }

    public static CheckByHandResult fail(String errorMsg) {
        return new CheckByHandResult(false, errorMsg);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<String, Object> getBankVcCheckInfo() {
        return bankVcCheckInfo;
    }

    public void setBankVcCheckInfo(Map<String, Object> bankVcCheckInfo) {
        this.bankVcCheckInfo = bankVcCheckInfo;
    }
}
