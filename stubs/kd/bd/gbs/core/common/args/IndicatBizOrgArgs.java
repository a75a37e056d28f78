/*
 * Stand-in for the indicator service's org argument: the org number, name and whether it is the
 * root (all orgs) entry.
 */
package kd.bd.gbs.core.common.args;

import java.io.Serializable;

public class IndicatBizOrgArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String orgNumber;
    private final String orgName;
    private final boolean root;

    public IndicatBizOrgArgs(String orgNumber, String orgName, boolean root) {
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        this.root = root;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public boolean isRoot() {
        return root;
    }
}
