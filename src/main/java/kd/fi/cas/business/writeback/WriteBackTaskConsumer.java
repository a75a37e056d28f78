/*
 * The consumer a write-back task runs on. consumeTask applies one task; consumeTaskList applies a
 * list, by default task by task, giving the non-empty results (null when there are none);
 * isBatchWriteBack tells the helper to hand a whole group to consumeTaskList (default: no).
 * Concrete consumers are created by reflection, so they keep a public no-argument constructor.
 */
package kd.fi.cas.business.writeback;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;
import kd.fi.cas.util.EmptyUtil;

public abstract class WriteBackTaskConsumer {

    /**
     * 执行反写任务
     */
    public abstract <R> R consumeTask(WriteBackTask task);

    /**
     * 批量执行反写任务
     */
    @SuppressWarnings("unchecked")
    public <R> R consumeTaskList(List<WriteBackTask> taskList) {
        List<Object> results = new ArrayList<>(taskList.size());
        for (WriteBackTask task : taskList) {
            Object result = consumeTask(task);
            if (EmptyUtil.isNoEmpty(result)) {
                results.add(result);
            }
        }
        return results.isEmpty() ? null : (R) results;
    }

    /**
     * 是否批量反写
     */
    public boolean isBatchWriteBack(WriteBackTask task) {
        return false;
    }
}
