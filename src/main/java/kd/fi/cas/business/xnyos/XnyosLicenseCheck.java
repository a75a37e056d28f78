/*
 * Decides whether the interconnection feature is licensed. If the extended config switch is
 * enabled, it returns true without any license calls. Otherwise it checks each listed entity's
 * gray license and returns false as soon as one result explicitly reports no license. A null
 * result counts as licensed.
 */
package kd.fi.cas.business.xnyos;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.fi.cas.helper.ExtendConfigHelper;

/**
 * 互联互通license检查
 */
public class XnyosLicenseCheck {
    private static Log log = LogFactory.getLog(XnyosLicenseCheck.class);
    /**
     * These are the entities whose gray licenses are checked. The set's iteration order does not
     * matter, because any single failure returns false.
     */
    final static Set<String> ENTITY_TABLES = Sets.newHashSet(
            "cas_billtranscheck",
            "cas_billtranslog",
            "cas_billtransset",
            "cas_billtransopstatus",
            "cas_billtransuprelation",
            "cas_tenantpayset",
            "cas_tenantpayset_inertlog",
            "cas_tenant_sso");

    /**
     * license检查
     * 互联互通license就一个总的
     *
     * @return
     */
    public static boolean checkLicense() {
        if (ExtendConfigHelper.isEnableByExtendConfig("fi.cas.Xnyos.License")) {
            return true;
        }
        //license检查
        for (String entityTable : ENTITY_TABLES) {
            LicenseCheckResult licenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense(entityTable);
            if (licenseCheckResult != null && !licenseCheckResult.getHasLicense()) {
                return false;
            }
        }
        return true;
    }
}
