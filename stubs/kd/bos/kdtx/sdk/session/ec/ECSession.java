/*
 * Stand-in for the host platform's eventual-consistency session: its name, business type and
 * business ids, held until the branches registered in it have run.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;

public class ECSession {

    final String name;
    /** The outermost transaction the session was begun in (null: none). */
    final Object tx;
    String businessType;
    List<String> businessInfo = new ArrayList<>();
    boolean async;
    int pending;
    boolean running;

    ECSession(String name, Object tx) {
        this.name = name;
        this.tx = tx;
    }
}
