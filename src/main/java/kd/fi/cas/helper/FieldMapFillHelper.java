/*
 * Extension field mapping for bills built from other records (target field -> source field, as an
 * extension plugin gives it): the source fields added to a query's select list, the mapping cut
 * down to fields that may be replaced, and the mapped values copied from a source row onto the
 * target bill.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.fi.cas.util.EmptyUtil;

public class FieldMapFillHelper {

    /** 银行对账单中不允许扩展替换的字段 */
    public static final Set<String> BANK_STATEMENT_IRREPLACEABLE_FIELDS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("id", "billno", "billstatus", "org", "period", "accountbank", "currency", "bizdate",
                    "debitamount", "creditamount", "direction", "ischeck", "source", "sourcebillid", "bankvouvherno",
                    "isvalid")));

    /** 固定查询字段加上扩展映射的来源字段 (去重) */
    public static String getQueryField(String fields, Set<String> extSourceFields) {
        Set<String> all = new LinkedHashSet<>();
        for (String field : fields.split(",")) {
            all.add(field.trim());
        }
        for (String field : extSourceFields) {
            if (EmptyUtil.isNotEmpty(field)) {
                all.add(field.trim());
            }
        }
        return String.join(",", all);
    }

    /** 去掉满足条件的映射 */
    public static void filterExtFieldMap(Map<String, String> extFieldMap, Predicate<Map.Entry<String, String>> removeCondition) {
        extFieldMap.entrySet().removeIf(removeCondition);
    }

    /** 目标字段不可替换, 或目标单据没有该字段, 或来源字段为空 */
    public static Predicate<Map.Entry<String, String>> getRemoveCondition(String entity, Set<String> irreplaceableFields) {
        return entry -> EmptyUtil.isEmpty(entry.getKey()) || EmptyUtil.isEmpty(entry.getValue())
                || irreplaceableFields.contains(entry.getKey().toLowerCase(Locale.ROOT))
                || EntityMetadataCache.getDataEntityType(entity).getProperty(entry.getKey()) == null;
    }

    /** 把来源行的映射字段值写到目标单据上; onlyEmpty 时只写目标仍为空的字段 */
    public static void fillExtField(DynamicObject target, Row source, Map<String, String> extFieldMap, boolean onlyEmpty) {
        for (Map.Entry<String, String> entry : extFieldMap.entrySet()) {
            if (onlyEmpty && EmptyUtil.isNoEmpty(target.get(entry.getKey()))) {
                continue;
            }
            DynamicObjectHelper.setValue(target, entry.getKey(), source.get(entry.getValue()));
        }
    }
}
