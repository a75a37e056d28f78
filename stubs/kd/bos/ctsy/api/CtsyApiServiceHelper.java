/*
 * Stand-in for the host platform's call of another tenant's open API. The call runs as that
 * tenant (kd.bos.standin.Tenants): a custom API registered for the url answers with its handler;
 * otherwise a query API "/v2/<app>/<entity>/<name>" answers with that tenant's records of the
 * entity whose fields equal (or are in) the parameters. The answer crosses as JSON and comes back
 * as a map: status, message, data.
 */
package kd.bos.ctsy.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Registry;
import kd.bos.standin.Tenants;
import kd.bos.standin.Values;

public class CtsyApiServiceHelper {

    public static Map<String, Object> invokeApi(CtsyTenant tenant, String apiUrl, Map<String, Object> params) {
        Registry.record("ctsy/api" + apiUrl, tenant, params);
        Object answer = Tenants.call(tenant, () -> answer(apiUrl, params));
        return JSON.parseObject(JSON.toJSONString(answer));
    }

    private static Object answer(String apiUrl, Map<String, Object> params) {
        Function<Map<String, Object>, Object> handler = Tenants.api(apiUrl);
        if (handler != null) {
            return handler.apply(params);
        }
        Map<String, Object> out = new HashMap<>();
        String[] parts = apiUrl.split("/");
        if (parts.length != 5 || !"v2".equals(parts[1])) {
            out.put("status", false);
            out.put("message", "api not found: " + apiUrl);
            return out;
        }
        List<QFilter> filters = new ArrayList<>();
        params.forEach((field, value) -> filters.add(new QFilter(field, value instanceof Collection ? "in" : "=", value)));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : Query.find(parts[3], filters.toArray(new QFilter[0]))) {
            Map<String, Object> row = new HashMap<>();
            record.rawValues().forEach((name, v) -> {
                if (!(v instanceof DynamicObjectCollection)) {
                    row.put(name, Values.plain(v));
                }
            });
            rows.add(row);
        }
        out.put("status", true);
        out.put("message", "");
        out.put("data", rows);
        return out;
    }
}
