/*
 * Stand-in for the host platform's quiet close helper.
 */
package kd.bos.algo.util.io;

public class IOUtils {

    public static void closeAllQuietly(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable c : closeables) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ignored) {
                    // quietly
                }
            }
        }
    }
}
