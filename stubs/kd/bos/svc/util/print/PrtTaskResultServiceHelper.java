/*
 * Stand-in for the host platform's print task results: the result of each print task by its id,
 * kept for the running process.
 */
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrtTaskResultServiceHelper {

    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    public static void saveResult(String taskId, PrtTaskResult result) {
        RESULTS.put(taskId, result);
    }

    /** The task's result; an unknown task has produced nothing. */
    public static PrtTaskResult getPrtResult(String taskId) {
        PrtTaskResult result = RESULTS.get(taskId);
        return result != null ? result : new PrtTaskResult();
    }
}
