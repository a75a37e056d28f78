/*
 * Stand-in for the host platform's cross-tenant link service: the direct source bills of target
 * bills, from the links the stand-in recorded when it pushed bills (kd.bos.standin.Tenants).
 */
package kd.bos.ctbotp.link;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ctbotp.link.CtBillLk;
import kd.bos.entity.ctbotp.link.CtLkUpQueryArgs;
import kd.bos.standin.Tenants;

public class CtBillLinkService {

    public static List<CtBillLk> getCtDirtBillLkUp(CtLkUpQueryArgs args) {
        List<CtBillLk> out = new ArrayList<>();
        for (Tenants.Link l : Tenants.links()) {
            if (l.target.getTenantId().equals(args.gettTenantCode())
                    && String.valueOf(l.target.getAccountId()).equals(args.gettAccountId())
                    && l.tEntityKey.equals(args.gettEntityKey()) && args.gettBillIds().contains(l.tBillId)) {
                out.add(new CtBillLk(l.source.getTenantId(), String.valueOf(l.source.getAccountId()), l.sEntityKey,
                        l.sBillId, l.tEntityKey, l.tBillId));
            }
        }
        return out;
    }
}
