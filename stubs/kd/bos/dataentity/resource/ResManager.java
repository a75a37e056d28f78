/*
 * Stand-in for the host platform's resource manager: gives the default text, with %s arguments
 * filled in.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String defaultText, String key, String project, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
