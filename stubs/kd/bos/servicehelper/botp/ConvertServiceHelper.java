/*
 * Stand-in for the host platform's bill conversion (push from source bills to a target entity).
 * The conversion rule is the one shipped for the pair of entities, the classpath resource
 * botp/<source>-<target>.json: "head" maps target header fields and "entry" target entry fields
 * to source paths; a path that starts with the "sourceEntry" name reads the current source row, a
 * quoted value is a literal. With a source entry each source row gives a target row whose link to
 * it is kept on the row ("entry_lk": sentity, sbillid, sid); without one the bill gives one row and
 * the link is kept on the bill ("billhead_lk"). The target bills are new, unsaved, with ids. When a
 * target bill is saved, its link rows become bill-flow links (saveLinks: records of botp_link,
 * sbillentity, sbillid, tbillentity, tbillid), which BFTrackerServiceHelper reads. A push of one
 * bill by a named rule uses the pair's mapping and is recorded as "botp/push".
 */
package kd.bos.servicehelper.botp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
        JSONObject rule = rule(sourceEntity, targetEntity);
        String sourceEntry = rule.getString("sourceEntry");
        String targetEntry = rule.getString("targetEntry");
        JSONObject head = rule.getJSONObject("head");
        JSONObject entry = rule.getJSONObject("entry");
        Map<Long, List<DynamicObject>> out = new LinkedHashMap<>();
        for (DynamicObject source : sourceBills) {
            DynamicObject target = Store.newObject(targetEntity);
            target.set("id", DB.genGlobalLongId());
            head.forEach((field, path) -> target.set(field, read(source, null, sourceEntry, (String) path)));
            DynamicObjectCollection rows = target.getDynamicObjectCollection(targetEntry);
            List<DynamicObject> sourceRows = sourceEntry == null ? Collections.singletonList(null)
                    : source.getDynamicObjectCollection(sourceEntry);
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

    private static JSONObject rule(String sourceEntity, String targetEntity) {
        String name = "botp/" + sourceEntity + "-" + targetEntity + ".json";
        try (InputStream in = ConvertServiceHelper.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new KDBizException("no conversion rule from " + sourceEntity + " to " + targetEntity);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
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
        String sourceEntity = sourceBill.getDataEntityType().getName();
        Registry.record("botp/push", ruleId, sourceEntity, sourceBill.getPkValue(), targetEntity);
        return push(sourceEntity, targetEntity, Collections.singletonList(sourceBill)).get(sourceBill.getLong("id"));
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
