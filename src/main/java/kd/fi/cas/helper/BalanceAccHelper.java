/*
 * Closing (reconciliation) settings of the cash module: the cas_rec_edc record of each org, with
 * the org and the period its accounts are closed up to (recperiod).
 */
package kd.fi.cas.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceAccHelper {

    /** 组织的结账期间设置 (org, recperiod) */
    public static DynamicObject[] balanceAccByOrgIds(Set<Long> orgIds) {
        return BusinessDataServiceHelper.load("cas_rec_edc", "org,recperiod",
                new QFilter[]{new QFilter("org", "in", orgIds)});
    }
}
