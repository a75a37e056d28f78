/*
 * 互联互通：单据转换设置。The transfer setting of one bill type and operation as the login tenant sees
 * it (cas_billtransset): whether the login tenant is the main tenant, whether the operation
 * transfers (valid op) or only validates, whether the transfer runs asynchronously, the pushes and
 * the receiving tenant's operations.
 */
package kd.fi.cas.xnyos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.ctsy.api.CtsyTenant;

public class BillTransSetEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billType;
    private String opKey;
    private CtsyTenant tenant_login;
    private boolean mainTenant;
    private boolean valiadOp;
    private boolean async;
    private List<BillTransSetPointEntity> setPointEntity = new ArrayList<>(4);
    private List<BillTransSetApiEntity> setApiEntitys = new ArrayList<>(4);

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public CtsyTenant getTenant_login() {
        return tenant_login;
    }

    public void setTenant_login(CtsyTenant tenant_login) {
        this.tenant_login = tenant_login;
    }

    public boolean isMainTenant() {
        return mainTenant;
    }

    public void setMainTenant(boolean mainTenant) {
        this.mainTenant = mainTenant;
    }

    public boolean isValiadOp() {
        return valiadOp;
    }

    public void setValiadOp(boolean valiadOp) {
        this.valiadOp = valiadOp;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public List<BillTransSetPointEntity> getSetPointEntity() {
        return setPointEntity;
    }

    public void setSetPointEntity(List<BillTransSetPointEntity> setPointEntity) {
        this.setPointEntity = setPointEntity;
    }

    public List<BillTransSetApiEntity> getSetApiEntitys() {
        return setApiEntitys;
    }

    public void setSetApiEntitys(List<BillTransSetApiEntity> setApiEntitys) {
        this.setApiEntitys = setApiEntitys;
    }
}
