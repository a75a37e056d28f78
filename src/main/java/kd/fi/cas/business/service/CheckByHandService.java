/*
 * Exposes manual bank reconciliation operations over plain maps: batch matching and batch reversal
 * keyed by org, bank account and currency objects, plus a single matching call keyed by business
 * numbers. The batch methods validate each entry, log and skip invalid ones, delegate to
 * CheckByHandHelper, and return one single-entry map per processed entry keyed by an
 * org_account_currency id string, so the result list can be shorter than the input.
 * checkByHandWithMsg stops at the first failed check (missing keys, empty id lists, unresolved
 * numbers or missing permission) and returns a failure map with the same keys as a success map.
 */
package kd.fi.cas.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.check.CheckByHandHelper;
import kd.fi.cas.business.helper.BankVcCheckInfoHelper;
import kd.fi.cas.business.service.bean.CheckByHandResult;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 手工对账微服务
 */
public class CheckByHandService {

    private static final Log logger = LogFactory.getLog(CheckByHandService.class);

    /**
     * Map key for the reconciliation result ids to reverse.
     */
    private static final String CHECKED_BILL_IDS = "checkedBillIds";

    /**
     * Map key for bank statement ids.
     */
    private static final String STATE_BILL_IDS = "stateBillIds";

    /**
     * Map key for journal ids.
     */
    private static final String JOURNAL_BILL_IDS = "journalBillIds";

    /**
     * Text placed into result keys for a missing org, account or currency; the key checks reject
     * any key containing it.
     */
    private static final String NULL = "null";

    /**
     * Reverses reconciliation for each entry in order, passing the whole entry map to
     * CheckByHandHelper.reverseCheck; each result maps the entry key to a set holding every value
     * set the helper returned.
     */
    public List<Map<String, Object>> reverseCheck(List<Map<String, Object>> checkedList) {
        List<Map<String, Object>> results = new ArrayList<>(checkedList.size());
        for (Map<String, Object> checkMap : checkedList) {
            String resultKey = getResultKey(checkMap);
            // The key contains "null" when any one of the three objects is absent, so all three
            // are required here.
            if (resultKey.contains(NULL)) {
                logger.info("-手工对账微服务- 撤销对账参数有误，组织、账户、币种不可同时为空：" + resultKey);
                continue;
            }
            if (EmptyUtil.isEmpty(checkMap.get(CHECKED_BILL_IDS))) {
                logger.info("-手工对账微服务- 撤销对账参数有误，已对账结果ID集合为空：" + resultKey);
                continue;
            }
            // The value must already be a Set; any other collection type fails at this cast.
            Set<Long> checkedBillIds = (Set<Long>) checkMap.get(CHECKED_BILL_IDS);
            Map<String, Set<Long>> unCheckIds = CheckByHandHelper.reverseCheck(checkedBillIds, true, null, checkMap);
            results.add(Collections.singletonMap(resultKey, new HashSet<>(unCheckIds.values())));
        }
        logger.info("-手工对账微服务- 撤销对账已执行结束，共返回结果" + results.size() + "条。");
        return results;
    }

    /**
     * Matches statement ids against journal ids for each entry; each result maps the entry key to
     * the Boolean from CheckByHandHelper.checkByHand.
     */
    public List<Map<String, Object>> checkByHand(List<Map<String, Object>> checkList) {
        logger.info("-手工对账微服务- 即将执行数据勾对" + checkList.size() + "条。");
        List<Map<String, Object>> results = new ArrayList<>(checkList.size());
        for (Map<String, Object> checkMap : checkList) {
            String resultKey = getResultKey(checkMap);
            if (resultKey.contains(NULL)) {
                logger.info("-手工对账微服务- 数据勾对参数有误，组织、账户、币种不可同时为空：" + resultKey);
                continue;
            }
            // One of the two id sets may be empty, but an entry with both empty is skipped.
            if (EmptyUtil.isEmpty(checkMap.get(STATE_BILL_IDS))
                    && EmptyUtil.isEmpty(checkMap.get(JOURNAL_BILL_IDS))) {
                logger.info("-手工对账微服务- 数据勾对参数有误，银行对账单ID集合与日记账ID集合不可同时为空：" + resultKey);
                continue;
            }
            // Both values must be Sets when present; a missing one is passed on as null.
            Set<Long> stateBillIds = (Set<Long>) checkMap.get(STATE_BILL_IDS);
            Set<Long> journalBillIds = (Set<Long>) checkMap.get(JOURNAL_BILL_IDS);
            String checkType = (String) checkMap.get("checkType");
            Boolean result = CheckByHandHelper.checkByHand(stateBillIds, journalBillIds, checkType, null, checkMap);
            results.add(Collections.singletonMap(resultKey, result));
        }
        logger.info("-手工对账微服务- 数据勾对已执行结束，共返回结果" + results.size() + "条。");
        return results;
    }

    /**
     * 手工对账（带错误信息返回）
     * <p>
     * 接收 orgNumber(bos_org.number)、accountBankNumber(bd_accountbanks.number)、
     * currencyNumber(bd_currency.number) 并转换为 id 进行权限校验。
     * <p>
     * 入参：
     * - orgNumber: String，组织 number（bos_org.number）
     * - accountBankNumber: String，银行账户 number（bd_accountbanks.number）
     * - currencyNumber: String，币种 number（bd_currency.number）
     * - stateBillIds: List<Long>，银行对账单ID集合
     * - journalBillIds: List<Long>，日记账ID集合
     * - checkType: String，对账类型
     * - bizDateEnd / bizDateBegin: Date，可选，对账成功后查询银行调节表对账信息的日期范围
     * <p>
     * 出参：
     * - success: boolean，是否对账成功
     * - errorMsg: String，错误/成功信息
     * - bankVcCheckInfo: Map|null，银行调节表对账信息
     */
    public Map<String, Object> checkByHandWithMsg(Map<String, Object> checkMap) {
        logger.info("-手工对账微服务(含错误信息)- 即将执行数据勾对， param:{}", checkMap);

        // 参数校验
        String resultKey = getResultKeyByNumbers(checkMap);
        // A missing orgNumber, accountBankNumber or currencyNumber puts "null" into the key and
        // ends the call with this failure message.
        if (resultKey.contains(NULL)) {
            logger.info("-手工对账微服务(含错误信息)- 数据勾对参数有误，组织、账户、币种不可同时为空：" + resultKey);
            return buildFailMap(ResManager.loadKDString("组织、账户、币种不可同时为空。", "CheckByHandService_0", "fi-cas-business"));
        }
        if (EmptyUtil.isEmpty(checkMap.get(STATE_BILL_IDS))
                && EmptyUtil.isEmpty(checkMap.get(JOURNAL_BILL_IDS))) {
            logger.info("-手工对账微服务(含错误信息)- 数据勾对参数有误，银行对账单ID集合与日记账ID集合不可同时为空：" + resultKey);
            return buildFailMap(ResManager.loadKDString("银行对账单ID集合与日记账ID集合不可同时为空。", "CheckByHandService_1", "fi-cas-business"));
        }

        // 两个集合允许其中一个缺失，缺失时按空集合处理
        Object stateBillIdsObj = checkMap.get(STATE_BILL_IDS);
        Object journalBillIdsObj = checkMap.get(JOURNAL_BILL_IDS);
        // Here the ids arrive as Lists and are copied into HashSets, which drops duplicates; for
        // example [5, 5, 7] becomes {5, 7}.
        Set<Long> stateBillIds = stateBillIdsObj == null ? new HashSet<>()
                : new HashSet<>((List<Long>) stateBillIdsObj);
        Set<Long> journalBillIds = journalBillIdsObj == null ? new HashSet<>()
                : new HashSet<>((List<Long>) journalBillIdsObj);
        String checkType = (String) checkMap.get("checkType");

        // number -> id 转换
        String orgNumber = (String) checkMap.get("orgNumber");
        String accountBankNumber = (String) checkMap.get("accountBankNumber");
        String currencyNumber = (String) checkMap.get("currencyNumber");

        // Each number is resolved by an exact match on the entity's number field; any unresolved
        // value stops the call before the permission check.
        Long orgId = queryIdByNumber("bos_org", orgNumber);
        Long accountBankId = queryIdByNumber("bd_accountbanks", accountBankNumber);
        Long currencyId = queryIdByNumber("bd_currency", currencyNumber);

        if (orgId == null || accountBankId == null || currencyId == null) {
            logger.info("-手工对账微服务(含错误信息)- 组织、账户或币种编码未找到对应数据，orgNumber={}, accountBankNumber={}, currencyNumber={}",
                    orgNumber, accountBankNumber, currencyNumber);
            return buildFailMap(ResManager.loadKDString("组织、账户或币种编码对应的数据不存在。", "CheckByHandService_2", "fi-cas-business"));
        }

        // 权限校验：当前用户是否有该组织【银行存款对账】的【对账】权限
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        boolean hasPermission = PermissionHelper.checkCurrentUserPermission(
                appId, orgId, "cas_bankvccheck", "4730fc9f000008ae");
        if (!hasPermission) {
            String noPermMsg = ResManager.loadKDString("您没有当前组织【银行存款对账】的【对账】权限。", "CheckByHandService_3", "fi-cas-business");
            logger.info("-手工对账微服务(含错误信息)- 权限校验不通过，orgId：" + orgId);
            return buildFailMap(noPermMsg);
        }

        // 执行核心手工对账，返回 CheckByHandResult
        CheckByHandResult result = CheckByHandHelper.checkByHandWithMsg(
                stateBillIds, journalBillIds, checkType, orgId, accountBankId, currencyId);

        // Reconciliation info is fetched only on success and only when bizDateEnd is a Date;
        // bizDateBegin may be absent and is then passed as null, and values of other types such as
        // date strings are ignored.
        if (result.isSuccess()) {
            // 对账成功后补全银行调节表对账信息
            Object bizDateEndObj = checkMap.get("bizDateEnd");
            Date bizDateEnd = bizDateEndObj instanceof Date ? (Date) bizDateEndObj : null;
            if (bizDateEnd != null) {
                Object bizDateBeginObj = checkMap.get("bizDateBegin");
                Date bizDateBegin = bizDateBeginObj instanceof Date ? (Date) bizDateBeginObj : null;
                Map<String, Object> bankVcCheckInfo = BankVcCheckInfoHelper.queryBankVcCheckInfo(
                        orgId, accountBankId, currencyId, bizDateEnd, bizDateBegin);
                result.setBankVcCheckInfo(bankVcCheckInfo);
            }
        }
        logger.info("-手工对账微服务(含错误信息)- 数据勾对已执行结束");
        return buildResultMap(result);
    }

    /**
     * Copies the helper result into the same three keys that buildFailMap writes, so callers read
     * one shape for both outcomes.
     */
    private static Map<String, Object> buildResultMap(CheckByHandResult result) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", result.isSuccess());
        map.put("errorMsg", result.getErrorMsg());
        map.put("bankVcCheckInfo", result.getBankVcCheckInfo());
        return map;
    }

    private static Map<String, Object> buildFailMap(String errorMsg) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", false);
        map.put("errorMsg", errorMsg);
        map.put("bankVcCheckInfo", null);
        return map;
    }

    /**
     * Returns null both for a blank number and for a number with no matching row, so callers
     * cannot tell the two apart.
     */
    private static Long queryIdByNumber(String entityName, String number) {
        if (EmptyUtil.isEmpty(number)) {
            return null;
        }
        DynamicObject obj = QueryServiceHelper.queryOne(
                entityName, "id", new QFilter[]{new QFilter("number", "=", number)});
        return obj != null ? Long.valueOf(obj.getLong("id")) : null;
    }

    private static String getResultKeyByNumbers(Map<String, Object> checkMap) {
        Object orgNumber = checkMap.get("orgNumber");
        Object accountBankNumber = checkMap.get("accountBankNumber");
        Object currencyNumber = checkMap.get("currencyNumber");
        return (orgNumber == null ? NULL : orgNumber) + "_"
                + (accountBankNumber == null ? NULL : accountBankNumber) + "_"
                + (currencyNumber == null ? NULL : currencyNumber);
    }

    /**
     * Expects org, accountbank and currency to be DynamicObjects and uses their ids; ids 100, 200
     * and 1 give "100_200_1", and a missing currency gives "100_200_null".
     */
    private static String getResultKey(Map<String, Object> checkMap) {
        Object org = checkMap.get("org");
        Object accountbank = checkMap.get("accountbank");
        Object currency = checkMap.get("currency");
        return (org == null ? NULL : ((DynamicObject) org).getLong("id")) + "_"
                + (accountbank == null ? NULL : ((DynamicObject) accountbank).getLong("id")) + "_"
                + (currency == null ? NULL : ((DynamicObject) currency).getLong("id"));
    }
}
