/*
 * Stand-in for the host platform's distributed-transaction check: which of the given record ids
 * an unfinished eventual-consistency transaction still holds. In the stand-in the registered
 * branches run when the outermost transaction commits, in the same process, so none is left
 * holding a record when this is asked.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

public class TxCheckUtil {

    public static List<String> getLocked(List<String> ids) {
        return new ArrayList<>();
    }
}
