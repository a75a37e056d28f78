/*
 * 出纳扩展配置：switches and lists an administrator sets as cas_extendconfig records (key, value).
 * A switch is on only when its record holds "true" or "1"; there is no default that turns one on.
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

    private static final String EXTEND_CONFIG = "cas_extendconfig";
    private static final String CT_OP_API_FORMS = "fi.cas.Xnyos.CtOpApiFormWhiteList";

    /** 扩展配置开关是否启用 */
    public static boolean isEnableByExtendConfig(String key) {
        String value = getValue(key);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** 允许其他租户通过接口操作的表单：互联互通同步的出纳单据，加上配置的表单（逗号分隔） */
    public static Set<String> getCtOpApiFormWhiteList() {
        Set<String> forms = new HashSet<>(Arrays.asList("cas_paybill", "cas_recbill", "cas_paychgbill", "cas_recchgbill",
                "cas_cashmgtinit"));
        String value = getValue(CT_OP_API_FORMS);
        if (StringUtils.isNotBlank(value)) {
            for (String form : value.split(",")) {
                if (StringUtils.isNotBlank(form)) {
                    forms.add(form.trim());
                }
            }
        }
        return forms;
    }

    private static String getValue(String key) {
        DynamicObject row = QueryServiceHelper.queryOne(EXTEND_CONFIG, "value",
                new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }
}
