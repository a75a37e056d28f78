/*
 * On unaudit, wipes the entry amounts of salary-payment bills that were saved encrypted.
 * getSelector loads the status, type, source-type, delegation and encryption fields, and process
 * acts only when both conditions hold.
 */
package kd.fi.cas.business.opservice.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.fi.cas.business.opservice.AbstractOpService;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * 付款单反审核服务实现类
 */
public class AgentPayUnAuditImpl extends AbstractOpService {

    @Override
    public List<String> getSelector() {
        List<String> selectors = new ArrayList<>();
        selectors.add("billstatus");
        selectors.add("billtype");
        selectors.add("sourcebilltype");
        selectors.add("delegorg");
        selectors.add("isencryption");

        return selectors;
    }

    @Override
    public void process(DynamicObject info) throws KDException {
        boolean isEncryption = info.getBoolean("isencryption");

        // Bills that are not salary payments, or not marked as encrypted, are left untouched by
        // unaudit.
        if (AgentPayBillHelper.isPaySalary(info) && isEncryption) {
            // 擦除分录金额
            AgentPayBillHelper.wipeEntryAmount(info);
        }

    }

}
