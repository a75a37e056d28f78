/*
 * The parameter of the batch write-back eventual-consistency service: the write-back tasks to run.
 */
package kd.fi.cas.business.pojo;

import java.io.Serializable;
import java.util.List;

import kd.fi.cas.business.writeback.task.WriteBackTask;

public class TxServiceParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<WriteBackTask> writeBackTaskList;

    public List<WriteBackTask> getWriteBackTaskList() {
        return writeBackTaskList;
    }

    public void setWriteBackTaskList(List<WriteBackTask> writeBackTaskList) {
        this.writeBackTaskList = writeBackTaskList;
    }
}
