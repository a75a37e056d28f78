/*
 * Chooses which receipt bills should generate payable bills for agent receipts and runs the
 * genapbill operation on cas_recbill for them. A bill qualifies when an IRecToApBillService
 * extension maps its id to true. It also qualifies when its org has the cs089 parameter on and one
 * of its agent-receiving entries settles to another org that RecBillHepler.matchByName finds by
 * name. The extension map, the per-entry match results and the non-agent entries from signNotAgent
 * are passed to the operation as JSON option variables. All failures are logged and never thrown.
 */
package kd.fi.cas.business.opservice.helper;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.ebservice.service.sync.impl.PayBillSyncStatusService;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.enums.RecBizTypeEnum;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.recbill.IRecToApBillService;

/**
 * 代理收款单处理Helper
 */
public class ProxyRecHelper {

    private static final Log logger = LogFactory.getLog(PayBillSyncStatusService.class);

    /**
     * 代理收款单生成
     *
     * @param dynamicObjects   对应的收款单对象数组
     * @param sysParamOrgIdMap 以组织为KEY，系统参数值为值的map
     */
    public static void proxyRecPush(DynamicObject[] dynamicObjects, Map<String, Map<String, Object>> sysParamOrgIdMap) {
        // Every exception is caught below, so a failure here never stops the caller's own
        // operation.
        try {
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                return;
            }
            Set<Long> idSet = new HashSet<>(dynamicObjects.length);
            // 根据接口方法获取控制生成
            PluginProxy<IRecToApBillService> pluginProxy = PluginProxy.create(IRecToApBillService.class, "kd.sdk.fi.cas.extpoint.recbill.IRecToApBillService");
            OperateOption option = OperateOption.create();
            option.setVariableValue("app", "cas");
            // Only the first map in the returned list is used; it maps receipt id to whether a
            // payable should be pushed.
            List<Map<Long, Boolean>> needPushApBillResult = pluginProxy.callReplace(service -> service.isPushApBill(dynamicObjects));
            if (EmptyUtil.isNoEmpty(needPushApBillResult) && needPushApBillResult.size() > 0 && needPushApBillResult.get(0) != null) {
                Map<Long, Boolean> mapIsPush = needPushApBillResult.get(0);
                // directPush carries the whole map, including ids mapped to false.
                option.setVariableValue("directPush", JSON.toJSONString(mapIsPush));
                for (DynamicObject rec : dynamicObjects) {
                    Long recId = rec.getLong("id");
                    // Only ids explicitly mapped to true join idSet; ids mapped to false or null
                    // are still checked against the parameter path below.
                    if (!EmptyUtil.isEmpty(recId) && mapIsPush.containsKey(recId) && mapIsPush.get(recId) != null && mapIsPush.get(recId)) {
                        idSet.add(recId);
                    }
                }
            }
            // 根据组织系统参数cs089控制生成
            Map<Long, Boolean> entryMatchCusOrSupMap = new HashMap<>(dynamicObjects.length);
            // Runs before the parameter loop, so it excludes only extension-selected bills; bills
            // added by the loop below still have their non-agent entries listed.
            Map<Long, Boolean> removeEntryId = signNotAgent(idSet, dynamicObjects);
            for (DynamicObject rec : dynamicObjects) {
                Long recId = rec.getLong("id");
                // Bills already chosen by the extension skip the parameter check.
                if (recId == null || idSet.contains(recId)) {
                    continue;
                }
                DynamicObject org = rec.getDynamicObject("org");
                if (EmptyUtil.isEmpty(org)) {
                    continue;
                }
                Long orgId = org.getLong("id");
                if (orgId == null) {
                    continue;
                }
                // sysParamOrgIdMap is keyed by the org id as text; an org that is missing or has
                // cs089 off never generates here.
                Map<String, Object> currOrgSysParamMap = sysParamOrgIdMap.get(String.valueOf(orgId));
                if (currOrgSysParamMap == null || !SystemParameterHelper.getBoolean(currOrgSysParamMap, "cs089")) {
                    continue;
                }
                DynamicObjectCollection recEntrys = rec.getDynamicObjectCollection("entry");
                for (DynamicObject recEntry : recEntrys) {
                    DynamicObject settleOrg = recEntry.getDynamicObject("e_settleorg");
                    DynamicObject receivingType = recEntry.getDynamicObject("e_receivingtype");
                    String bizType = "";
                    if (receivingType != null) {
                        bizType = receivingType.getString("biztype");
                    }
                    // An entry is skipped when it has no settlement org, settles to the bill's own
                    // org, or is not agent receiving.
                    if (settleOrg == null
                            || settleOrg.getPkValue().equals(orgId)
                            || !RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(bizType)
                    ) {
                        continue;
                    }
                    String settleName = settleOrg.getString("name");
                    DynamicObject matchedOrg = RecBillHepler.matchByName(orgId, settleName);
                    // Records, per entry id, whether the settlement org's name matched.
                    entryMatchCusOrSupMap.put(recEntry.getLong("id"), matchedOrg != null);
                    if (matchedOrg != null) {
                        idSet.add(recId);
                        // One match is enough for the bill, so its later entries get no value in
                        // entryMatchCusOrSupMap.
                        break;
                    }
                }
            }
            option.setVariableValue("entryMatchCusOrSup", JSON.toJSONString(entryMatchCusOrSupMap));
            option.setVariableValue("removeEntryId", JSON.toJSONString(removeEntryId));
            // Returns when idSet is empty, so the option built above is then never used.
            if (!EmptyUtil.isNoEmpty(idSet)) {
                return;
            }
            // Failures come back in the result instead of being thrown; their messages are joined
            // with "；" into one log line.
            OperationResult op = OperateServiceHelper.execOperateWithoutThrow("genapbill", "cas_recbill", idSet.toArray(new Long[0]), option);
            if (op != null && !op.isSuccess() && EmptyUtil.isNoEmpty((Object) op.getAllErrorOrValidateInfo())) {
                List<String> errInfo = op.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                logger.error("生成代理收款单失败：{}", String.join("；", errInfo));
            }
        } catch (Exception e) {
            logger.error("生成代理收款单失败：", e);
        }
    }

    /**
     * 标记非代理收款分录
     *
     * @param idSet         接口返回的可推送代理收款单的id
     * @param dynamicObjects 收款单动态对象
     * @return 收款分录id：是否标记
     */
    public static Map<Long, Boolean> signNotAgent(Set<Long> idSet, DynamicObject[] dynamicObjects) {
        // For each bill not in idSet, entries with no receiving type or with a biztype other than
        // agent receiving map to true; other entries are left out, so every value in the map is
        // true.
        Map<Long, Boolean> removeEntryId = new HashMap<>(dynamicObjects.length);
        for (DynamicObject rec : dynamicObjects) {
            DynamicObjectCollection recEntrys = rec.getDynamicObjectCollection("entry");
            if (idSet.contains(rec.getLong("id"))) {
                continue;
            }
            for (DynamicObject recEntry : recEntrys) {
                DynamicObject receivingType = recEntry.getDynamicObject("e_receivingtype");
                if (EmptyUtil.isEmpty(receivingType)) {
                    removeEntryId.put(recEntry.getLong("id"), true);
                    continue;
                }
                if (!RecBizTypeEnum.AGENT_RECEIVING.getValue().equals(receivingType.getString("biztype"))) {
                    removeEntryId.put(recEntry.getLong("id"), true);
                }
            }
        }
        return removeEntryId;
    }
}
