/*
 * Stand-in for the host platform's cross-tenant bill link, as read from the target side: the
 * source bill and the target bill it became.
 */
package kd.bos.entity.ctbotp.link;

public class CtBillLk {

    private final String sTenantCode;
    private final String sAccountId;
    private final String sEntityKey;
    private final Long sBillId;
    private final String tEntityKey;
    private final Long tBillId;

    public CtBillLk(String sTenantCode, String sAccountId, String sEntityKey, Long sBillId, String tEntityKey,
                    Long tBillId) {
        this.sTenantCode = sTenantCode;
        this.sAccountId = sAccountId;
        this.sEntityKey = sEntityKey;
        this.sBillId = sBillId;
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
    }

    public String getSTenantCode() {
        return sTenantCode;
    }

    public String getSAccountId() {
        return sAccountId;
    }

    public String getSEntityKey() {
        return sEntityKey;
    }

    public Long getSBillId() {
        return sBillId;
    }

    public String getTEntityKey() {
        return tEntityKey;
    }

    public Long getTBillId() {
        return tBillId;
    }
}
