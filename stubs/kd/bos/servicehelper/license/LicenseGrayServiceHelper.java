/*
 * Stand-in for the host platform's licence service. No licence server is reachable here, so every
 * check is refused; the call is recorded.
 */
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;
import kd.bos.standin.Registry;

public class LicenseGrayServiceHelper {

    public static LicenseCheckResult checkGrayLicense(String entity) {
        Registry.record("license/checkGrayLicense", entity);
        return new LicenseCheckResult(false, "no licence for " + entity);
    }
}
