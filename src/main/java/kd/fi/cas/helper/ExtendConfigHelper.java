/*
 * Extension switches of the cash module (cas_extendconfig records: key, value), such as whether
 * balances come from the balance model.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    /** 开关是否启用 (value 为 true 或 1) */
    public static boolean isEnableByExtendConfig(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("cas_extendconfig", "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return row != null && ("true".equalsIgnoreCase(row.getString("value")) || "1".equals(row.getString("value")));
    }

    /** 余额取新余额模型 */
    public static boolean useBalanceModel() {
        return isEnableByExtendConfig("useBalanceModel");
    }
}
