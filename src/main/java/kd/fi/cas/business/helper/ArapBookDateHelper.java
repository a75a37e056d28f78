/*
 * Works out, for a batch of payment or receipt bills, whether the payables or receivables service
 * returns a later booking date, and can then write that date onto the bills.
 * getArapBookDateByBills keeps only eligible bills. A bill is eligible when the extend-config
 * switch is on, its org's cs1044 parameter is true, its payment or receiving type has the
 * partial-settlement flag, and it has a bookdate and entry settlement orgs. From those bills it
 * builds one map of settlement org to distinct yyyy-MM-dd dates and passes it to
 * invokeBookDateCheckService. It then picks, per bill, the latest returned date that is later than
 * the bill's own. applyArapBookDateToBills is the separate second step that sets bookdate from
 * that id-to-date map. Every failure path ends in an empty map, so bills keep their dates.
 */
package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 根据应收应付结算的返回日期更新单据记账日期
 */
public class ArapBookDateHelper {

    /**
     * Records the raw service answer, service failures and unparsable returned dates.
     */
    private static final Log logger = LogFactory.getLog(ArapBookDateHelper.class);

    /**
     * 扩展配置开关参数
     */
    public static final String CONFIG_UPDATE_BOOKDATE_BY_ARAP = "fi.cas.update.bookdate.by.arap";

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private ArapBookDateHelper() {
    }

    /**
     * 根据单据列表批量获取应收/应付返回的记账日期
     *
     * @param bills 付款单或收款单实体数组
     * @return 单据id -> 应收/应付返回记账日期
     */
    public static Map<Long, Date> getArapBookDateByBills(DynamicObject[] bills) {
        // Keyed by the bill's "id". Only bills whose date moves forward get an entry, so an empty
        // map means nothing is to change.
        Map<Long, Date> result = new HashMap<>();
        if (bills == null || bills.length == 0) {
            return result;
        }

        // 通过开关控制是否启用该功能
        if (!ExtendConfigHelper.isEnableByExtendConfig(CONFIG_UPDATE_BOOKDATE_BY_ARAP)) {
            return result;
        }

        // 判断是付款单还是收款单
        boolean isPay = "cas_paybill".equals(bills[0].getDataEntityType().getName());
        String bizType = isPay ? "AP" : "AR";

        // 根据单据类型确定字段标识
        String rpTypeField = isPay ? "paymenttype" : "receivingtype";
        String partSettleField = isPay ? "ispartpayment" : "ispartreceivable";
        String entryName = "entry";
        // The settlement org sits on the entry rows, and its field name differs between the two
        // entities.
        String entryOrgField = isPay ? "settleorg" : "e_settleorg";

        // 批量缓存cs1044参数，减少循环中的高频查询
        Set<Long> orgIds = Arrays.stream(bills)
                .filter(b -> b.getDynamicObject("org") != null)
                .map(b -> b.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        // One parameter lookup covers all distinct org ids instead of one per bill. The returned
        // map is keyed by the org id as a string, which is why the filter below looks it up with
        // String.valueOf.
        Map<String, Object> cs1044Map = SystemParameterHelper.getSystemParamsByOrgIds(
                new ArrayList<>(orgIds), "cs1044");

        // 遍历单据，筛选合规单据并收集所有结算组织和单据记账日期的映射
        Map<String, List<String>> orgBookDateMap = new LinkedHashMap<>();
        // The filter has a side effect: while testing a bill it also fills orgBookDateMap, so that
        // map only holds orgs and dates of bills that pass. Arrays.stream is sequential, so the
        // lambda fills the map one bill at a time.
        List<DynamicObject> eligibleBills = Arrays.stream(bills)
                .filter(bill -> {
                    DynamicObject org = bill.getDynamicObject("org");
                    if (org == null) {
                        return false;
                    }
                    Object cs1044Prop = cs1044Map.get(String.valueOf(org.getLong("id")));
                    if (!SystemParameterHelper.getBoolean(cs1044Prop)) {
                        return false;
                    }
                    DynamicObject rpType = bill.getDynamicObject(rpTypeField);
                    if (rpType == null || !rpType.getBoolean(partSettleField)) {
                        return false;
                    }
                    // 收集所有结算组织
                    Date bookDate = bill.getDate("bookdate");
                    DynamicObjectCollection entries = bill.getDynamicObjectCollection(entryName);
                    if (bookDate == null || entries == null || entries.isEmpty()) {
                        return false;
                    }
                    // Only the day part is compared. The same yyyy-MM-dd string is later used as
                    // the key into the service answer.
                    String bookDateStr = DateUtils.formatString(bookDate, "yyyy-MM-dd");
                    List<String> settleOrgIds = entries.stream()
                            .map(entry -> entry.getDynamicObject(entryOrgField))
                            .filter(Objects::nonNull)
                            .map(settleOrg -> String.valueOf(settleOrg.getPkValue()))
                            .collect(Collectors.toList());
                    // A bill with entries that all lack a settlement org is dropped here.
                    if (settleOrgIds.isEmpty()) {
                        return false;
                    }
                    // 将每个结算组织和对应的单据记账日期添加到映射中
                    settleOrgIds.forEach(settleOrgId -> {
                        // Example: a bill dated D1 with orgs 1 and 2, plus a bill dated D2 with
                        // org 1, gives {1:[D1,D2], 2:[D1]}. The contains check keeps each date
                        // once per org.
                        List<String> dates = orgBookDateMap.computeIfAbsent(settleOrgId, k -> new ArrayList<>());
                        if (!dates.contains(bookDateStr)) {
                            dates.add(bookDateStr);
                        }
                    });
                    return true;
                }).collect(Collectors.toList());

        if (orgBookDateMap.isEmpty() || eligibleBills.isEmpty()) {
            return result;
        }

        // 调用应收应付返回记账日期微服务
        Map<String, Map<String, String>> resultMap = invokeBookDateCheckService(bizType, orgBookDateMap);
        if (resultMap.isEmpty()) {
            return result;
        }

        // 批量适配微服务返回结构
        Map<String, Map<String, String>> normalizedResult = resultMap.entrySet().stream()
                .collect(HashMap::new,
                        (m, e) -> m.put(String.valueOf(e.getKey()), e.getValue()),
                        HashMap::putAll);

        // 遍历单据，匹配返回日期更新
        eligibleBills.forEach(bill -> {
            // Bills in eligibleBills passed the filter, so bookdate and the entry collection are
            // non-null here.
            Date originalBookDate = bill.getDate("bookdate");
            String originalBookDateStr = DateUtils.formatString(originalBookDate, "yyyy-MM-dd");

            // 收集该单据需要更新的结算组织及对应的新记账日期
            Map<String, String> orgNewDateMap = bill.getDynamicObjectCollection(entryName).stream()
                    .map(entry -> entry.getDynamicObject(entryOrgField))
                    .filter(Objects::nonNull)
                    .map(settleOrg -> String.valueOf(settleOrg.getPkValue()))
                    .distinct()
                    .filter(orgId -> normalizedResult.containsKey(orgId) && normalizedResult.get(orgId).containsKey(originalBookDateStr))
                    .collect(Collectors.toMap(
                            orgId -> orgId,
                            orgId -> normalizedResult.get(orgId).get(originalBookDateStr),
                            (a, b) -> a,
                            LinkedHashMap::new));
            if (orgNewDateMap.isEmpty()) {
                return;
            }

            // The latest date wins. For example, with original D, org 1 returning D+2 and org 2
            // returning D+5, the result is D+5.
            Date latestDate = originalBookDate;
            for (String newDateStr : orgNewDateMap.values()) {
                try {
                    Date newDate = DateUtils.stringToDate(newDateStr, "yyyy-MM-dd");
                    if (newDate != null && newDate.after(latestDate)) {
                        latestDate = newDate;
                    }
                } catch (Exception e) {
                    logger.error("单据[{}]解析应收应付返回日期[{}]异常，已忽略该日期，原始记账日期[{}]",
                            bill.getString("billno"), newDateStr, originalBookDateStr, e);
                }
            }

            // 仅在返回日期晚于原始记账日期时才更新，避免日期回退
            if (latestDate.after(originalBookDate)) {
                result.put(bill.getLong("id"), latestDate);
            }
        });

        return result;
    }

    /**
     * 将批量获取到的记账日期应用到单据实体数组上
     *
     * @param bills      付款单或收款单实体数组
     * @param arapMap    单据id -> 应收/应付返回记账日期
     */
    public static void applyArapBookDateToBills(DynamicObject[] bills, Map<Long, Date> arapMap) {
        // Null bills or an empty or null map leave every bill unchanged.
        if (bills == null || arapMap == null || arapMap.isEmpty()) {
            return;
        }
        for (DynamicObject bill : bills) {
            Date arapDate = arapMap.get(bill.getLong("id"));
            Date bookDate = bill.getDate("bookdate");
            // Bills missing from the map are untouched. A null bookdate takes the returned date,
            // and an existing one only moves forward.
            if (arapDate != null && (bookDate == null || arapDate.after(bookDate))) {
                bill.set("bookdate", arapDate);
            }
        }
    }

    /**
     * 调用应收应付返回记账日期微服务
     * @param bizType      单据类型 AR/AP
     * @param orgBookDateMap  所有结算组织及其对应的记账日期
     * @return 各结算组织的新记账日期
     */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, String>> invokeBookDateCheckService(String bizType, Map<String, List<String>> orgBookDateMap) {
        // Any exception in the call or in reading its result ends in an empty map, which the
        // caller reads as no update.
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("bizType", bizType);
            params.put("orgBookDateMap", orgBookDateMap);

            // Calls checkBookDate of BookDateCheckService in the fi/ap service, passing the
            // bizType and org-date map as one parameter map.
            Object result = DispatchServiceHelper.invokeBizService(
                    "fi",
                    "ap",
                    "BookDateCheckService",
                    "checkBookDate",
                    new Object[]{params}
            );
            logger.info("[BookDateCheckService]call checkBookDate result : {}", result);


            // A null or non-Map answer is treated as no data.
            if (!(result instanceof Map)) {
                logger.error("BookDateCheckService 返回结果为空或类型异常, bizType={}, result={}", bizType, result);
                return Collections.emptyMap();
            }

            Map<String, Object> resultMap = (Map<String, Object>) result;
            // The dates are read from the "data" entry and returned as an org-to-(old date to new
            // date) map without further checks.
            Object data = resultMap.get("data");
            if (data == null) {
                return Collections.emptyMap();
            }

            return (Map<String, Map<String, String>>) data;

        } catch (Exception e) {
            logger.error("调用 BookDateCheckService 微服务异常, bizType={}, orgBookDateMap={}",
                    bizType, orgBookDateMap, e);
            return Collections.emptyMap();
        }
    }

}
