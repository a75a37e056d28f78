/*
 * Stand-in for the host platform's cross-tenant link service: the direct target bills of source
 * bills in every tenant, from the links the stand-in recorded when it pushed bills.
 */
package kd.bos.service.ctbotp.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.apiresponse.CtBillLkRes;
import kd.bos.entity.ctbotp.link.CtLkDownQueryArgs;
import kd.bos.standin.Tenants;

public class CtBillLkServiceHelper {

    public static List<CtBillLkRes> getDirtBillLkDown(CtLkDownQueryArgs args) {
        List<CtBillLkRes> out = new ArrayList<>();
        for (Tenants.Link l : Tenants.links()) {
            if (l.source.getTenantId().equals(args.getsTenantCode())
                    && String.valueOf(l.source.getAccountId()).equals(args.getsAccountId())
                    && l.sEntityKey.equals(args.getsEntityKey()) && args.getsBillIds().contains(l.sBillId)) {
                out.add(new CtBillLkRes(l.sBillId, l.target.getTenantId(), String.valueOf(l.target.getAccountId()),
                        l.tEntityKey, l.tBillId));
            }
        }
        return out;
    }
}
