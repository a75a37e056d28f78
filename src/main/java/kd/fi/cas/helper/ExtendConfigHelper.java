/*
 * Extended switches of the cash module: cas_extendconfig records (key, value) turn a feature on
 * when their value is "true" or "1"; a key without a record is off. One of them: matching the
 * counterparty of a transaction detail by its bank account before its name.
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

    /** 对方账号匹配往来单位 */
    public static final String NO_MATCH_ACC = "fi.cas.rule.matchbyoppaccount";

    /** 是否先按对方银行账号匹配往来单位 */
    public static boolean isEnableNoMatchAcc() {
        return isEnableByExtendConfig(NO_MATCH_ACC);
    }
}
