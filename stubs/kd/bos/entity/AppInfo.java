/*
 * Stand-in for the host platform's application description: the stand-in's app id is the app
 * number.
 */
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
