/*
 * Stand-in for the host platform's log factory.
 */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
