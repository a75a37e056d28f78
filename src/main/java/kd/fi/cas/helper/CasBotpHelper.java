/*
 * 出纳单据转换（BOTP）公共方法：links between source and target bills in this tenant.
 */
package kd.fi.cas.helper;

import java.util.HashSet;

import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class CasBotpHelper {

    /** 保存源单与目标单的关联关系 */
    public static void saveRelation(String srcEntity, HashSet<Long> srcIds, String targetEntity, long targetId) {
        BFTrackerServiceHelper.saveRelation(srcEntity, srcIds, targetEntity, targetId);
    }
}
