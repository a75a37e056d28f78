/*
 * 互联互通：一个分户（租户）的单据。The bills of one tenant within a batch: the tenant, the bill ids
 * and the bill numbers, in the batch's order.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;

public class BillTransTenantBillEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private CtsyTenant tenant;
    private List<Long> bills = new ArrayList<>(16);
    private List<String> billNos = new ArrayList<>(16);

    public BillTransTenantBillEntity() {
    }

    public BillTransTenantBillEntity(CtsyTenant tenant) {
        this.tenant = tenant;
    }

    public CtsyTenant getTenant() {
        return tenant;
    }

    public void setTenant(CtsyTenant tenant) {
        this.tenant = tenant;
    }

    public List<Long> getBills() {
        return bills;
    }

    public void setBills(List<Long> bills) {
        this.bills = bills;
    }

    public List<String> getBillNos() {
        return billNos;
    }

    public void setBillNos(List<String> billNos) {
        this.billNos = billNos;
    }
}
