/*
 * Stand-in for the host platform's developer (ISV) description: its identifier, the prefix of
 * the fields and extensions that developer adds.
 */
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
