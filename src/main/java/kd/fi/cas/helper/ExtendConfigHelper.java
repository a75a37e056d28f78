/*
 * Extended switches of the cash module: cas_extendconfig records (key, value) turn a feature on
 * when their value is "true" or "1"; a key without a record is off.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    /** 扩展配置开关是否启用 */
    public static boolean isEnableByExtendConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("cas_extendconfig", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return config != null && SystemParameterHelper.getBoolean(config.getString("value"));
    }
}
