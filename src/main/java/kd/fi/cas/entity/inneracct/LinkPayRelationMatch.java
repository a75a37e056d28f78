/*
 * The accounts a linkage-payment relation gives a payment bill: its inner account and the parent
 * account above it (both empty when no relation matched).
 */
package kd.fi.cas.entity.inneracct;

import kd.bos.dataentity.entity.DynamicObject;

public class LinkPayRelationMatch {

    private DynamicObject innerAccount;
    private DynamicObject parentAccount;

    public LinkPayRelationMatch() {
    }

    public LinkPayRelationMatch(DynamicObject innerAccount, DynamicObject parentAccount) {
        this.innerAccount = innerAccount;
        this.parentAccount = parentAccount;
    }

    public DynamicObject getInnerAccount() {
        return innerAccount;
    }

    public DynamicObject getParentAccount() {
        return parentAccount;
    }
}
