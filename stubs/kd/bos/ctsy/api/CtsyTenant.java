/*
 * Stand-in for the host platform's cross-tenant identity: a tenant and one of its accounts
 * (data centres).
 */
package kd.bos.ctsy.api;

import java.io.Serializable;
import java.util.Objects;

public class CtsyTenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tenantId;
    private Long accountId;

    public CtsyTenant() {
    }

    public CtsyTenant(String tenantId, Long accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CtsyTenant)) {
            return false;
        }
        CtsyTenant other = (CtsyTenant) o;
        return Objects.equals(tenantId, other.tenantId) && Objects.equals(accountId, other.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }

    @Override
    public String toString() {
        return tenantId + "/" + accountId;
    }
}
