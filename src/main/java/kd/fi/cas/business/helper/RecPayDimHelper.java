/*
 * Fills, locks and validates the dimension fields on the entry rows of payment and receipt bills,
 * using results from a remote dimension-transfer business service. Every public path first turns
 * bill entries into DimEntryRow records, keeping only rows that point to a supported core bill
 * with nonzero bill and entry ids. It then calls invokeTransfer and looks up each row's result by
 * core bill id. transferDimensionValues writes the returned ids into the entries,
 * validateDimensionConsistency compares them with the entry values, and lockDimensionFields
 * disables the matched fields in the view. Its returned map uses the same row|field keys that
 * applyLockFields parses, so it can be stored as JSON and replayed later.
 */
package kd.fi.cas.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.common.pojo.dim.DimValidateError;
import kd.fi.cas.common.pojo.dim.RecPayDimTransferResult;

/**
 * 收付款维度赋值、锁控、校验辅助类。
 * <p>
 * 仅依赖 IFormView / IDataModel / 业务扩展服务。
 */
public class RecPayDimHelper {

    private static final Log logger = LogFactory.getLog(RecPayDimHelper.class);

    /** 业务构件 */
    private static final String SERVICE_APP = "bd";
    /**
     * SERVICE_APP, SERVICE_NAME, SERVICE_CLASS and TRANSFER_METHOD together address the business
     * service called through DispatchServiceHelper.invokeBizService, whose JSON reply is parsed as
     * a map from core bill id to transfer result.
     */
    private static final String SERVICE_NAME = "sbd";
    private static final String SERVICE_CLASS = "RecPayDimensionService";
    private static final String TRANSFER_METHOD = "transferRecPayDimensionAsJson";

    /** 收付款单的分录字段标识 */
    private static final String ENTRY = "entry";

    /** 页面缓存 key，存放需要锁定的【行号|字段】键 */
    public static final String CACHE_RECPAY_DIM_LOCK = "cache_recpay_dim_lock";

    /** 支持读取维度信息的核心源单类型 */
    private static final Set<String> SUPPORTED_CORE_ENTITIES = new HashSet<String>(Arrays.asList(
            "ar_finarbill",
            "ap_finapbill",
            "sm_salorder",
            "pm_purorderbill",
            "conm_salcontract",
            "conm_purcontract",
            "sctm_scpo"));

    /**
     * The claim notice type is a permitted source for both payment and receipt bills, so it is
     * placed in both allowed-source sets.
     */
    private static final String SOURCE_CLAIM_NOTICE = "cas_claimcenterbill";

    /** 付款单允许的来源单据类型 */
    private static final Set<String> PAY_ALLOWED_SOURCE_TYPES = new HashSet<String>(Arrays.asList(
            "pm_purorderbill", "conm_purcontract", "sctm_scpo", "ap_finapbill", SOURCE_CLAIM_NOTICE));

    /** 收款单允许的来源单据类型 */
    private static final Set<String> REC_ALLOWED_SOURCE_TYPES = new HashSet<String>(Arrays.asList(
            "sm_salorder", "conm_salcontract", "ar_finarbill", SOURCE_CLAIM_NOTICE));

    /**
     * 辅助类不允许实例化。
     */
    private RecPayDimHelper() {
    }

    // ===================== 锁控 =====================

    /**
     * 根据维度转单结果锁控分录维度字段，并返回需要缓存的【行号|字段】->是否启用 映射。
     *
     * @param view      目标单据界面视图
     * @param model     当前动态表单数据模型
     * @param entryName 分录标识
     * @return 生成的锁控缓存映射（未命中场景返回空Map）
     */
    public static Map<String, Boolean> lockDimensionFields(IFormView view, IDataModel model, String entryName) {
        // The map is returned empty rather than null when nothing is locked, so a caller can
        // serialize it without a check.
        Map<String, Boolean> lockMap = new HashMap<String, Boolean>();
        DynamicObject bill = model.getDataEntity();
        // The header's sourcebilltype is checked before any rows are read, so a bill from an
        // unlisted source makes no remote call.
        if (!isAllowedSourceBillType(bill)) {
            // 源单类型不在支持范围内
            return lockMap;
        }
        // This overload only yields rows for cas_paybill and cas_recbill models; the change bill
        // accepted by the array overload gives no rows here.
        List<DimEntryRow> rows = collectRows(model, entryName);
        // Results are keyed by core bill id, so all entry rows that reference the same core bill
        // share one result.
        Map<Long, RecPayDimTransferResult> resultMap = invokeTransfer(rows);
        for (DimEntryRow row : rows) {
            RecPayDimTransferResult result = resultMap.get(row.coreBillId);
            if (result == null || !result.isSuccess()) {
                // 维度转单未命中或失败时不锁控
                continue;
            }
            // A set, so a field named both among the dimension field keys and as the merged
            // dimension field is locked only once.
            Set<String> fieldsToLock = new HashSet<String>();
            // 字段维度
            if (result.getDimFieldKeys() != null) {
                for (String field : result.getDimFieldKeys()) {
                    // Field keys the service returns that the entry type lacks are dropped, so
                    // setEnable only receives real fields.
                    if (row.entry.containsProperty(field)) {
                        fieldsToLock.add(field);
                    }
                }
            }
            // 合并维度
            if (hasDimension(result)) {
                // The merged dimension field is paydimension on payment bills and recdimension
                // otherwise.
                String dimFieldName = getDimFieldName(row.targetEntity);
                if (row.entry.containsProperty(dimFieldName)) {
                    fieldsToLock.add(dimFieldName);
                }
            }
            // Rows with nothing to lock add no keys, so the map lists only disabled cells.
            if (fieldsToLock.isEmpty()) {
                continue;
            }
            // 页面视图锁控
            view.setEnable(Boolean.FALSE, row.rowIndex, fieldsToLock.toArray(new String[0]));
            // 缓存：行号|字段 -> FALSE
            for (String field : fieldsToLock) {
                // For example, row 2 with the merged dimension locked adds the key
                // "2|paydimension" mapped to FALSE.
                lockMap.put(buildLockKey(row.rowIndex, field), Boolean.FALSE);
            }
        }
        return lockMap;
    }

    /**
     * 根据缓存中的锁控映射重新在页面上锁控对应行。
     *
     * @param view     目标单据界面视图
     * @param cacheJson 缓存的锁控映射 JSON 字符串（{行号|字段->是否启用}，仅处理禁用项）
     */
    public static void applyLockFields(IFormView view, String cacheJson) {
        // Null or empty JSON means nothing was cached, so no field is disabled.
        if (cacheJson == null || cacheJson.isEmpty()) {
            return;
        }
        Map<String, Boolean> lockMap = JSON.parseObject(cacheJson,
                new TypeReference<Map<String, Boolean>>() {
                }, new Feature[0]);
        if (lockMap == null || lockMap.isEmpty()) {
            return;
        }
        Map<Integer, List<String>> fieldsByRow = new HashMap<Integer, List<String>>();
        for (Map.Entry<String, Boolean> entry : lockMap.entrySet()) {
            // Entries marked TRUE are skipped; FALSE or null values lead to disabling.
            if (Boolean.TRUE.equals(entry.getValue())) {
                continue;
            }
            // Keys are split at the first '|', matching buildLockKey; a key without '|' or
            // starting with it is ignored.
            int sepIndex = entry.getKey().indexOf('|');
            if (sepIndex <= 0) {
                continue;
            }
            int rowIndex;
            try {
                // For example, "3|paydimension" yields row 3 and field paydimension; a non-numeric
                // row part drops that key instead of aborting the whole replay.
                rowIndex = Integer.parseInt(entry.getKey().substring(0, sepIndex));
            } catch (NumberFormatException e) {
                continue;
            }
            String field = entry.getKey().substring(sepIndex + 1);
            // Fields are grouped by row so setEnable is called once per row with all of its
            // fields.
            fieldsByRow.computeIfAbsent(rowIndex, k -> new ArrayList<String>()).add(field);
        }
        for (Map.Entry<Integer, List<String>> entry : fieldsByRow.entrySet()) {
            view.setEnable(Boolean.FALSE, entry.getKey(), entry.getValue().toArray(new String[0]));
        }
    }

    private static String buildLockKey(int rowIndex, String field) {
        // Key format shared with applyLockFields: row index, '|', field key, e.g. 0|recdimension.
        return rowIndex + "|" + field;
    }

    private static boolean isAllowedSourceBillType(DynamicObject bill) {
        // Payment bills accept only sources in PAY_ALLOWED_SOURCE_TYPES, receipt bills only those
        // in REC_ALLOWED_SOURCE_TYPES; any other bill type returns false.
        String entityName = bill.getDataEntityType().getName();
        String sourceBillType = bill.getString("sourcebilltype");
        if ("cas_paybill".equals(entityName)) {
            return PAY_ALLOWED_SOURCE_TYPES.contains(sourceBillType);
        }
        if ("cas_recbill".equals(entityName)) {
            return REC_ALLOWED_SOURCE_TYPES.contains(sourceBillType);
        }
        return false;
    }

    // ===================== 赋值 =====================

    /**
     * 调用维度转单并把结果赋值到单据分录。
     *
     * @param dataEntities 单据数据实体
     */
    public static void transferDimensionValues(DynamicObject[] dataEntities) {
        // Accepts cas_paybill, cas_recbill and cas_recbill_change entities and skips others
        // silently; unlike lockDimensionFields, the header source bill type is not checked.
        List<DimEntryRow> rows = collectRows(dataEntities);
        // 转单维度
        Map<Long, RecPayDimTransferResult> resultMap = invokeTransfer(rows);
        // 赋值
        for (DimEntryRow row : rows) {
            RecPayDimTransferResult result = resultMap.get(row.coreBillId);
            // A missing or failed result leaves the row's existing values untouched.
            if (result == null || !result.isSuccess()) {
                continue;
            }
            if (hasDimension(result)) {
                // The merged dimension is written first and the per-field values after it, so if
                // the service also lists the merged field among the field values, the later write
                // wins.
                setBaseDataId(row.entry, getDimFieldName(row.targetEntity), result.getRecPayDimensionId());
            }
            // Field values are looked up by core bill entry id, so each entry row receives the
            // values of its own core entry rather than of the whole core bill.
            Map<String, Long> fieldValues = findFieldValues(result, row.coreBillEntryId);
            if (fieldValues != null) {
                fieldValues.forEach((fieldKey, baseDataId) -> setBaseDataId(row.entry, fieldKey, baseDataId));
            }
        }
    }

    private static void setBaseDataId(DynamicObject entry, String fieldKey, Long baseDataId) {
        // A null or zero id is never written, so an existing value on the entry is kept rather
        // than cleared.
        if (baseDataId == null || baseDataId == 0L) {
            return;
        }
        if (entry.containsProperty(fieldKey)) {
            // The id is written to the field key with "_id" appended, e.g. paydimension_id, after
            // checking that the plain field key exists on the entry.
            entry.set(fieldKey + "_id", baseDataId);
        }
    }

    // ===================== 校验 =====================

    /**
     * 重新转单并校验单据分录的维度值是否与转单结果一致。
     *
     * @param dataEntities 需校验维度值的单据数据实体
     * @return 校验错误列表
     */
    public static List<DimValidateError> validateDimensionConsistency(DynamicObject[] dataEntities) {
        // The transfer is run again here, so the comparison uses current service results rather
        // than anything stored on the bill.
        List<DimEntryRow> rows = collectRows(dataEntities);
        Map<Long, RecPayDimTransferResult> resultMap = invokeTransfer(rows);
        List<DimValidateError> errors = new ArrayList<DimValidateError>();
        for (DimEntryRow row : rows) {
            RecPayDimTransferResult result = resultMap.get(row.coreBillId);
            // No result for the core bill means there is nothing to compare, so the row passes.
            if (result == null) {
                continue;
            }
            // A failed transfer is only logged, and the row passes validation instead of producing
            // an error.
            if (!result.isSuccess()) {
                logger.error("收付款维度转换失败, coreBillId={}, msg={}", row.coreBillId, result.getMsg());
                continue;
            }
            List<String> mismatched = new ArrayList<String>();
            if (hasDimension(result)) {
                String dimFieldName = getDimFieldName(row.targetEntity);
                if (row.entry.containsProperty(dimFieldName)) {
                    // Both sides are normalized through extractLongId, so an empty field and a
                    // zero id both read as null.
                    Long entryDimId = extractLongId(row.entry.get(dimFieldName));
                    if (!Objects.equals(result.getRecPayDimensionId(), entryDimId)) {
                        mismatched.add(getFieldDisplayName(row.entry, dimFieldName));
                    }
                }
            }
            Map<String, Long> fieldValues = findFieldValues(result, row.coreBillEntryId);
            if (fieldValues != null) {
                for (Map.Entry<String, Long> field : fieldValues.entrySet()) {
                    // Expected values that are null or zero are skipped, and so are fields the
                    // entry does not have.
                    if (field.getValue() == null || field.getValue() == 0L) {
                        continue;
                    }
                    if (!row.entry.containsProperty(field.getKey())) {
                        continue;
                    }
                    Long entryValue = extractLongId(row.entry.get(field.getKey()));
                    if (!Objects.equals(field.getValue(), entryValue)) {
                        mismatched.add(getFieldDisplayName(row.entry, field.getKey()));
                    }
                }
            }
            if (!mismatched.isEmpty()) {
                // The row number is reported one-based, e.g. entry index 0 appears as row 1, and
                // one error per row lists the display names of all mismatched fields.
                errors.add(new DimValidateError(row.billId, row.rowIndex + 1, mismatched));
            }
        }
        return errors;
    }

    // ===================== 内部辅助 =====================

    private static Map<Long, RecPayDimTransferResult> invokeTransfer(List<DimEntryRow> rows) {
        // Empty input returns an immutable empty map without any service call.
        if (rows.isEmpty()) {
            return Collections.emptyMap();
        }
        // 按「目标单据标识 + 核心单据类型」分组，每组调用一次服务
        Map<String, Map<Long, Set<Long>>> groups = new HashMap<String, Map<Long, Set<Long>>>();
        for (DimEntryRow row : rows) {
            // For example, rows of a cas_paybill that reference ap_finapbill fall under
            // "cas_paybill|ap_finapbill", with each core bill id mapped to the set of its
            // referenced core entry ids, so duplicates collapse.
            String groupKey = row.targetEntity + "|" + row.coreEntity;
            groups.computeIfAbsent(groupKey, k -> new HashMap<Long, Set<Long>>())
                    .computeIfAbsent(row.coreBillId, k -> new HashSet<Long>())
                    .add(row.coreBillEntryId);
        }
        Map<Long, RecPayDimTransferResult> resultMap = new HashMap<Long, RecPayDimTransferResult>();
        for (Map.Entry<String, Map<Long, Set<Long>>> group : groups.entrySet()) {
            // Splitting on '|' recovers the target and core entity names, which are passed to the
            // service together with the id map.
            String[] keys = group.getKey().split("\\|");
            String json = (String) DispatchServiceHelper.invokeBizService(SERVICE_APP, SERVICE_NAME,
                    SERVICE_CLASS, TRANSFER_METHOD, new Object[]{keys[0], keys[1], group.getValue()});
            logger.info("[RecPayDimensionService]call RecPayDimensionService result: {}", json);
            // A null or empty reply skips that group, and callers then treat its rows as having no
            // result.
            if (json == null || json.isEmpty()) {
                continue;
            }
            Map<Long, RecPayDimTransferResult> parsed = JSON.parseObject(json,
                    new TypeReference<Map<Long, RecPayDimTransferResult>>() {
                    }, new Feature[0]);
            if (parsed != null) {
                // Results from all groups are merged into one map keyed by core bill id.
                resultMap.putAll(parsed);
            }
        }
        return resultMap;
    }

    private static List<DimEntryRow> collectRows(DynamicObject[] dataEntities) {
        List<DimEntryRow> rows = new ArrayList<DimEntryRow>();
        if (dataEntities == null) {
            return rows;
        }
        for (DynamicObject dataEntity : dataEntities) {
            String targetEntity = dataEntity.getDataEntityType().getName();
            if (!isSubmitValidateBill(targetEntity)) {
                continue;
            }
            // This overload always reads the fixed entry key "entry", while the model overload
            // takes the entry name as a parameter.
            DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ENTRY);
            if (entryRows == null) {
                continue;
            }
            // The bill id and loop index travel with each row so that lock keys and errors can
            // point back to the bill and row.
            long billId = dataEntity.getLong("id");
            for (int i = 0; i < entryRows.size(); i++) {
                DimEntryRow row = buildRow(entryRows.get(i), targetEntity, billId, i);
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static List<DimEntryRow> collectRows(IDataModel model, String entryName) {
        List<DimEntryRow> rows = new ArrayList<DimEntryRow>();
        String targetEntity = model.getDataEntityType().getName();
        if (!isTargetBill(targetEntity)) {
            return rows;
        }
        long billId = model.getDataEntity().getLong("id");
        // Row indices here are positions in the model's entry, the same indices that setEnable
        // receives.
        int rowCount = model.getEntryRowCount(entryName);
        for (int i = 0; i < rowCount; i++) {
            DimEntryRow row = buildRow(model.getEntryRowEntity(entryName, i), targetEntity, billId, i);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static DimEntryRow buildRow(DynamicObject entry, String targetEntity, long billId, int rowIndex) {
        if (entry == null) {
            return null;
        }
        // A row whose core bill type is not supported, or whose core bill or entry id is zero,
        // returns null and is never transferred, filled, locked or checked.
        String coreEntity = entry.getString("e_corebilltype");
        if (!SUPPORTED_CORE_ENTITIES.contains(coreEntity)) {
            return null;
        }
        long coreBillId = entry.getLong("e_corebillid");
        long coreBillEntryId = entry.getLong("e_corebillentryid");
        if (coreBillId == 0L || coreBillEntryId == 0L) {
            return null;
        }
        return new DimEntryRow(entry, targetEntity, coreEntity, billId, coreBillId, coreBillEntryId, rowIndex);
    }

    private static Map<String, Long> findFieldValues(RecPayDimTransferResult result, long coreBillEntryId) {
        // The outer keys of entryValue are not used; all groups are searched, the first one
        // holding the core entry id wins, and null means none does.
        Map<String, Map<Long, Map<String, Long>>> entryValue = result.getEntryValue();
        if (entryValue == null) {
            return null;
        }
        for (Map<Long, Map<String, Long>> entryRows : entryValue.values()) {
            if (entryRows == null) {
                continue;
            }
            if (entryRows.containsKey(coreBillEntryId)) {
                return entryRows.get(coreBillEntryId);
            }
        }
        return null;
    }

    private static boolean isTargetBill(String entityName) {
        return "cas_paybill".equals(entityName) || "cas_recbill".equals(entityName);
    }

    private static boolean isSubmitValidateBill(String entityName) {
        // The change bill is accepted only on the array-based paths used for filling and
        // validation.
        return isTargetBill(entityName) || "cas_recbill_change".equals(entityName);
    }

    private static boolean hasDimension(RecPayDimTransferResult result) {
        Long dimId = result.getRecPayDimensionId();
        // A zero id counts as no merged dimension, the same as null.
        return dimId != null && dimId != 0L;
    }

    /**
     * 根据目标单据类型返回合并维度所在的字段标识
     */
    private static String getDimFieldName(String targetEntity) {
        // Any target other than cas_paybill, including cas_recbill_change, maps to recdimension.
        return "cas_paybill".equals(targetEntity) ? "paydimension" : "recdimension";
    }

    private static String getFieldDisplayName(DynamicObject entry, String fieldKey) {
        // Falls back to the field key when the property, its display name or its locale value is
        // missing or empty.
        IDataEntityProperty property = entry.getDataEntityType().getProperties().get(fieldKey);
        if (property == null || property.getDisplayName() == null) {
            return fieldKey;
        }
        String displayName = property.getDisplayName().getLocaleValue();
        return displayName == null || displayName.isEmpty() ? fieldKey : displayName;
    }

    /**
     * Turns a base-data object or a raw value into an id; zero, null and unparsable values all
     * become null, so an unset field and a zero id compare as equal.
     */
    private static Long extractLongId(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            long id = ((DynamicObject) value).getLong("id");
            return id == 0L ? null : id;
        }
        try {
            long id = Long.parseLong(value.toString());
            return id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One entry row plus the keys needed to call the service and map its result back: the entry
     * object, the target and core entity names, the bill id, the core bill and core entry ids, and
     * the zero-based row index.
     */
    private static class DimEntryRow {

        final DynamicObject entry;
        final String targetEntity;
        final String coreEntity;
        final long billId;
        final long coreBillId;
        final long coreBillEntryId;
        final int rowIndex;

        DimEntryRow(DynamicObject entry, String targetEntity, String coreEntity,
                    long billId, long coreBillId, long coreBillEntryId, int rowIndex) {
            this.entry = entry;
            this.targetEntity = targetEntity;
            this.coreEntity = coreEntity;
            this.billId = billId;
            this.coreBillId = coreBillId;
            this.coreBillEntryId = coreBillEntryId;
            this.rowIndex = rowIndex;
        }
    }
}
