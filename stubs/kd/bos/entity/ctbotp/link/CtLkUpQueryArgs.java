/*
 * Stand-in for the host platform's query of cross-tenant links upwards: target tenant, account,
 * entity and bills whose sources are asked for.
 */
package kd.bos.entity.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

public class CtLkUpQueryArgs {

    private String tTenantCode;
    private String tAccountId;
    private String tEntityKey;
    private List<Long> tBillIds = new ArrayList<>();

    public String gettTenantCode() {
        return tTenantCode;
    }

    public void settTenantCode(String tTenantCode) {
        this.tTenantCode = tTenantCode;
    }

    public String gettAccountId() {
        return tAccountId;
    }

    public void settAccountId(String tAccountId) {
        this.tAccountId = tAccountId;
    }

    public String gettEntityKey() {
        return tEntityKey;
    }

    public void settEntityKey(String tEntityKey) {
        this.tEntityKey = tEntityKey;
    }

    public List<Long> gettBillIds() {
        return tBillIds;
    }

    public void settBillIds(List<Long> tBillIds) {
        this.tBillIds = tBillIds;
    }
}
