/*
 * Stand-in for the host platform's distributed-transaction check: which business ids are held by
 * a global session whose branches have not run yet.
 */
package kd.bos.kdtx.sdk.check;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;

public class TxCheckUtil {

    public static List<String> getLocked(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (ECGlobalSession.isLocked(id)) {
                out.add(id);
            }
        }
        return out;
    }
}
