/*
 * Persists the progress and outcome of a cashier period-close check as one cas_closerecord per
 * organization and period. Callers mark the start with startRecord, which sets status B.
 * finishRecord then writes the final status C, D or E, along with one entry row per check item,
 * and creates the record if the start was never written. Both run in a new transaction of their
 * own and only log failures, so a failed write never aborts the caller. deleteRecord removes the
 * pair's record, and every text field is cut to its column length by truncate.
 */
package kd.fi.cas.business.helper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.operation.closeperiod.result.CloseCheckItemResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 出纳结账记录持久化助手<br>
 * startRecord —— 写"进行中 B"记录, 清除上次残留的终态与分录<br>
 * finishRecord —— 覆盖整单写终态(C/D/E)并重写分录<br>
 * deleteRecord —— 删除 (org, period) 的结账记录
 */
public class CloseRecordHelper {

    private static final Log LOGGER = LogFactory.getLog(CloseRecordHelper.class);

    /** 校验结果行 checkitem 字段最大长度 */
    private static final int MAX_CHECKITEM_LEN = 200;
    /** 校验结果行失败原因 checkfailreason 字段最大长度 */
    private static final int MAX_CHECKFAILREASON_LEN = 500;
    /** 校验结果行单据 formnumber 字段最大长度 */
    private static final int MAX_FORMNUMBER_LEN = 50;
    /** 校验结果行查询条件 formquery 字段最大长度 */
    private static final int MAX_FORMQUERY_LEN = 500;
    /** 表头 traceid 字段最大长度 */
    private static final int MAX_TRACEID_LEN = 128;

    private CloseRecordHelper() {
        // util class, no instancing
    }

    /**
     * 写/复用 (org, period) 的记录, 置"进行中 B", 记录发起人/开始时间<br>
     * 已有记录时复用: 终态字段(结束时间/失败原因)置空, 分录清空, 不新建第二条.
     * 独立事务写入, 失败时回滚并记日志, 不向外抛出.
     *
     * @param orgId     财务组织id
     * @param periodId  会计期间id
     * @param startTime 校验开始时间(ms时间戳)
     */
    public static void startRecord(final long orgId, final long periodId, final long startTime) {
        // requiresNew: 独立事务, 写失败不影响调用方事务
        try (TXHandle txHandle = TX.requiresNew("cas_closerecord_save")) {
            // The inner try marks the transaction for rollback before the handle closes. The
            // exception is logged and not rethrown, so the close check continues without a record.
            try {
                final RequestContext rc = RequestContext.get();
                DynamicObject record = loadByOrgPeriod(orgId, periodId);
                if (record == null) {
                    // 首次写入: 新建单据
                    record = BusinessDataServiceHelper.newDynamicObject("cas_closerecord");
                    record.set("org", Long.valueOf(orgId));
                    record.set("period", Long.valueOf(periodId));
                } else {
                    // 复用: 清除上次残留——终态字段置空, 分录清空
                    record.set("endtime", null);
                    record.set("failreason", null);
                    // Clearing the entries here keeps rows from an earlier run from showing next
                    // to a run still in progress.
                    record.getDynamicObjectCollection("entryentity").clear();
                }
                record.set("starttime", new Date(startTime));
                // The executor is the current user, and the trace id is cut to 128 characters.
                record.set("executor", Long.valueOf(rc.getCurrUserId()));
                record.set("traceid", truncate(rc.getTraceId(), MAX_TRACEID_LEN));
                record.set("closestatus", "B");
                SaveServiceHelper.save(new DynamicObject[]{record});
            } catch (Exception ex) {
                txHandle.markRollback();
                LOGGER.error("[CloseRecordHelper.startRecord] 写入进行中记录失败 orgId={}, periodId={}",
                        orgId, periodId, ex);
            }
        }
    }

    /**
     * 覆盖整单写终态(C/D/E), 重写整张分录, 置 endtime. 独立事务, 失败仅记日志.<br>
     * 找不到已有记录时补建一条.<br>
     * 终态判定:
     * <ul>
     *   <li>result 为空或失败 → D, failreason 写 result 中的失败消息</li>
     *   <li>result 成功且含建议性('0')校验项 → E, failreason 写建议性消息</li>
     *   <li>其余 → C, failreason 置空</li>
     * </ul>
     *
     * @param orgId        财务组织id
     * @param periodId     会计期间id
     * @param startTime    校验开始时间(ms时间戳)
     * @param endTime      校验结束时间(ms时间戳)
     * @param result       校验结果(成功/失败)
     * @param checkResults 校验项结果列表
     */
    public static void finishRecord(final long orgId, final long periodId, final long startTime,
                                    final long endTime, final OperationResult result,
                                    final List<CloseCheckItemResult> checkResults) {
        // requiresNew: 独立事务, 写失败不影响调用方事务
        try (TXHandle txHandle = TX.requiresNew("cas_closerecord_save")) {
            try {
                // The loaded record may be in any status, not only B. Its head and entries are
                // overwritten completely.
                DynamicObject record = loadByOrgPeriod(orgId, periodId);
                if (record == null) {
                    // 未找到进行中记录: 补建后写终态
                    record = BusinessDataServiceHelper.newDynamicObject("cas_closerecord");
                    record.set("org", Long.valueOf(orgId));
                    record.set("period", Long.valueOf(periodId));
                    RequestContext rc = RequestContext.get();
                    record.set("starttime", new Date(startTime));
                    record.set("executor", Long.valueOf(rc.getCurrUserId()));
                    record.set("traceid", truncate(rc.getTraceId(), MAX_TRACEID_LEN));
                    LOGGER.warn("[CloseRecordHelper.finishRecord] 未找到阶段1记录，降级为新增终态 orgId={}, periodId={}",
                            orgId, periodId);
                }
                fillFinalHead(record, endTime, result, checkResults);
                // This success flag is computed the same way fillFinalHead computes it. It decides
                // whether a failed item is stored as "2" or "0".
                rebuildEntries(record, checkResults, result != null && result.isSuccess());
                SaveServiceHelper.save(new DynamicObject[]{record});
            } catch (Exception ex) {
                txHandle.markRollback();
                LOGGER.error("[CloseRecordHelper.finishRecord] 写入终态记录失败 orgId={}, periodId={}",
                        orgId, periodId, ex);
            }
        }
    }

    /**
     * 删除 (org, period) 的结账记录, 有删除时记日志.
     *
     * @param orgId    财务组织id
     * @param periodId 会计期间id
     */
    public static void deleteRecord(final long orgId, final long periodId) {
        // Unlike the other two methods, this one opens no transaction of its own and catches
        // nothing, so a delete failure reaches the caller.
        QFilter qf = new QFilter("org", "=", orgId).and("period", "=", periodId);
        int count = DeleteServiceHelper.delete("cas_closerecord", qf.toArray());
        if (count > 0) {
            LOGGER.info("[CloseRecordHelper.deleteRecord] 删除出纳结账记录 orgId={}, periodId={}, count={}",
                    orgId, periodId, Integer.valueOf(count));
        }
    }

    /**
     * 按 (org, period) 查整单, 查不到返回 null
     *
     * @param orgId    财务组织id
     * @param periodId 会计期间id
     * @return 整单 DynamicObject, 不存在返回 null
     */
    private static DynamicObject loadByOrgPeriod(final long orgId, final long periodId) {
        QFilter qf = new QFilter("org", "=", orgId).and("period", "=", periodId);
        // The entry fields are in the selected list so that the loaded entryentity collection can
        // be cleared and rewritten before saving.
        return BusinessDataServiceHelper.loadSingle(
                "cas_closerecord",
                "id, billno, org, period, closestatus, failreason, starttime, endtime, executor, traceid,"
                        + " entryentity.checkitem, entryentity.checkstate, entryentity.checkfailreason,"
                        + " entryentity.formnumber, entryentity.formquery",
                qf.toArray());
    }

    /**
     * 填充表头终态: endtime + closestatus + failreason.<br>
     * 优先级: 失败(D) > 含建议项(E) > 全部通过(C).
     */
    private static void fillFinalHead(final DynamicObject record, final long endTime,
                                      final OperationResult result,
                                      final List<CloseCheckItemResult> checkResults) {
        record.set("endtime", new Date(endTime));

        // A null result counts as failure, giving status D.
        boolean success = result != null && result.isSuccess();
        // 含建议项: result 成功但 checkResults 中有 '0' 建议性校验项
        boolean hasSuggestion = success && checkResults != null && checkResults.stream()
                .anyMatch(c -> c != null && "0".equals(c.getCheckState()));

        if (!success) {
            // 失败(D): 汇总 result 中的失败消息
            record.set("closestatus", "D");
            // When no message is found, buildFailReasonFromResult returns null, and truncate
            // passes that null on as an empty failreason.
            record.set("failreason", truncate(buildFailReasonFromResult(result), MAX_FORMQUERY_LEN));
        } else if (hasSuggestion) {
            // 成功但含建议项(E): 汇总建议性消息
            record.set("closestatus", "E");
            record.set("failreason", truncate(buildFailReasonFromSuggestion(checkResults), MAX_FORMQUERY_LEN));
        } else {
            // 全部通过(C): failreason 清空
            record.set("closestatus", "C");
            record.set("failreason", null);
        }
    }

    /**
     * 整单重写分录: 清空旧 entryentity 后按 checkResults 逐条追加<br>
     * checkstate: 校验项通过('1') → "1"; 未通过且整体成功 → "2"; 未通过且整体失败 → "0".
     * 通过的行不写 checkfailreason/formnumber/formquery.
     */
    private static void rebuildEntries(final DynamicObject record,
                                       final List<CloseCheckItemResult> checkResults,
                                       final boolean success) {
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // 清空旧分录后整单重写
        entries.clear();
        if (checkResults == null || checkResults.isEmpty()) {
            return;
        }

        for (CloseCheckItemResult item : checkResults) {
            if (item == null) {
                continue;
            }
            DynamicObject row = entries.addNew();
            // checkitem 写校验项标题
            row.set("checkitem", truncate(item.getCheckItem(), MAX_CHECKITEM_LEN));
            // Any state other than "1", including null, counts as not passed. For example, state
            // "0" with overall success stores "2", and with overall failure stores "0".
            boolean pass = "1".equals(item.getCheckState());
            String state = pass ? "1" : (success ? "2" : "0");
            row.set("checkstate", state);
            // 未通过的行写失败消息、单据及查询条件; 通过的行置空
            row.set("checkfailreason", pass ? null : truncate(item.getMessage(), MAX_CHECKFAILREASON_LEN));
            row.set("formnumber", pass ? null : truncate(item.getFormNumber(), MAX_FORMNUMBER_LEN));
            row.set("formquery", pass ? null : truncate(item.getFormQuery(), MAX_FORMQUERY_LEN));
        }
    }

    /**
     * 失败原因: 汇总 result 中的错误/校验消息, 无消息返回 null
     */
    private static String buildFailReasonFromResult(final OperationResult result) {
        if (result == null || result.getAllErrorOrValidateInfo() == null) {
            return null;
        }
        // Empty messages are dropped and the rest are joined one per line. If nothing remains, the
        // method returns null rather than an empty string.
        String text = result.getAllErrorOrValidateInfo().stream()
                .map(IOperateInfo::getMessage)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("\n"));
        return StringUtils.isEmpty(text) ? null : text;
    }

    /**
     * 含建议项时的 failreason: 汇总建议性('0')校验项消息, 无消息返回 null
     */
    private static String buildFailReasonFromSuggestion(final List<CloseCheckItemResult> checkResults) {
        if (checkResults == null || checkResults.isEmpty()) {
            return null;
        }
        // Only the "0" items contribute, so messages from passed items never reach failreason.
        String text = checkResults.stream()
                .filter(c -> c != null && "0".equals(c.getCheckState()))
                .map(CloseCheckItemResult::getMessage)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.joining("\n"));
        return StringUtils.isEmpty(text) ? null : text;
    }

    /**
     * 文本截断到字段最大长度, null 返回 null
     */
    private static String truncate(final String s, final int max) {
        if (s == null) {
            return null;
        }
        // Cuts by char count, so "abcdef" with max 4 becomes "abcd". Strings at or under the limit
        // are returned as they are.
        return s.length() <= max ? s : s.substring(0, max);
    }
}
