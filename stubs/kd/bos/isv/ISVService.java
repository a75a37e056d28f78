/*
 * Stand-in for the host platform's developer (ISV) service: the developer this environment runs
 * as, from the system property isv.id (none set: an empty identifier).
 */
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("isv.id", ""));
    }
}
