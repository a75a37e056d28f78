/*
 * Stand-in for the host platform's application metadata cache: the app of a number, whose id in
 * the stand-in is the number itself.
 */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    /** An application: its id. */
    public static class AppInfo {
        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
