/*
 * Stand-in for the host platform's bill conversion (push from source bills to a target entity).
 * The conversion rule is the one shipped for the pair of entities, the classpath resource
 * botp/<source>-<target>.json: "head" maps target header fields and "entry" target entry fields
 * to source paths; a path that starts with the "sourceEntry" name reads the current source row, a
 * quoted value is a literal, a head value "sum(path)" adds up the pushed rows' values. With a source entry each source row gives a target row whose link to
 * it is kept on the row ("entry_lk": sentity, sbillid, sid); without one the bill gives one row and
 * the link is kept on the bill ("billhead_lk"). The target bills are new, unsaved, with ids. When a
 * target bill is saved, its link rows become bill-flow links (saveLinks: records of botp_link,
 * sbillentity, sbillid, tbillentity, tbillid), which BFTrackerServiceHelper reads. A push of one
 * bill by a named rule uses the rule's own mapping botp/<ruleId>.json (else the pair's), may take
 * only some source rows, and is recorded as "botp/push".
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Registry;
import kd.bos.standin.Store;

public class ConvertServiceHelper {

    private static final String LINK = BFTrackerServiceHelper.LINK;

    /** Target bills per source bill id, in the order of the source bills. */
    public static Map<Long, List<DynamicObject>> push(String sourceEntity, String targetEntity,
                                                      List<DynamicObject> sourceBills) {
        return convert(rule(sourceEntity + "-" + targetEntity), sourceEntity, targetEntity, sourceBills, null);
    }

    /**
     * The target bills made from one bill by the named rule: its own mapping botp/<ruleId>.json,
     * else the pair's; with source entry ids (null: all) only those source rows are pushed.
     */
    public static List<DynamicObject> push(String ruleId, String targetEntity, DynamicObject sourceBill,
                                           Collection<Long> sourceEntryIds) {
        String sourceEntity = sourceBill.getDataEntityType().getName();
        Registry.record("botp/push", ruleId, sourceEntity, sourceBill.getPkValue(), targetEntity);
        JSONObject rule = ConvertServiceHelper.class.getClassLoader().getResource("botp/" + ruleId + ".json") != null
                ? rule(ruleId) : rule(sourceEntity + "-" + targetEntity);
        return convert(rule, sourceEntity, targetEntity, Collections.singletonList(sourceBill), sourceEntryIds)
                .get(sourceBill.getLong("id"));
    }

    private static Map<Long, List<DynamicObject>> convert(JSONObject rule, String sourceEntity, String targetEntity,
                                                          List<DynamicObject> sourceBills, Collection<Long> sourceEntryIds) {
        String sourceEntry = rule.getString("sourceEntry");
        String targetEntry = rule.getString("targetEntry");
        JSONObject head = rule.getJSONObject("head");
        JSONObject entry = rule.getJSONObject("entry");
        Map<Long, List<DynamicObject>> out = new LinkedHashMap<>();
        for (DynamicObject source : sourceBills) {
            DynamicObject target = Store.newObject(targetEntity);
            target.set("id", DB.genGlobalLongId());
            List<DynamicObject> sourceRows = new ArrayList<>(sourceEntry == null ? Collections.singletonList(null)
                    : source.getDynamicObjectCollection(sourceEntry));
            sourceRows.removeIf(r -> r != null && sourceEntryIds != null && !sourceEntryIds.contains(r.getLong("id")));
            head.forEach((field, path) -> target.set(field, readHead(source, sourceRows, sourceEntry, (String) path)));
            DynamicObjectCollection rows = target.getDynamicObjectCollection(targetEntry);
            for (DynamicObject sourceRow : sourceRows) {
                DynamicObject row = rows.addNew();
                row.set("id", DB.genGlobalLongId());
                entry.forEach((field, path) -> row.set(field, read(source, sourceRow, sourceEntry, (String) path)));
                DynamicObject link = (sourceRow == null ? target.getDynamicObjectCollection("billhead_lk")
                        : row.getDynamicObjectCollection("entry_lk")).addNew();
                link.set("sentity", sourceEntity);
                link.set("sbillid", source.getPkValue());
                link.set("sid", sourceRow == null ? source.getPkValue() : sourceRow.getPkValue());
            }
            out.computeIfAbsent(source.getLong("id"), k -> new ArrayList<>()).add(target);
        }
        return out;
    }

    /** The rule botp/<name>.json (name: "source-target", or a rule id). */
    private static JSONObject rule(String ruleName) {
        String name = "botp/" + ruleName + ".json";
        try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new KDBizException("no conversion rule " + ruleName);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** A head value: "sum(path)" adds the path's values over the pushed source rows. */
    private static Object readHead(DynamicObject bill, List<DynamicObject> rows, String sourceEntry, String path) {
        if (!path.startsWith("sum(") || !path.endsWith(")")) {
            return read(bill, null, sourceEntry, path);
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            Object value = read(bill, row, sourceEntry, path.substring(4, path.length() - 1));
            sum = value instanceof BigDecimal ? sum.add((BigDecimal) value) : sum;
        }
        return sum;
    }

    private static Object read(DynamicObject bill, DynamicObject row, String sourceEntry, String path) {
        if (path.length() > 1 && path.startsWith("'") && path.endsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        String[] segs = path.split("\\.");
        int from = 0;
        Object value = bill;
        if (row != null && segs.length > 1 && segs[0].equals(sourceEntry)) {
            value = row;
            from = 1;
        }
        for (int i = from; i < segs.length; i++) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).get(segs[i]);
        }
        return value;
    }

    /** The target bills made from one bill by the rule. */
    public static List<DynamicObject> push(String ruleId, String targetEntity, DynamicObject sourceBill) {
        return push(ruleId, targetEntity, sourceBill, null);
    }

    /** Keeps the links a saved bill carries in its link rows as bill-flow links, once each. */
    public static void saveLinks(DynamicObject target) {
        List<DynamicObject> lkRows = new ArrayList<>(rows(target, "billhead_lk"));
        for (Object value : target.rawValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(row -> lkRows.addAll(rows(row, "entry_lk")));
            }
        }
        String targetEntity = target.getDataEntityType().getName();
        for (DynamicObject lk : lkRows) {
            QFilter filter = new QFilter("sbillentity", "=", lk.getString("sentity")).and("sbillid", "=", lk.getLong("sbillid"))
                    .and("tbillentity", "=", targetEntity).and("tbillid", "=", target.getLong("id"));
            if (Query.find(LINK, filter.toArray()).isEmpty()) {
                DynamicObject link = Store.newObject(LINK);
                link.set("sbillentity", lk.getString("sentity"));
                link.set("sbillid", lk.getLong("sbillid"));
                link.set("tbillentity", targetEntity);
                link.set("tbillid", target.getLong("id"));
                Store.save(link);
            }
        }
    }

    private static List<DynamicObject> rows(DynamicObject obj, String name) {
        Object rows = obj.rawValues().get(name);
        return rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : Collections.emptyList();
    }
}
