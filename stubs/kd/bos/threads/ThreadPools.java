/*
 * Stand-in for the host platform's thread pools: the work runs at once on the calling thread, so
 * a test sees its effects when the call returns.
 */
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable work) {
        work.run();
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable work) {
        work.run();
    }
}
