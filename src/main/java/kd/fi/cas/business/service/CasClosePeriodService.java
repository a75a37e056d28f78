/*
 * Answers a JSON query about the cash period-close run for one organization and period.
 * queryClosePeriodRecord parses and validates orgId and periodId, then doQuery loads the
 * period-end checkout row and, if it exists, the close record. One of four builders fills a result
 * map, which is serialized back to JSON. Every builder starts from baseResult, so each response
 * carries the same view id, serialized org/period filters and a null detail-form parameter before
 * status, message, trace id, executor and times are set. The class holds no mutable state between
 * calls.
 */
package kd.fi.cas.business.service;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 出纳期间关账微服务业务类
 *
 * <p>查询出纳期间关账执行记录，入参、出参均为 JSON 字符串。</p>
 * <p>入参：{@code orgId}（组织主键ID，必填）、{@code periodId}（期间id，必填）。</p>
 */
public class CasClosePeriodService {

    private static final Log logger = LogFactory.getLog(CasClosePeriodService.class);
    /**
     * Resource location passed to ResManager.loadKDString for every localized error message in
     * this class.
     */
    private static final String RES_LOC = "fi-cas-business";
    // 入参字段名
    private static final String PARAM_ORG_ID = "orgId";
    private static final String PARAM_PERIOD_ID = "periodId";

    // 出参字段名
    private static final String RESULT_ONLINE_VIEW_ID = "onlineViewId";
    private static final String RESULT_BILL_FILTERS = "billFilters";
    private static final String RESULT_EXECUTE_STATUS = "executeStatus";
    private static final String RESULT_ERR_MSG = "errMsg";
    private static final String RESULT_EXECUTION_TRACE_ID = "executionTraceId";
    private static final String RESULT_DETAIL_FORM_SHOW_PARAM = "detailFormShowParam";
    private static final String RESULT_EXECUTOR = "executor";
    private static final String RESULT_EXECUTE_START_TIME = "executeStartTime";
    private static final String RESULT_EXECUTE_END_TIME = "executeEndTime";

    /**
     * Output codes written to executeStatus; mapStatus translates the stored closestatus letters
     * into these, and the two letter sets do not line up (a stored "E" becomes "W").
     */
    private static final String STATUS_NOT_STARTED = "N";
    private static final String STATUS_RUNNING = "P";
    private static final String STATUS_SUCCESS = "S";
    private static final String STATUS_ERROR = "E";
    private static final String STATUS_WARNING = "W";

    /**
     * Always returned as onlineViewId; it is the same entity name that queryCloseRecord reads.
     */
    private static final String DEFAULT_ONLINE_VIEW_ID = "cas_closerecord";
    // 期末结账状态：结账成功
    private static final String CHECKOUTSTATUS_SUCCESS_STR = String.valueOf(3);

    /**
     * Fields read from cas_finalcheckout: checkoutstatus decides the historical fallback, while
     * modifytime and modifier supply its times and executor.
     */
    private static final String FINALCHECKOUT_SELECTOR
            = "id, checkoutstatus, modifytime, modifier";

    /**
     * Fields read from cas_closerecord and copied into the output by buildSuccessResult and
     * getExecutorId.
     */
    private static final String CLOSERECORD_SELECTOR
            = "id, closestatus, failreason, starttime, endtime, executor, traceid";

    /**
     * 查询出纳期间关账执行记录
     *
     * @param paramJson 入参 JSON 字符串，入参字段：{@code orgId}（组织主键ID，必填）、{@code periodId}（期间id，必填）。
     * @return 出参 JSON 字符串；入参解析失败或必填项缺失时返回状态为 "E" 的出参
     * @throws IOException 出参序列化异常时抛出
     */
    public String queryClosePeriodRecord(String paramJson) throws IOException {
        logger.info("[queryClosePeriodRecord] start, paramJson={}", paramJson);

        Map<String, Object> paramMap;
        try {
            // Blank input, a null parse result and any parse exception all give the same "E"
            // response with org and period 0, so billFilters still holds org=0 and period=0
            // filters.
            if (StringUtils.isBlank(paramJson)) {
                return JSONUtils.toString(buildErrorResult(ResManager.loadKDString("入参解析失败。", "CasClosePeriodService_0", RES_LOC),
                        0L, 0L));
            }
            paramMap = JSONUtils.cast(paramJson, HashMap.class);
            if (paramMap == null) {
                return JSONUtils.toString(buildErrorResult(ResManager.loadKDString("入参解析失败。", "CasClosePeriodService_0", RES_LOC),
                        0L, 0L));
            }
        } catch (Exception e) {
            logger.error("[queryClosePeriodRecord] paramJson parse failed, paramJson=" + paramJson, e);
            return JSONUtils.toString(buildErrorResult(ResManager.loadKDString("入参解析失败。", "CasClosePeriodService_0", RES_LOC),
                    0L, 0L));
        }

        // Missing or non-numeric values become 0 through parseLong and then fail the required
        // checks below; for example {"orgId":"12","periodId":"x"} gives periodId 0 and the period
        // message.
        long orgId = parseLong(paramMap.get(PARAM_ORG_ID));
        long periodId = parseLong(paramMap.get(PARAM_PERIOD_ID));

        // Org is checked first, so when both ids are missing only the organization message is
        // returned; the error response echoes the rejected ids in billFilters.
        if (orgId <= 0L) {
            return JSONUtils.toString(buildErrorResult(ResManager.loadKDString("组织id为必填项。", "CasClosePeriodService_1", RES_LOC),
                    orgId, periodId));
        }
        if (periodId <= 0L) {
            return JSONUtils.toString(buildErrorResult(ResManager.loadKDString("期间id为必填项。", "CasClosePeriodService_2", RES_LOC),
                    orgId, periodId));
        }

        // Only ids greater than zero reach the database lookups.
        Map<String, Object> resultMap = doQuery(orgId, periodId);
        logger.info("[queryClosePeriodRecord] orgId={}, periodId={}, executeStatus={}",
                orgId, periodId, resultMap.get(RESULT_EXECUTE_STATUS));
        return JSONUtils.toString(resultMap);
    }

    /**
     * 执行查询核心逻辑
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 出参Map
     */
    private Map<String, Object> doQuery(long orgId, long periodId) {
        // 查询期末结账基础数据（决定是否可查询 + 历史场景兜底）
        DynamicObject finalCheckout = queryFinalCheckout(orgId, periodId);
        // Without a checkout row the call returns an error before the close record is queried, so
        // an existing close record is not reported in that case.
        if (finalCheckout == null) {
            return buildErrorResult(ResManager.loadKDString("组织期间结账基础数据不存在。", "CasClosePeriodService_3", RES_LOC),
                    orgId, periodId);
        }

        // 查询关账执行记录
        DynamicObject closeRecord = queryCloseRecord(orgId, periodId);

        // No close record but checkoutstatus "3" is reported as success from the checkout data;
        // any other checkout status means closing is reported as not started.
        if (closeRecord == null) {
            // 关账执行记录不存在：区分"未执行关账" vs "期末结账已成功"
            String checkoutStatus = finalCheckout.getString("checkoutstatus");
            if (CHECKOUTSTATUS_SUCCESS_STR.equals(checkoutStatus)) {
                return buildHistoricalSuccessResult(finalCheckout, orgId, periodId);
            }
            return buildNotStartedResult(orgId, periodId);
        }

        // 关账执行记录存在：按字段映射构造出参
        return buildSuccessResult(closeRecord, orgId, periodId);
    }

    /**
     * 查询期末结账基础数据
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 期末结账DO，未找到返回 null
     */
    private DynamicObject queryFinalCheckout(long orgId, long periodId) {
        // Both filters must match; the same org/period pair is used for both entities and for
        // billFilters.
        QFilter[] filters = new QFilter[] {
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", periodId)
        };
        return BusinessDataServiceHelper.loadSingle("cas_finalcheckout", FINALCHECKOUT_SELECTOR, filters);
    }

    /**
     * 查询关账执行记录
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 关账执行记录DO，未找到返回 null
     */
    private DynamicObject queryCloseRecord(long orgId, long periodId) {
        QFilter[] filters = new QFilter[] {
                new QFilter("org", "=", orgId),
                new QFilter("period", "=", periodId)
        };
        return BusinessDataServiceHelper.loadSingle("cas_closerecord", CLOSERECORD_SELECTOR, filters);
    }

    /**
     * 构造"关账执行记录存在"场景的出参
     *
     * @param record   关账执行记录DO
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 出参 Map
     */
    private Map<String, Object> buildSuccessResult(DynamicObject record, long orgId, long periodId) {
        Map<String, Object> result = baseResult(orgId, periodId);
        result.put(RESULT_EXECUTE_STATUS, mapStatus(record.getString("closestatus")));
        // A null failreason becomes an empty string, so errMsg is never null on this path.
        result.put(RESULT_ERR_MSG, StringUtils.defaultString(record.getString("failreason"), ""));
        // executionTraceId：优先取执行记录 traceid，缺失则用当前 RequestContext traceId
        String traceId = record.getString("traceid");
        // Blank traceid on the stored record falls back to the trace id of the current request.
        result.put(RESULT_EXECUTION_TRACE_ID,
                StringUtils.isBlank(traceId) ? RequestContext.get().getTraceId() : traceId);
        result.put(RESULT_EXECUTOR, getExecutorId(record));
        result.put(RESULT_EXECUTE_START_TIME, record.getDate("starttime"));
        result.put(RESULT_EXECUTE_END_TIME, record.getDate("endtime"));
        return result;
    }

    /**
     * 构造"未找到执行记录但期末结账已成功"场景的出参（历史场景兜底）
     *
     * @param finalCheckout 期末结账DO
     * @param orgId         组织id
     * @param periodId      期间id
     * @return 出参 Map
     */
    private Map<String, Object> buildHistoricalSuccessResult(DynamicObject finalCheckout, long orgId, long periodId) {
        Map<String, Object> result = baseResult(orgId, periodId);
        result.put(RESULT_EXECUTE_STATUS, STATUS_SUCCESS);
        result.put(RESULT_ERR_MSG, "");
        result.put(RESULT_EXECUTION_TRACE_ID, RequestContext.get().getTraceId());
        // The checkout's last modification time is used as both start and end, giving a
        // zero-length run.
        Date modifyTime = finalCheckout.getDate("modifytime");
        result.put(RESULT_EXECUTE_START_TIME, modifyTime);
        result.put(RESULT_EXECUTE_END_TIME, modifyTime);
        DynamicObject modifier = finalCheckout.getDynamicObject("modifier");
        // Executor falls back to 0 when the checkout has no modifier, the same default
        // getExecutorId uses.
        result.put(RESULT_EXECUTOR, modifier == null ? 0L : modifier.getLong("id"));
        return result;
    }

    /**
     * 构造"未执行关账"场景的出参
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 出参 Map
     */
    private Map<String, Object> buildNotStartedResult(long orgId, long periodId) {
        Map<String, Object> result = baseResult(orgId, periodId);
        result.put(RESULT_EXECUTE_STATUS, STATUS_NOT_STARTED);
        result.put(RESULT_ERR_MSG, "");
        result.put(RESULT_EXECUTION_TRACE_ID, RequestContext.get().getTraceId());
        // Not-started and error results set the same empty executor and time fields; only status
        // and message differ.
        result.put(RESULT_EXECUTOR, 0L);
        result.put(RESULT_EXECUTE_START_TIME, null);
        result.put(RESULT_EXECUTE_END_TIME, null);
        return result;
    }

    /**
     * 构造错误场景的出参（入参解析失败、必填项缺失或基础数据不存在）
     *
     * @param errMsg   错误信息
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 出参 Map
     */
    private Map<String, Object> buildErrorResult(String errMsg, long orgId, long periodId) {
        Map<String, Object> result = baseResult(orgId, periodId);
        result.put(RESULT_EXECUTE_STATUS, STATUS_ERROR);
        result.put(RESULT_ERR_MSG, errMsg);
        result.put(RESULT_EXECUTION_TRACE_ID, RequestContext.get().getTraceId());
        result.put(RESULT_EXECUTOR, 0L);
        result.put(RESULT_EXECUTE_START_TIME, null);
        result.put(RESULT_EXECUTE_END_TIME, null);
        return result;
    }

    /**
     * 构造各场景共用的出参基础结构
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 出参 Map（不含 executeStatus / errMsg，这两项由各分支填充）
     */
    private Map<String, Object> baseResult(long orgId, long periodId) {
        // All four builders add status, errMsg, trace id, executor and both times, so every
        // response has the same nine keys.
        Map<String, Object> result = new HashMap<>(16);
        result.put(RESULT_ONLINE_VIEW_ID, DEFAULT_ONLINE_VIEW_ID);
        result.put(RESULT_BILL_FILTERS, buildBillFilters(orgId, periodId));
        // Stored as an explicit null so the key is present in the output; HashMap accepts null
        // values.
        result.put(RESULT_DETAIL_FORM_SHOW_PARAM, null);
        return result;
    }

    /**
     * 构造 billFilters 字段：序列化 QFilter 字符串数组
     *
     * @param orgId    组织id
     * @param periodId 期间id
     * @return 序列化的 QFilter（组织、期间）
     */
    private List<String> buildBillFilters(long orgId, long periodId) {
        // Each filter is serialized on its own, giving a two-element fixed-size list in org,
        // period order.
        return Arrays.asList(
                new QFilter("org", "=", orgId).toSerializedString(),
                new QFilter("period", "=", periodId).toSerializedString()
        );
    }

    /**
     * 状态码映射：closestatus -> executeStatus
     *
     * @param closestatus 关账执行记录closestatus字段值
     * @return 出参状态码
     */
    private String mapStatus(String closestatus) {
        // Blank and unrecognized statuses both map to "E", so callers never see an unknown code;
        // each such case logs a warning.
        if (StringUtils.isBlank(closestatus)) {
            // 空状态兜底为 "E"
            logger.warn("[queryClosePeriodRecord] unknown closestatus: blank, fallback to E");
            return STATUS_ERROR;
        }
        // Mapping is A→N, B→P, C→S, D→E, E→W; for example a stored "E" is reported as warning, not
        // error.
        switch (closestatus) {
            case "A":
                return STATUS_NOT_STARTED;
            case "B":
                return STATUS_RUNNING;
            case "C":
                return STATUS_SUCCESS;
            case "D":
                return STATUS_ERROR;
            case "E":
                return STATUS_WARNING;
            default:
                // 未识别状态兜底为 "E"
                logger.warn("[queryClosePeriodRecord] unknown closestatus: {}, fallback to E", closestatus);
                return STATUS_ERROR;
        }
    }

    /**
     * 取关账人 userId
     *
     * @param record 关账执行记录DO
     * @return 关账人 userId，缺失返回 0
     */
    private long getExecutorId(DynamicObject record) {
        DynamicObject executor = record.getDynamicObject("executor");
        return executor == null ? 0L : executor.getLong("id");
    }

    /**
     * 入参数值转 long 工具方法
     *
     * @param value 入参值（Number 或数字字符串）
     * @return 解析后的 long 值，null 或非法值返回 0
     */
    private long parseLong(Object value) {
        // Numbers are truncated by longValue, so 12.9 becomes 12; strings are trimmed first, so "
        // 42 " parses to 42, while "4.2" or "abc" give 0.
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
