/*
 * A data-check task that the data-check schedule runs: execute does the check, saves what it
 * finds through FiDataCheckUtil.saveResult, and returns false when it did not run.
 */
package kd.fi.cas.business.task.check;

public interface IFiDataCheckTask {

    /**
     * 执行数据检查
     */
    boolean execute();
}
