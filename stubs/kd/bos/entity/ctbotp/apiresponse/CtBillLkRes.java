/*
 * Stand-in for the host platform's cross-tenant bill link, as read from the source side: the
 * source bill and the target tenant, account and bill it became.
 */
package kd.bos.entity.ctbotp.apiresponse;

public class CtBillLkRes {

    private final Long sBillId;
    private final String tTenantCode;
    private final String tAccountId;
    private final String tEntityKey;
    private final Long tBillId;

    public CtBillLkRes(Long sBillId, String tTenantCode, String tAccountId, String tEntityKey, Long tBillId) {
        this.sBillId = sBillId;
        this.tTenantCode = tTenantCode;
        this.tAccountId = tAccountId;
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
    }

    public Long getsBillId() {
        return sBillId;
    }

    public String gettTenantCode() {
        return tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public Long gettBillId() {
        return tBillId;
    }
}
