/*
 * Bill conversion (BOTP) of cash bills: the source bills a bill was pushed from, and the check
 * that a conversion from one entity to another is available (a rule in normal use) before a bill
 * relies on it.
 */
package kd.fi.cas.helper;

import java.util.List;
import java.util.Set;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class CasBotpHelper {

    /** 目标单的源单id (源单实体为 srcEntity); null when the bill has no such source. */
    public static Set<Long> getSrcBillByDestBill(Long destBillId, String destEntity, String srcEntity) {
        return BFTrackerServiceHelper.findSourceBills(destEntity, new Long[]{destBillId}).get(srcEntity);
    }

    /** 下推检查: throws the message when no rule in normal use converts srcEntity to targetEntity. */
    public static void checkPushMsg(String srcEntity, String targetEntity, String msg) {
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(srcEntity, targetEntity);
        if (rules.stream().noneMatch(ConvertRuleElement::isNormual)) {
            throw new KDBizException(msg);
        }
    }
}
