/*
 * Stand-in for the host platform's developer (ISV) service: the developer this environment runs
 * as (none set: an empty identifier).
 */
package kd.bos.isv;

public class ISVService {

    private static volatile String currentId = "";

    public static ISVInfo getISVInfo() {
        return new ISVInfo(currentId);
    }

    /** Sets the developer identifier the environment runs as. */
    public static void setCurrentId(String id) {
        currentId = id == null ? "" : id;
    }
}
