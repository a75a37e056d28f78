/*
 * Extended switches of the cash module: enabled cas_extend_config records (number, enable "1",
 * configvalue) turn a feature on when their configvalue is "true" or "1"; a number without an
 * enabled record is off. One of them: matching the
 * counterparty of a transaction detail by its bank account before its name.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    /** 扩展配置开关是否启用 */
    public static boolean isEnableByExtendConfig(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("cas_extend_config", "configvalue",
                new QFilter[]{new QFilter("number", "=", key), new QFilter("enable", "=", "1")});
        return config != null && SystemParameterHelper.getBoolean(config.getString("configvalue"));
    }

    /** 对方账号匹配往来单位 */
    public static final String NO_MATCH_ACC = "fi.cas.rule.matchbyoppaccount";

    /** 是否先按对方银行账号匹配往来单位 */
    public static boolean isEnableNoMatchAcc() {
        return isEnableByExtendConfig(NO_MATCH_ACC);
    }
}
