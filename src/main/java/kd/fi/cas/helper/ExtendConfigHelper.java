/*
 * Extended switches of the cash module: enabled cas_extend_config records (number, enable "1",
 * configvalue) turn a feature on when their configvalue is "true" or "1"; a number without an
 * enabled record is off. useBalanceModel: balances come from the balance model; isInitOnlySet: book
 * into the start period while only the initialisation is set; bookBySettleType: the settlement
 * types listed under fi.cas.journal.NoBookSettleTypes (comma separated) book no journal;
 * isEnableNoMatchAcc: match the counterparty of a transaction detail by its bank account before
 * its name.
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
        DynamicObject config = QueryServiceHelper.queryOne("cas_extend_config", "configvalue",
                new QFilter[]{new QFilter("number", "=", "fi.cas.journal.NoBookSettleTypes"), new QFilter("enable", "=", "1")});
        return config == null || !SystemParameterHelper.getComboxs(config.getString("configvalue")).contains(settlementType);
    }
}
