/*
 * Keeps a deprecated entry point for building bill match queues; autoMatchCal does no work and
 * always returns null, so callers must handle a null result.
 */
package kd.fi.cas.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.compare.result.CompareResult;
import kd.fi.cas.enums.MatchBizTypeEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 *@description: 自动生成结算流水的单据匹配队列生成计算辅助类
 */
public class AutoMatchCalHelper {

    /**
     * 已废弃，不再生成单据匹配队列，始终返回 null
     */
    @Deprecated
    public static List<Pair<Object, List<CompareResult>>> autoMatchCal(Set<Object> companyPKs, Map<Object, List<Object>> tdIdMap, MatchBizTypeEnum biztype) {
        return null;
    }

}
