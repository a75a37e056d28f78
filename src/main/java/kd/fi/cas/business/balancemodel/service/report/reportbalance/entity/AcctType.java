/*
 * The requested bank accounts split into directly connected accounts (balances from the bank)
 * and the others (balances from the journals).
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Set;

public class AcctType {

    private Set<Long> directIds;
    private Set<Long> noDirectIds;

    public Set<Long> getDirectIds() {
        return directIds;
    }

    public void setDirectIds(Set<Long> directIds) {
        this.directIds = directIds;
    }

    public Set<Long> getNoDirectIds() {
        return noDirectIds;
    }

    public void setNoDirectIds(Set<Long> noDirectIds) {
        this.noDirectIds = noDirectIds;
    }
}
