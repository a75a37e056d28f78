/*
 * Stand-in for the host platform's licence check result: whether the tenant holds the licence.
 */
package kd.bos.license.api;

public class LicenseCheckResult {

    private final boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
