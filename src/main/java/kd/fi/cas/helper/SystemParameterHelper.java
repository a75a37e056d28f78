/*
 * System parameters of the cash module per organization (cas_sysparameter records: org, param,
 * value).
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParameterHelper {

    /** 组织的布尔参数, 未设置时为 false */
    public static boolean getParameterBoolean(Long orgId, String param) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("param", "=", param));
        DynamicObject row = QueryServiceHelper.queryOne("cas_sysparameter", "value", filter.toArray());
        return row != null && ("true".equalsIgnoreCase(row.getString("value")) || "1".equals(row.getString("value")));
    }
}
