/*
 * Extended switches of the cash module: enabled cas_extend_config records (number, enable "1",
 * configvalue) turn a feature on when their configvalue is "true" or "1"; a number without an
 * enabled record is off. useBalanceModel: balances come from the balance model; isInitOnlySet: book
 * into the start period while only the initialisation is set; bookBySettleType: the settlement
 * types listed under fi.cas.journal.NoBookSettleTypes (comma separated) book no journal;
 * getCtOpApiFormWhiteList: the forms other tenants may operate through the operation API;
 * isEnableNoMatchAcc: match the counterparty of a transaction detail by its bank account before
 * its name.
 */
package kd.fi.cas.helper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExtendConfigHelper {

    private static final String CT_OP_API_FORMS = "fi.cas.Xnyos.CtOpApiFormWhiteList";

    /** 扩展配置开关是否启用 */
    public static boolean isEnableByExtendConfig(String key) {
        DynamicObject config = getConfig(key);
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
        DynamicObject config = getConfig("fi.cas.journal.NoBookSettleTypes");
        return config == null || !SystemParameterHelper.getComboxs(config.getString("configvalue")).contains(settlementType);
    }

    /** 允许其他租户通过接口操作的表单：互联互通同步的出纳单据，加上配置的表单（逗号分隔） */
    public static Set<String> getCtOpApiFormWhiteList() {
        Set<String> forms = new HashSet<>(Arrays.asList("cas_paybill", "cas_recbill", "cas_paychgbill", "cas_recchgbill",
                "cas_cashmgtinit"));
        DynamicObject config = getConfig(CT_OP_API_FORMS);
        if (config != null) {
            for (String form : config.getString("configvalue").split(",")) {
                if (StringUtils.isNotBlank(form)) {
                    forms.add(form.trim());
                }
            }
        }
        return forms;
    }

    private static DynamicObject getConfig(String key) {
        return QueryServiceHelper.queryOne("cas_extend_config", "configvalue",
                new QFilter[]{new QFilter("number", "=", key), new QFilter("enable", "=", "1")});
    }
}
