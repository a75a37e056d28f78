/*
 * Reading and writing bill fields: the id of a referenced object, setting a value only where the
 * entity has the property or only where it is still empty, wrapping an id as an object, and
 * cutting a text to its field's length.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class DynamicObjectHelper {

    /** 基础资料主键, 0 when it is not set. */
    public static Long getPk(DynamicObject obj, String prop) {
        Object value = obj.get(prop);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.valueOf(pk.toString());
        }
        return value == null || "".equals(value.toString().trim()) ? 0L : Long.valueOf(value.toString());
    }

    public static void setValue(DynamicObject obj, String prop, Object value) {
        if (obj.containsProperty(prop)) {
            obj.set(prop, value);
        }
    }

    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        if (EmptyUtil.isEmpty(obj.get(prop))) {
            obj.set(prop, value);
        }
    }

    /** 包装为仅含主键的对象 */
    public static DynamicObject wapDynamic(String entity, Long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }

    /** 文本超长截断 */
    public static void subStringPropMaxLenth(DynamicObject obj, String prop) {
        IDataEntityProperty property = obj.getDataEntityType().findProperty(prop);
        String text = obj.getString(prop);
        if (property instanceof TextProp && text != null) {
            int max = ((TextProp) property).getMaxLenth();
            if (max > 0 && text.length() > max) {
                obj.set(prop, text.substring(0, max));
            }
        }
    }
}
