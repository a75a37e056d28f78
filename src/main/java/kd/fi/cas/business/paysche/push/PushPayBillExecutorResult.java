/*
 * The executors that push one request's payment schedules to payment bills, in the order they
 * run, and the base data they share.
 */
package kd.fi.cas.business.paysche.push;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.business.paysche.push.executor.ExecutorCommonResource;

public class PushPayBillExecutorResult {

    private List<IPushPayBillExecutor> executorList = new ArrayList<>();
    private ExecutorCommonResource commonResource;

    public List<IPushPayBillExecutor> getExecutorList() {
        return executorList;
    }

    public void setExecutorList(List<IPushPayBillExecutor> executorList) {
        this.executorList = executorList;
    }

    public ExecutorCommonResource getCommonResource() {
        return commonResource;
    }

    public void setCommonResource(ExecutorCommonResource commonResource) {
        this.commonResource = commonResource;
    }
}
