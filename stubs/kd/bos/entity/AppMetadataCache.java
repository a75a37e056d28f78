/*
 * Stand-in for the host platform's application metadata cache: the app of a number.
 */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
