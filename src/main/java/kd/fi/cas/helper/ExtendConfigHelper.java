/*
 * Switches of the cash module's extension configuration: records of cas_extendconfig (number,
 * value) that a deployment sets; an unset switch is off. Used here: booking into the start
 * period while only the initialisation is set, and the settlement types that book no journal.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExtendConfigHelper {

    public static final String ENTITY = "cas_extendconfig";
    /** 仅设置了初始化（无当前期间）时按启用期间登账 */
    public static final String INIT_ONLY_SET = "fi.cas.journal.InitOnlySet";
    /** 不登日记账的结算类型, 逗号分隔 */
    public static final String NO_BOOK_SETTLETYPES = "fi.cas.journal.NoBookSettleTypes";

    public static String getConfig(String number) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(ENTITY, "number,value",
                new QFilter("number", "=", number).toArray());
        return config == null ? null : config.getString("value");
    }

    public static boolean isEnableByExtendConfig(String number) {
        return "true".equalsIgnoreCase(getConfig(number));
    }

    public static boolean isInitOnlySet() {
        return isEnableByExtendConfig(INIT_ONLY_SET);
    }

    /** 该结算类型是否登日记账 */
    public static boolean bookBySettleType(String settlementType) {
        return !SystemParameterHelper.getComboxs(getConfig(NO_BOOK_SETTLETYPES)).contains(settlementType);
    }
}
