/*
 * Returned data of intelligent receipt / payment rules and of manual entry (a map parsed from
 * JSON: field name -> value). Base data come back as ids (or {"id": ...}); resetObjToReturnData
 * turns them into the records, so the bill can take them as they are, and the org of the returned
 * data is set on the bill or read as an id.
 */
package kd.fi.cas.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class IntelRecPayHelper {

    /** 返回数据中的基础资料id替换为基础资料对象; an empty id becomes null. */
    public static void resetObjToReturnData(Map<String, Object> returnData, String key, String entity) {
        Object value = returnData.get(key);
        if (value == null || value instanceof DynamicObject) {
            return;
        }
        Object id = value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
        returnData.put(key, EmptyUtil.isEmpty(id) ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity));
    }

    /** 按返回数据设置单据组织: the bill's field key takes the returned org when there is one. */
    public static void setBizBillOrg(Map<String, Object> returnData, DynamicObject bill, String key) {
        Object org = returnData.get(key);
        if (org instanceof DynamicObject) {
            bill.set(key, org);
        }
    }

    /** 返回数据中的组织id, or null. */
    public static Long getReturnOrgId(Map<String, Object> returnData, String key) {
        Object org = returnData.get(key);
        if (org instanceof DynamicObject) {
            return Long.valueOf(((DynamicObject) org).getPkValue().toString());
        }
        if (org instanceof Map) {
            org = ((Map<?, ?>) org).get("id");
        }
        return org instanceof Number ? Long.valueOf(((Number) org).longValue()) : null;
    }
}
