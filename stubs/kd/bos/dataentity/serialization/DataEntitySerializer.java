/*
 * Stand-in for the host platform's data-entity serializer: a dynamic object (its referenced
 * objects and entry rows included) to a JSON string and back, keeping the value types (long,
 * int, decimal, date, boolean, text).
 */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Store;

public class DataEntitySerializer {

    /**
     * The option argument is ignored in this stub, so referenced objects and entry rows are always
     * written, unlike the host serializer, where includeComplexProperty decides whether complex
     * properties are included.
     */
    public static String serializerToString(DynamicObject obj, DataEntitySerializerOption option) {
        return JSON.toJSONString(write(obj));
    }

    public static Object deSerializerFromString(String text, DynamicObjectType type, DataEntityDeserializerOption option) {
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        return read(json, type);
    }

    private static JSONObject write(DynamicObject obj) {
        JSONObject out = new JSONObject(true);
        out.put("@t", obj.getDataEntityType().getName());
        JSONObject values = new JSONObject(true);
        for (String name : obj.rawValues().keySet()) {
            values.put(name, writeValue(obj.get(name)));
        }
        out.put("v", values);
        return out;
    }

    private static Object writeValue(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        JSONObject out = new JSONObject(true);
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            JSONArray list = new JSONArray();
            rows.forEach(row -> list.add(write(row)));
            out.put("c", rows.getDynamicObjectType().getName());
            out.put("r", list);
        } else if (v instanceof DynamicObject) {
            out.put("o", write((DynamicObject) v));
        } else if (v instanceof Long) {
            out.put("l", v.toString());
        } else if (v instanceof Integer) {
            out.put("i", v);
        } else if (v instanceof BigDecimal) {
            out.put("d", ((BigDecimal) v).toPlainString());
        } else if (v instanceof Date) {
            out.put("t", ((Date) v).getTime());
        } else {
            return v.toString();
        }
        return out;
    }

    private static DynamicObject read(JSONObject json, DynamicObjectType type) {
        DynamicObjectType t = type != null ? type : Store.type(json.getString("@t"));
        DynamicObject obj = new DynamicObject(t);
        for (Map.Entry<String, Object> e : json.getJSONObject("v").entrySet()) {
            obj.set(e.getKey(), readValue(e.getValue(), e.getKey()));
        }
        return obj;
    }

    private static Object readValue(Object v, String name) {
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject o = (JSONObject) v;
        if (o.containsKey("c")) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.entryType(o.getString("c")), name);
            for (Object row : o.getJSONArray("r")) {
                rows.add(read((JSONObject) row, rows.getDynamicObjectType()));
            }
            return rows;
        }
        if (o.containsKey("o")) {
            return read(o.getJSONObject("o"), null);
        }
        if (o.containsKey("l")) {
            return Long.valueOf(o.getString("l"));
        }
        if (o.containsKey("i")) {
            return o.getInteger("i");
        }
        if (o.containsKey("d")) {
            return new BigDecimal(o.getString("d"));
        }
        return new Date(o.getLongValue("t"));
    }
}
