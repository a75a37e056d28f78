/*
 * Extended switches of the cash module: cas_extendconfig records (key, value) turn a feature on
 * when their value is "true" or "1"; a key without a record is off. useBalanceModel: balances
 * come from the balance model; isInitOnlySet: book into the start period while only the
 * initialisation is set; bookBySettleType: the settlement types listed under
 * fi.cas.journal.NoBookSettleTypes (comma separated) book no journal.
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

    /** 余额取新余额模型 */
    public static boolean useBalanceModel() {
        return isEnableByExtendConfig("useBalanceModel");
    }

    /** 仅设置了初始化（无当前期间）时按启用期间登账 */
    public static boolean isInitOnlySet() {
        return isEnableByExtendConfig("fi.cas.journal.InitOnlySet");
    }

    /** 该结算类型是否登日记账 */
    public static boolean bookBySettleType(String settlementType) {
        DynamicObject config = QueryServiceHelper.queryOne("cas_extendconfig", "value",
                new QFilter[]{new QFilter("key", "=", "fi.cas.journal.NoBookSettleTypes")});
        return config == null || !SystemParameterHelper.getComboxs(config.getString("value")).contains(settlementType);
    }
}
