/*
 * Stand-in for the host platform's cross-tenant description of a tenant: its tenant and account.
 */
package kd.bos.ctsy.api;

import java.io.Serializable;

public class CtsyTenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantId;
    private String accountId;

    public CtsyTenant() {
    }

    public CtsyTenant(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
