/*
 * Stand-in for the host platform's distributed-transaction check: which of the given record ids
 * are still held by an open eventual-consistency transaction.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TxCheckUtil {

    private static final Set<String> LOCKED = new HashSet<>();

    public static synchronized List<String> getLocked(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (LOCKED.contains(id)) {
                out.add(id);
            }
        }
        return out;
    }

    /** Marks ids as held (true) or freed (false) by an open transaction. */
    public static synchronized void setLocked(Collection<String> ids, boolean locked) {
        if (locked) {
            LOCKED.addAll(ids);
        } else {
            LOCKED.removeAll(ids);
        }
    }
}
