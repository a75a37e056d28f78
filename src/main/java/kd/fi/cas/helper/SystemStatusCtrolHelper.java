/*
 * State of the cash module of an organization: whether its cash initialization is finished.
 */
package kd.fi.cas.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemStatusCtrolHelper {

    /** 出纳是否已结束初始化 */
    public static boolean isFinishInit(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("isfinishinit", "=", true));
        return QueryServiceHelper.exists("cas_cashmgtinit", filter.toArray());
    }
}
