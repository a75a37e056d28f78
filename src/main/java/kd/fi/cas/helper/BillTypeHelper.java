/*
 * Settings of the bill types (bos_billtype) of the cash bills: whether bills of a type keep their
 * entry amounts encrypted (isencrypt, set on salary agent-pay types).
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BillTypeHelper {

    /** 单据类型是否加密金额; an unknown or empty id is not. */
    public static boolean isEncrypt(String billtypeId) {
        if (EmptyUtil.isBlank(billtypeId) || "0".equals(billtypeId)) {
            return false;
        }
        DynamicObject billType = QueryServiceHelper.queryOne("bos_billtype", "isencrypt",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(billtypeId))});
        return billType != null && billType.getBoolean("isencrypt");
    }
}
